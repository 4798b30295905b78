package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** My status as a user who lists me sees it, the MSN account (credentials, log in, log out, removal) and the login chain. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusAndOtherImTest {
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.loggedIn("ivan", "pw1", "61400123123");
    }

    /** Opens the MSN service menu from the contact list. */
    static ScrollableList msnMenu() throws Exception {
        p.menu();
        p.pick("Другие IM");
        p.pick("MSN");
        p.waitMenu(24);
        return p.menuList();
    }

    @Test
    public void a_j46_statusReachesContact() throws Exception {
        Peer petr = new Peer("petr", "pw2", "61400321321");
        petr.ask("ivan");
        p.waitScreen(8);
        p.fire();  // "Разрешить", the request form's first button
        p.waitScreen(10);
        p.menu();
        p.pick("Статус");
        p.pick("Занят");
        p.waitScreen(10);
        assertEquals(3, petr.expect(404).getByte(2).byteValue());
    }

    @Test
    public void b_j50_addImCredentials() throws Exception {
        assertTrue(msnMenu().isGrayed(4));
        p.pick("Добавить/Изменить IM");
        p.waitScreen(22);
        assertEquals("MSN Настройки", p.canvas.currentForm.title);
        p.fill("Имя пользователя", "ivan@mail.example");
        p.fill("Пароль", "msnpw");
        p.press("Сохранить");
        p.waitMenu(24);
        assertFalse("Удалить IM is offered", p.menuList().isGrayed(4));
        p.home();
    }

    @Test
    public void c_j48_logInToMsn() throws Exception {
        msnMenu();
        p.pick("Войти");
        p.waitScreen(10);
        // What offers MSN chats with contacts online there; the server's side shows in the next test.
        assertTrue(MainCanvas.msnEnabled);
    }

    @Test
    public void d_j49_j52_logOutShowsServerStatus() throws Exception {
        msnMenu();
        p.pick("Выйти");
        p.waitMenu(21);
        assertEquals("MSN", p.menuList().title);
        assertEquals("Выход из сети выполнен.", p.shown());
        p.home();
    }

    @Test
    public void e_j51_removeImAccount() throws Exception {
        msnMenu();
        p.pick("Удалить IM");
        p.waitMenu(22);
        assertTrue(p.shown(), p.shown().startsWith("Удаление MSN"));
        p.command("nextCommand");
        p.waitFor("service menu", () -> p.canvas.menuState == 24 && p.menuList().isGrayed(4));
        p.pick("Войти");
        p.waitMenu(21);
        assertEquals("Учётная запись сети не задана.", p.shown());
        p.home();
    }

    /** J48, J50: AIM checked on the login form asks for its account, then logs in to AIM alone. */
    @Test
    public void f_j48_loginChain() throws Exception {
        Phone.gateway.drop("ivan", "Сервер перезапущен.");
        p.waitMenu(21);
        p.command("backCommand");
        p.waitScreen(15);
        p.focus("AIM");
        p.fire();
        p.login("ivan", "pw1");
        p.waitScreen(22);
        assertEquals("AIM Настройки", p.canvas.currentForm.title);
        p.fill("Имя пользователя", "ivan.aim");
        p.fill("Пароль", "aimpw");
        p.press("Сохранить");
        p.waitFor("chain ends", () -> p.canvas.connectState == 4 && MainCanvas.aimEnabled);
        assertFalse(MainCanvas.msnEnabled || MainCanvas.yahooEnabled);
    }
}
