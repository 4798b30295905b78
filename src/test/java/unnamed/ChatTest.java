/*
 * Runs the chat features of one phone, mia, as tests taken in name order, where each test starts
 * from the chats, blocks and rooms the previous one left. Three Peers, bob6, carl6 and dan6, are
 * added as contacts in setUp; they send numbered Packets built by packet() and read the 500
 * messages sent to them through heard(). The helper show() presses RIGHT until the header title
 * matches, ring() records the order of that cycle, and envelope() samples a header pixel. The
 * field group carries the group chat id from j36 into the tests that follow it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chats, rooms and group chats (J21-J37) on one phone, "mia", whose contacts bob6 and carl6 are
 * Peers. Each method goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static Phone p;
    static Peer bob, carl, dan;
    /**
     * Set in j36 from the id carried in carl's 750 packet, and used by j36b, j37 and j37b.
     */
    static String group;

    @BeforeClass
    public static void setUp() throws Exception {
        p = Phone.loggedIn("mia", "pw1", "61400000006");
        bob = contact("bob6", "61400000016");
        carl = contact("carl6", "61400000026");
        dan = contact("dan6", "61400000036");
    }

    /** Adds the Peer by username (the first button of "Добавить контакт"); the Peer accepts. */
    static Peer contact(String name, String mobile) throws Exception {
        Peer x = new Peer(name, "pw", mobile);
        p.menu();
        p.pick("Добавить контакт");
        // Screen 3 is the add-contact chooser; FIRE on its first button opens form 4, whose first
        // field takes the username.
        p.waitScreen(3);
        p.fire();
        p.waitScreen(4);
        p.fill(p.canvas.currentForm.getLabel(0), name);
        p.press("Продолжить");
        p.waitScreen(10);
        // The Peer takes the 412, answers with a 413 that names mia, and then takes a 1. After
        // that the contact row reaches status 1, which the test waits for.
        x.expect(412);
        x.send(packet(413, 1, "mia", 2, (byte) 0));
        x.expect(1);
        p.waitFor(name + " online", () -> ContactList.getItem(row(name)).userStatus == 1);
        return x;
    }

    static Packet packet(int type, Object... kv) {
        Packet q = new Packet((short) type);
        // kv holds alternating Integer keys and values. A Byte value becomes a byte property and
        // any other value is cast to String, so packet(705, 1, "Кухня") carries one string
        // property with key 1.
        for (int i = 0; i < kv.length; i += 2) {
            int k = (Integer) kv[i];
            q.put(kv[i + 1] instanceof Byte ? new Property(k, (Byte) kv[i + 1]) : new Property(k, (String) kv[i + 1]));
        }
        return q;
    }

    /** The Peer sends a 500 of that type (1 private, 3 room) to a user or a room. */
    static void say(Peer from, int type, String to, String text) throws Exception {
        // Key 2 carries the sender's name, 3 the type, 4 the target user or room and 8 the text;
        // the Peer then takes a packet of type 1 before returning.
        from.send(packet(500, 1, (byte) 1, 2, from.name, 3, (byte) type, 4, to, 8, text));
        from.expect(1);
    }

    /** Takes the Peer's 500s until the one with that text. */
    static Packet heard(Peer x, String text) throws Exception {
        // Skips every other 500 along the way, so earlier lines such as join notices never disturb
        // the match.
        for (Packet m = x.expect(500); ; m = x.expect(500)) {
            if (text.equals(m.getString(8))) {
                return m;
            }
        }
    }

    static int row(String user) {
        for (int i = 0; i < ContactList.count; i++) {
            if (user.equals(ContactList.getItem(i).username)) {
                return i;
            }
        }
        return -1;
    }

    static void select(int row) {
        // Moves at most 20 steps, one key press each. For -1, or a row it cannot reach, it stops
        // after 20 presses on whatever is selected.
        for (int i = 0; i < 20 && ContactList.getSelectedIndex() != row; i++) {
            if (ContactList.getSelectedIndex() < row) p.down(); else p.up();
        }
    }

    /** The header's title. */
    static String title() {
        ChatManager c = p.canvas.chatManager;
        // A current value of -1 means the contact list is on screen, and its header reads
        // "Контакты".
        return c.current == -1 ? "Контакты" : c.getSession(c.current).title;
    }

    /** The shown chat's lines, joined by the spaces they were wrapped at. */
    static String lines() {
        Vector v = (Vector) Phone.get(p.canvas.chatManager.getSession(p.canvas.chatManager.current), "lines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            b.append(((ListItem) v.elementAt(i)).text).append(' ');
        }
        // Every line is followed by a space, trailing one included, so contains() checks can match
        // text that was wrapped across two ListItems.
        return b.toString();
    }

    /** Presses RIGHT until the header shows that title (waiting for a chat still to open). */
    static void show(String t) throws InterruptedException {
        p.waitFor(t, () -> {
            // Each poll presses RIGHT at most once. A chat that opens late is therefore reached on
            // a later poll, and the ring brings it round.
            if (!title().equals(t)) p.right();
            return title().equals(t);
        });
    }

    /** The chats RIGHT steps through from the list, back to the list. */
    static Vector ring() throws InterruptedException {
        show("Контакты");
        Vector v = new Vector();
        // Starts on the list and collects titles until the list comes back; the cap of 9 stops the
        // loop if the list never reappears.
        for (p.right(); !title().equals("Контакты") && v.size() < 9; p.right()) {
            v.addElement(title());
        }
        return v;
    }

    /** Is the unread envelope drawn in the header now. */
    static boolean envelope() {
        Image img = p.paint();
        int[] px = new int[1];
        // Samples one pixel at x 14 in the header, for example y = (20 - 8) / 2 + 5 = 11 when
        // headerHeight is 20. Alpha is masked off before the RGB is compared.
        img.getRGB(px, 0, 1, 14, (MainCanvas.headerHeight - 8) / 2 + 5, 1, 1);
        return (px[0] & 0xffffff) == 0xf8b330;
    }

    /** Write → text → Послать. */
    static void write(String text) throws InterruptedException {
        p.command("writeCommand");
        TextBox box = (TextBox) Phone.get(p.canvas, "inputBox");
        // The text box is shown asynchronously, so setString waits until the phone's current
        // screen is that exact box.
        p.waitFor("text box", () -> Phone.current() == box);
        box.setString(text);
        // Fires sendCommand directly through commandAction on the UI thread, and waits for chat
        // screen 6 to return.
        p.ui(() -> p.canvas.commandAction((Command) Phone.get(p.canvas, "sendCommand"), box));
        p.waitScreen(6);
    }

    /** Waits for the member list (filled after it opens) to read so. */
    static void list(int state, String rows) throws InterruptedException {
        // The member list is filled after the menu opens, so both the menu state and its entries
        // must match on the same poll.
        p.waitFor(rows, () -> p.canvas.menuState == state && entries().equals(rows));
    }

    static String entries() {
        return Phone.entries(p.menuList()).toString();
    }

    @Test
    public void j21_openChatByContactMenuAndFire() throws Exception {
        select(row("bob6"));
        p.menu();
        p.pick("Чат");
        p.waitScreen(6);
        assertEquals("bob6", title());
        // LEFT from the only chat goes to the list with bob6 still selected, so FIRE reopens that
        // same chat.
        p.left();
        assertEquals(10, MainCanvas.screenId);
        assertEquals("Контакты", title());
        p.fire();
        assertEquals(6, MainCanvas.screenId);
        assertEquals("bob6", title());
        assertEquals("[bob6]", ring().toString());
    }

    @Test
    public void j22_sendPrivateMessage() throws Exception {
        show("bob6");
        write("привет, Боб");
        assertEquals("mia", heard(bob, "привет, Боб").getString(2));
        assertTrue(lines().contains("mia: привет, Боб"));
    }

    @Test
    public void j23_receiveOpensOrUpdatesChatUnreadUntilRead() throws Exception {
        show("Контакты");
        // Carl's message arrives while the list is shown; it lights the envelope but does not
        // change the title.
        say(carl, 1, "mia", "хай");
        p.waitFor("envelope", ChatTest::envelope);
        assertEquals("Контакты", title());
        show("carl6");
        assertTrue(lines().contains("carl6: хай"));
        // With carl6's chat on screen, bob's line lights the envelope and stays out of the chat
        // being shown.
        say(bob, 1, "mia", "и тебе привет");
        p.waitFor("envelope", ChatTest::envelope);
        assertFalse(lines().contains("и тебе привет"));
        show("bob6");
        assertTrue(lines().contains("bob6: и тебе привет"));
        // Twenty samples 100 ms apart, about two seconds, so a blinking envelope would be caught
        // on at least one frame.
        for (int i = 0; i < 20; i++, Thread.sleep(100)) {
            assertFalse("read, yet the envelope blinks", envelope());
        }
    }

    @Test
    public void j24_sendSms() throws Exception {
        show("Контакты");
        select(row("bob6"));
        p.menu();
        p.pick("Отправить SMS");
        // The first type() call enters the message and the second the destination number; the
        // recorded SMS carries mia's own mobile and username.
        p.type("смс текст");
        p.type("61400000099");
        p.waitFor("sent", () -> p.canvas.menuState == 0);
        assertEquals("SMS 61400000099: 61400000006 (mia): смс текст", Phone.sms("61400000099"));
    }

    @Test
    public void j25_closeChat() throws Exception {
        // Both chats are still open from j23, in the order they were opened.
        assertEquals("[bob6, carl6]", ring().toString());
        show("carl6");
        p.menu();
        p.pick("Закрыть чат");
        assertEquals(10, MainCanvas.screenId);
        assertEquals("Контакты", title());
        assertEquals("[bob6]", ring().toString());
    }

    @Test
    public void j26_blockUserFromChat() throws Exception {
        show("bob6");
        p.menu();
        p.pick("В игнор-лист");
        p.waitMenu(22);
        // The confirmation's items are joined with spaces instead of ", ", so a question wrapped
        // over several items reads as one string.
        String ask = Phone.get(p.menuList(), "items").toString().replace(", ", " ");
        assertTrue(ask, ask.contains("блокировать bob6 ?"));
        p.command("nextCommand");
        p.waitFor("blocked", () -> p.canvas.menuState == 0);
        say(bob, 1, "mia", "не дойдёт");
        // carl's line is sent after bob's and awaited first, so bob's chat is checked only after
        // later traffic has already arrived.
        say(carl, 1, "mia", "проба");
        show("carl6");
        assertTrue(lines().contains("carl6: проба"));
        show("bob6");
        assertFalse(lines().contains("не дойдёт"));
    }

    @Test
    public void j27_ignoreListAndUnblock() throws Exception {
        show("Контакты");
        p.menu();
        p.pick("Настройки");
        p.pick("Игнор-лист");
        p.waitMenu(34);
        // The ignore list opens as menu 34 and holds bob6 from j26; unblockCommand acts on that
        // entry.
        assertEquals("[bob6]", entries());
        p.command("unblockCommand");
        p.waitFor("unblocked", () -> p.canvas.menuState == 0);
        say(bob, 1, "mia", "дойдёт");
        show("bob6");
        p.waitFor("delivered", () -> lines().contains("bob6: дойдёт"));
    }

    /** FIRE on the list's first row, "Комнаты", runs the main menu's "Открыть комнаты". */
    static void rooms() throws Exception {
        show("Контакты");
        // Row 0 is the "Комнаты" entry, and FIRE on it opens rooms menu 7.
        select(0);
        p.fire();
        p.waitMenu(7);
    }

    @Test
    public void j28_browseRooms() throws Exception {
        // Each 705 packet, acknowledged with a 1, adds a room, and the list must show the four
        // built-in rooms first, then these two in the order they were created.
        bob.send(packet(705, 1, "Кухня"));
        bob.expect(1);
        bob.send(packet(705, 1, "Балкон"));
        bob.expect(1);
        rooms();
        assertTrue(entries(), entries().startsWith("[Знакомства, Музыка, Кино, Спорт, Кухня, Балкон,"));
    }

    /** Pages of all rooms; after joining one on page 2, a search counts its pages from 1 again. */
    @Test
    public void j29_searchRooms() throws Exception {
        p.pick("Еще комнаты");
        p.waitFor("page 1", () -> "Комнаты (1/2)".equals(p.menuList().title));
        p.pick("Следующие");
        p.waitFor("page 2", () -> "Комнаты (2/2)".equals(p.menuList().title));
        // Balkon, picked on page 2, is joined; j29 then checks that the new search counts its
        // pages from 1 again.
        p.pick("Балкон");
        p.waitFor("joined", () -> p.canvas.menuState == 0);
        rooms();
        p.pick("Поиск");
        p.waitScreen(34);
        p.fill("Имя комнаты", "кух");
        p.press("Поиск");
        p.waitMenu(7);
        assertEquals("[Кухня]", entries());
        assertEquals("Комнаты (1/1)", p.menuList().title);
    }

    @Test
    public void j30_joinRoom() throws Exception {
        p.pick("Кухня");
        p.waitFor("joined", () -> p.canvas.menuState == 0);
        // Bob, already a member, must receive the join notice that the phone also shows as mia's
        // line.
        heard(bob, "mia входит в комнату.");
        show("Кухня");
        assertTrue(lines().contains("mia: mia входит в комнату."));
    }

    @Test
    public void j30b_roomMessagesBothWays() throws Exception {
        write("всем привет");
        Packet m = heard(bob, "всем привет");
        // A room message goes out with type 3 under key 3 and the room name under key 4.
        assertEquals(3, m.getByte(3).byteValue());
        assertEquals("Кухня", m.getString(4));
        assertTrue(lines().contains("mia: всем привет"));
        say(bob, 3, "Кухня", "привет, mia");
        // A 500 sent to the room is added to the Kitchen chat, which stays on screen.
        p.waitFor("room line", () -> lines().contains("bob6: привет, mia"));
        assertEquals("Кухня", title());
    }

    @Test
    public void j31_createRoom() throws Exception {
        rooms();
        p.pick("Создать комнату");
        p.waitScreen(11);
        p.fill("Имя новой комнаты", "Сад");
        p.press("Создать");
        // Creating the room opens its chat straight away, with the creation notice as a line from
        // mia.
        show("Сад");
        assertTrue(lines().contains("mia: mia создаёт комнату."));
    }

    @Test
    public void j32_roomUserList() throws Exception {
        show("Кухня");
        p.menu();
        p.pick("Список юзеров");
        list(33, "[bob6, mia]");
        p.command("backCommand");
        p.command("backCommand");
    }

    @Test
    public void j33_roomPrivateChatWithMember() throws Exception {
        show("Кухня");
        p.menu();
        p.pick("Приват");
        // Menu 31 offers manual entry first, then an entry that reads null, then the room's
        // members.
        list(31, "[Ввести имя пользователя, null, bob6, mia]");
        p.pick("bob6");
        assertEquals(6, MainCanvas.screenId);
        assertEquals("bob6", title());
    }

    @Test
    public void j34_kickUser() throws Exception {
        // The 703 with key 1 "Сад" takes bob into mia's new room, so he can be kicked from it.
        bob.send(packet(703, 1, "Сад"));
        bob.expect(1);
        show("Сад");
        p.menu();
        p.pick("Выкинуть пользователя");
        // Menu 30 lists mia first, then bob6; picking bob6 sends him the notice and puts a kick
        // line into the chat.
        list(30, "[mia, bob6]");
        p.pick("bob6");
        heard(bob, "Вас выкинули из комнаты.");
        p.waitFor("kick line", () -> lines().contains("bob6 выкинут(а) пользователем mia."));
    }

    @Test
    public void j35_leaveRoom() throws Exception {
        show("Кухня");
        p.menu();
        p.pick("Выйти из комнаты");
        p.waitScreen(10);
        // Leaving takes the phone back to the list, sends bob the leave notice and removes Kitchen
        // from the ring.
        heard(bob, "mia выходит.");
        assertFalse(ring().contains("Кухня"));
    }

    @Test
    public void j36_inviteContactMakesGroupChat() throws Exception {
        show("bob6");
        p.menu();
        p.pick("Пригласить пользователя");
        p.waitMenu(32);
        p.pick("carl6");
        // carl's 750 carries the new group chat's id under key 1, and the phone opens a chat with
        // that id as its title.
        group = carl.expect(750).getString(1);
        p.waitFor("group chat", () -> title().equals(group));
        write("всем троим");
        // Group lines go out with type 2, and bob's copy names the group id as its target.
        assertEquals(2, heard(carl, "всем троим").getByte(3).byteValue());
        assertEquals(group, heard(bob, "всем троим").getString(4));
    }

    @Test
    public void j36b_inviteIntoGroupChat() throws Exception {
        p.menu();
        p.pick("Пригласить пользователя");
        p.waitMenu(32);
        p.pick("dan6");
        // The current chat is still the group, so dan receives the same group id and the chat
        // records that he was added.
        assertEquals(group, dan.expect(750).getString(1));
        p.waitFor("note", () -> lines().contains("dan6 добавлен(а) в чат."));
    }

    @Test
    public void j37_groupChatAddMemberToList() throws Exception {
        show(group);
        p.menu();
        p.pick("Добавить в список");
        // Menu 35 lists the group's members; picking one opens add-contact form 4 with the
        // username already filled in.
        list(35, "[bob6, carl6, dan6]");
        p.pick("carl6");
        p.waitScreen(4);
        assertTrue(Phone.text(p.canvas.currentForm).contains("=carl6"));
        p.command("backCommand");
        p.waitScreen(6);
    }

    @Test
    public void j37b_closeGroupChat() throws Exception {
        show(group);
        p.menu();
        p.pick("Закрыть чат");
        p.waitScreen(10);
        // Closing a group chat sends its members the leave notice and removes the group from the
        // ring.
        heard(carl, "mia выходит.");
        assertFalse(ring().contains(group));
    }
}
