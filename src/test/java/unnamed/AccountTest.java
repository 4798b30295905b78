package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Account jobs over TCP, in the order a user meets them: first run with a manual server, register,
 * recover the password, log in, activate, settings, password change, a forced disconnect, logging in
 * again with what was saved, and exit. Each step starts where the one before left the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    static final String NAME = "vera", PW = "tulip7", NEW_PW = "rose9", MOBILE = "61400555001";
    static Phone p;
    static Object midlet;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start();
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The notice, error or progress list on screen: its title and text. */
    static String notice() {
        ScrollableList l = p.menuList();
        return l.title + ": " + String.join(" ", Phone.entries(l));
    }

    /** The value shown beside a settings entry (ВКЛ / ВЫКЛ). */
    static String setting(String entry) {
        ScrollableList l = p.menuList();
        for (Object o : (Vector) Phone.get(l, "items")) {
            if (entry.equals(((ListItem) o).text)) {
                return ((ListItem) o).hint;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** The rows of the contact list that the user can move through, top to bottom. */
    static Vector rows(Phone p) {
        Vector v = new Vector();
        p.ui(() -> p.canvas.keyPressed('1'));
        for (int last = -1; ContactList.getSelectedIndex() != last; p.down()) {
            last = ContactList.getSelectedIndex();
            Contact c = ContactList.getItem(last);
            v.addElement(c.type == 1 ? c.displayName : c.groupName);
        }
        return v;
    }

    static long sms(String prefix) {
        return Phone.gateway.outbox().stream().filter(l -> l.startsWith("SMS " + MOBILE + ": " + prefix)).count();
    }

    /** J1, J2: first run asks for the connection; after the default gateway fails, the manual server and port reach ours. */
    @Test
    public void s01_manualConnection() throws Exception {
        assertEquals(42, MainCanvas.screenId);
        String proxy = System.clearProperty("http.proxyHost");  // the default gateway is out of reach
        p.press("TCP");
        p.waitMenu(21);
        System.setProperty("http.proxyHost", proxy);
        p.command("backCommand");
        p.waitScreen(42);
        p.press("Вручную");
        p.waitScreen(13);
        assertTrue(Phone.text(p.canvas.currentForm), Phone.text(p.canvas.currentForm).contains("Порт=25"));
        p.fill("Сервер", "127.0.0.1");
        p.fill("Порт", String.valueOf(Phone.gateway.socketPort()));
        p.press("Соединение");
        p.waitScreen(43);
        assertTrue(Phone.text(p.canvas.currentForm).contains("TCP"));
    }

    /** J5: a required field left empty is reported and nothing is sent. */
    @Test
    public void s02_registerWithoutMobile() throws Exception {
        p.press("Регистрация");
        p.waitScreen(30);
        p.fill("Имя пользователя", NAME);
        p.fill("Пароль", PW);
        p.press("Отправить");
        p.waitMenu(21);
        assertEquals("Ошибка: Номер мобильного необходимо указать.", notice());
        p.command("backCommand");
        p.waitScreen(30);
        assertEquals(0, sms(""));
    }

    /** J5: registration; the server's answer is shown and the login form follows, name filled in. */
    @Test
    public void s03_register() throws Exception {
        p.fill("Номер мобильного", MOBILE);
        p.press("Отправить");
        p.waitMenu(20);
        assertTrue(notice(), notice().startsWith("Выполнено: Пользователь " + NAME + " зарегистрирован."));
        p.command("nextCommand");
        p.waitScreen(15);
        assertTrue(Phone.text(p.canvas.currentForm).contains("Имя пользователя=" + NAME));
        assertEquals(1, sms("Код активации"));
    }

    /** J3: the login form's "Тип соединения" reopens the choice, and the check returns to login. */
    @Test
    public void s04_changeConnectionType() throws Exception {
        p.press("Тип соединения");
        p.waitScreen(42);
        assertEquals("Тип соединения", p.canvas.currentForm.title);
        p.press("Вручную");
        p.waitScreen(13);
        p.press("Соединение");
        p.waitScreen(15);
    }

    /** J6: a forgotten password is sent by SMS to the registered number. */
    @Test
    public void s05_forgotPassword() throws Exception {
        p.press("Забыл пароль");
        p.waitScreen(14);
        p.fill("Номер мобильного", MOBILE);
        p.press("Продолжить");
        p.waitScreen(15);
        assertEquals("SMS " + MOBILE + ": Пароль для " + NAME + ": " + PW, Phone.sms(MOBILE));
    }

    /** J4: a wrong password gives the server's error, and the login form stays. */
    @Test
    public void s06_wrongPassword() throws Exception {
        p.login(NAME, "tulip8");
        p.waitMenu(21);
        assertEquals("Ошибка: Неверный пароль.", notice());
        p.command("backCommand");
        p.waitScreen(15);
    }

    /** J4, J53, J9: log in with "Сохранить пароль" off; not activated, so resend the code. */
    @Test
    public void s07_loginResendCode() throws Exception {
        p.focus("Сохранить пароль");
        p.fire();
        p.login(NAME, PW);
        p.waitScreen(41);
        p.press("Отправить код");
        p.waitScreen(40);
        assertTrue(Phone.text(p.canvas.currentForm).contains("Номер мобильного=" + MOBILE));
        p.press("Продолжить");
        p.waitScreen(41);
        assertEquals(2, sms("Код активации"));
    }

    /** J8: the SMS code activates the account and login ends on the contact list. */
    @Test
    public void s08_activate() throws Exception {
        p.press("Введите код");
        String sms = Phone.sms(MOBILE);
        p.type(sms.substring(sms.lastIndexOf(' ') + 1));
        p.waitMenu(20);
        assertEquals("Выполнено: Учётная запись активирована.", notice());
        p.command("nextCommand");
        p.waitScreen(10);
        assertEquals("[Комнаты, Друзья]", rows(p).toString());
    }

    /** J53, J54: the settings show the login form's choice and toggle both entries. */
    @Test
    public void s09_settings() throws Exception {
        p.menu();
        p.pick("Настройки");
        p.waitMenu(3);
        assertEquals("ВЫКЛ", setting("Сохр. пароль"));
        assertEquals("ВКЛ", setting("Звук"));
        p.pick("Звук");
        assertEquals("ВЫКЛ", setting("Звук"));
        p.pick("Сохр. пароль");
        assertEquals("ВКЛ", setting("Сохр. пароль"));
    }

    /** J56: About shows the verification text; Close returns to the settings. */
    @Test
    public void s10_about() throws Exception {
        p.pick("О программе");
        p.waitScreen(1);
        assertTrue(Phone.text(p.canvas.infoForm).contains("Верификация:" + Phone.get(midlet, "verification")));
        p.command("closeCommand");
        p.waitMenu(3);
        p.command("backCommand");
        p.command("backCommand");
        p.waitScreen(10);
    }

    /** J44: change the password; the gateway accepts it (the login below uses it). */
    @Test
    public void s11_changePassword() throws Exception {
        p.menu();
        p.pick("Мой аккаунт");
        p.pick("Изменить пароль");
        p.waitScreen(5);
        p.fill("Пароль", PW);
        p.fill("Новый пароль", NEW_PW);
        p.press("Обновить");
        p.waitMenu(20);
        assertEquals("Выполнено: Ваш пароль изменен.", notice());
        p.command("nextCommand");
        p.waitMenu(26);
        p.command("backCommand");
        p.command("backCommand");
        p.waitScreen(10);
    }

    /** J59: the server drops the client; the error shows its reason and Back leads to login. */
    @Test
    public void s12_serverDisconnect() throws Exception {
        // an offline contact for s13 (adding is J10, not tested here)
        new Peer("boris", "pw", "61400555002");
        p.menu();
        p.pick("Добавить контакт");
        p.waitScreen(3);
        p.press(p.canvas.currentForm.getLabel(1));
        p.waitScreen(4);
        p.fill(p.canvas.currentForm.getLabel(0), "boris");
        p.press("Продолжить");
        p.waitScreen(10);
        assertEquals("[Комнаты, Друзья]", rows(p).toString());

        Phone.gateway.drop(NAME, "Сервер закрыт на обслуживание.");
        p.waitMenu(21);
        assertEquals("Ошибка: Сервер закрыт на обслуживание.", notice());
        p.command("backCommand");
        p.waitScreen(15);
    }

    /** J53, J44, J58, J55: the saved new password logs in, the server's notice shows, offline contacts too. */
    @Test
    public void s13_loginAgain() throws Exception {
        assertTrue(Phone.text(p.canvas.currentForm).contains("Пароль=" + NEW_PW));
        Phone.gateway.notice("Завтра с 2:00 до 3:00 сервис недоступен.");
        p.focus("Показывать отключённых");
        p.fire();
        p.press("Вход");
        p.waitMenu(20);
        assertEquals("Извещение: Завтра с 2:00 до 3:00 сервис недоступен.", notice());
        p.command("nextCommand");
        p.waitScreen(10);
        assertEquals("[Комнаты, Друзья, boris]", rows(p).toString());
    }

    /** J7: "Выход" sends the logout, and the gateway's answer closes the MIDlet. */
    @Test
    public void s14_exit() throws Exception {
        p.menu();
        for (int i = 0; i < 30 && !"Выход".equals(p.menuList().getText(p.menuList().selected)); i++) {
            p.down();
        }
        p.ui(() -> p.canvas.keyPressed(p.canvas.getKeyCode(Canvas.FIRE)));  // no paint: the MIDlet goes
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
