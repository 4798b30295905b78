/*
 * Drives one logged-in MIDlet through a fixed chain of contact and group edits, checking the list
 * rows as getItem yields them after each step. The static Phone and Peer set once in logIn are
 * shared by every test. NAME_ASCENDING runs the t-prefixed methods in name order, so each step
 * relies on what earlier ones left: t07 moves the contact that t03 added and t05 renamed into the
 * group t06 made. The Peer sends and takes raw packets for the steps that need a second account's
 * side.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contacts and groups (jobs J10-J20, J47) on one MIDlet: each step starts and ends on the contact
 * list and leaves its changes for the next. The user logs in with offline contacts shown, so that
 * contacts without presence (a phone number, an IM name) are rows too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * Set once before any test and never replaced, so a step that fails leaves later steps on
     * whatever screen it stopped on.
     */
    static Phone p;
    /**
     * A second account on its own socket, made only after the MIDlet's account is active, so it
     * can exchange packets with it.
     */
    static Peer boris;

    @BeforeClass
    public static void logIn() throws Exception {
        p = Phone.start().connect().register("olga", "pw1", "61400100001");
        // The check item is flipped before login. Later expected rows include contacts with status
        // 99, which ListRulesTest shows are hidden while showOffline is off.
        p.focus("Показывать отключённых");
        p.fire();
        p.login("olga", "pw1");
        // A first login lands on the activation form; activate enters the SMS code and waits for
        // the contact list, screen 10.
        p.activate("61400100001");
        boris = new Peer("boris", "pw2", "61400100002");
    }

    /** The list as getItem has it: groups with their mark and count, contacts with their status. */
    static String rows() {
        // Each row ends in a newline, so an empty list gives "". A collapsed group with one member
        // reads "+ Работа (1)".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ContactList.count; i++) {
            Contact c = ContactList.getItem(i);
            b.append(c.type == 3 ? c.groupName : c.type == 0 ? (c.collapsed ? "+ " : "- ") + c.groupName
                    + " (" + c.memberCount + ")" : c.displayName + " " + c.status).append('\n');
        }
        return b.toString();
    }

    static Contact selected() {
        return ContactList.getItem(ContactList.getSelectedIndex());
    }

    /** Moves the list's highlight to the row with that name, as the user does with the keys. */
    static void select(String name) {
        // Goes up to index 0 first so the downward search starts at the top; the cap of 30 presses
        // keeps a highlight that no longer moves from looping forever.
        for (int i = 0; i < 30 && ContactList.getSelectedIndex() > 0; i++) {
            p.up();
        }
        // Contacts (type 1) are matched by displayName and every other row by groupName; a name
        // not reached within 30 rows fails at the assertion below.
        for (int i = 0; i < 30 && !name.equals(selected().type == 1 ? selected().displayName : selected().groupName); i++) {
            p.down();
        }
        assertEquals(name, selected().type == 1 ? selected().displayName : selected().groupName);
    }

    /** Label of the form's first item of that type (0 text field, 5 button): the own network's entries. */
    static String first(int type) {
        // The loop ends only by returning, so the form must hold an item of that type.
        for (int i = 0; ; i++) {
            if (p.canvas.currentForm.getItemType(i) == type) {
                return p.canvas.currentForm.getLabel(i);
            }
        }
    }

    void waitRows(String expected) throws Exception {
        // Needs screen 10 with no menu open and an exact match, order included. waitFor retries
        // for ten seconds, so rows still changing while replies arrive do not fail the step.
        p.waitFor("rows " + expected, () -> MainCanvas.screenId == 10 && p.canvas.menuState == 0 && rows().equals(expected));
    }

    @Test
    public void t01_j10_addContactByName() throws Exception {
        p.menu();
        p.pick("Добавить контакт");
        p.waitScreen(3);
        p.press(first(5));
        p.waitScreen(4);
        p.fill(first(0), "Boris");
        p.press("Продолжить");
        // Adding by name reaches the other account as packet 412, with the requester's name in
        // property 1.
        assertEquals("olga", boris.expect(412).getString(1));
        // The 413 reply names the requester in property 1 and carries byte 0 in properties 2 and
        // 4. Taking the packet 1 that follows keeps it out of later expect calls.
        Packet accept = new Packet((short) 413);
        accept.put(new Property(1, "olga"));
        accept.put(new Property(2, (byte) 0));
        accept.put(new Property(4, (byte) 0));
        boris.send(accept);
        boris.expect(1);
        waitRows("Комнаты\n- Друзья (1)\nboris 1\n");
        p.shot("j10");
    }

    @Test
    public void t03_j11_addContactByPhone() throws Exception {
        p.menu();
        p.pick("Добавить контакт");
        p.press("Номер мобильного");
        p.type("61400100003");
        p.type("Мама");
        // The phone-number contact has status 99 and ends up highlighted, which is why selected()
        // gives its number.
        waitRows("Комнаты\n- Друзья (2)\nboris 1\nМама 99\n");
        assertEquals("61400100003", selected().mobileNumber);
    }

    @Test
    public void t04_j12_addImContact() throws Exception {
        p.menu();
        p.pick("Добавить контакт");
        p.press("MSN");
        p.type("ivan@example.com");
        waitRows("Комнаты\n- Друзья (3)\nboris 1\nМама 99\nivan@example.com 99\n");
        assertEquals("ivan@example.com", selected().msnName);
    }

    @Test
    public void t05_j13_editContactInfo() throws Exception {
        select("Мама");
        p.menu();
        p.pick("Инфо");
        p.waitScreen(9);
        String form = Phone.text(p.canvas.currentForm);
        assertTrue(form, form.contains("Отображаемое имя=Мама\n") && form.contains("Номер мобильного=61400100003\n"));
        p.fill("Отображаемое имя", "Мама Люба");
        p.press("Обновить");
        // After the update the edited contact comes after the IM contact, so the group is
        // reordered. The highlight stays on it, as the mobileNumber check shows.
        waitRows("Комнаты\n- Друзья (3)\nboris 1\nivan@example.com 99\nМама Люба 99\n");
        assertEquals("61400100003", selected().mobileNumber);
    }

    @Test
    public void t06_j16_addGroup() throws Exception {
        p.menu();
        p.pick("Добавить группу");
        p.type("Работа");
        // A new group has count 0 and takes the last row.
        waitRows("Комнаты\n- Друзья (3)\nboris 1\nivan@example.com 99\nМама Люба 99\n- Работа (0)\n");
    }

    @Test
    public void t07_j15_moveContact() throws Exception {
        select("Мама Люба");
        p.menu();
        p.pick("Переместить в группу");
        // pick reads whichever menu is open, so the chooser in menu state 8 must be showing first.
        p.waitMenu(8);
        p.pick("Работа");
        // The counts follow the move: the old group goes from 3 to 2, the new one from 0 to 1.
        waitRows("Комнаты\n- Друзья (2)\nboris 1\nivan@example.com 99\n- Работа (1)\nМама Люба 99\n");
    }

    @Test
    public void t08_j19_collapseExpandGroup() throws Exception {
        select("Работа");
        // FIRE on a group row toggles it.
        p.fire();
        // Collapsed, the group keeps its member as a getItem row; only the mark turns to +.
        waitRows("Комнаты\n- Друзья (2)\nboris 1\nivan@example.com 99\n+ Работа (1)\nМама Люба 99\n");
        p.shot("j19-collapsed");
        // DOWN stays on the collapsed group because its member is not a row the highlight can
        // reach.
        p.down();
        assertEquals("Работа", selected().groupName);
        p.fire();
        waitRows("Комнаты\n- Друзья (2)\nboris 1\nivan@example.com 99\n- Работа (1)\nМама Люба 99\n");
        // Once the group is expanded, DOWN reaches the member again.
        p.down();
        assertEquals("Мама Люба", selected().displayName);
    }

    @Test
    public void t09_j17_renameGroup() throws Exception {
        select("Работа");
        p.menu();
        p.pick("Переимен. группу");
        p.type("Семья");
        waitRows("Комнаты\n- Друзья (2)\nboris 1\nivan@example.com 99\n- Семья (1)\nМама Люба 99\n");
    }

    @Test
    public void t10_j14_deleteContact() throws Exception {
        select("Мама Люба");
        p.menu();
        p.pick("Удалить контакт");
        // Deleting asks first in menu state 22; nextCommand confirms.
        p.waitMenu(22);
        p.command("nextCommand");
        // The group stays, with count 0.
        waitRows("Комнаты\n- Друзья (2)\nboris 1\nivan@example.com 99\n- Семья (0)\n");
    }

    @Test
    public void t11_j18_deleteGroup() throws Exception {
        select("Семья");
        p.menu();
        p.pick("Удалить группу");
        p.waitMenu(22);
        p.command("nextCommand");
        waitRows("Комнаты\n- Друзья (2)\nboris 1\nivan@example.com 99\n");
    }

    @Test
    public void t12_j20_allowContactRequest() throws Exception {
        Peer vera = new Peer("vera", "pw3", "61400100004");
        vera.ask("olga");
        // Taking the first 402 here means the expect(402) after Разрешить gets the packet sent in
        // answer.
        vera.expect(402);
        p.waitScreen(8);
        String form = Phone.text(p.canvas.infoForm).replace('\n', ' ');
        assertTrue(form, form.startsWith("vera добавляет тебя в свой список."));
        p.shot("j20");
        p.focus("Передать мой номер");  // the first of its wrapped lines
        p.fire();
        p.press("Разрешить");
        waitRows("Комнаты\n- Друзья (3)\nboris 1\nivan@example.com 99\nvera 1\n");
        // The answer carries byte 1 in property 13 and the MIDlet account's number in property 8,
        // after Передать мой номер was ticked.
        Packet seen = vera.expect(402);
        assertEquals(1, seen.getByte(13).byteValue());
        assertEquals("61400100001", seen.getString(8));
    }

    @Test
    public void t13_j20_denyContactRequest() throws Exception {
        Peer gleb = new Peer("gleb", "pw4", "61400100005");
        gleb.ask("olga");
        p.waitScreen(8);
        p.press("Отклонить");
        // The rows are unchanged: denying adds nothing.
        waitRows("Комнаты\n- Друзья (3)\nboris 1\nivan@example.com 99\nvera 1\n");
        p.shot("end");
    }

    @Test
    public void t14_j47_presence() throws Exception {
        // Packet 600 with byte 3 in property 1 comes from the peer; the MIDlet's row for that
        // contact must then read status 3.
        Packet busy = new Packet((short) 600);
        busy.put(new Property(1, (byte) 3));
        boris.send(busy);
        boris.expect(1);
        select("boris");
        // waitFor, because the status arrives through the gateway after the send returns.
        p.waitFor("boris busy", () -> selected().status == 3);
        p.shot("j47");
    }
}
