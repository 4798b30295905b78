/*
 * Tests the chat manager's session rules by posting notifyMessage calls straight onto the UI
 * thread of one phone that logs in once. Before each test, noChats closes every session, so the
 * tests do not depend on their order. Helpers read private fields through Phone.get to list
 * session titles and line counts. The cases cover how lines are grouped into sessions, how LEFT
 * and RIGHT move through the chats and the contact list in a ring, when a session is marked unread
 * and what closing a chat leaves behind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The open chats' rules on a logged-in MIDlet: which session an incoming line joins, the ring that
 * LEFT and RIGHT walk, unread marks and closing. Lines arrive as the connection thread hands them on.
 */
public class ChatRulesTest {
    static Phone phone;
    /**
     * The MIDlet canvas's own chat manager, taken once after login; every helper and assertion
     * reads this same object.
     */
    static ChatManager chats;

    @BeforeClass
    public static void logIn() throws Exception {
        phone = Phone.loggedIn("rita", "rita1", "61400333444");
        chats = phone.canvas.chatManager;
    }

    @Before
    public void noChats() {
        // Only the chat on screen can be closed, so each pass shows session 0 and closes it; every
        // pass removes one session, so the loop ends with the list on screen 10.
        while (sessions().size() > 0) {
            phone.ui(() -> chats.showChat(0));
            phone.paint();
            phone.ui(() -> chats.closeChat());
        }
        phone.paint();
        assertEquals(10, MainCanvas.screenId);
    }

    /**
     * Read from the private field, so the tests see the real session list rather than a copy.
     */
    static Vector sessions() {
        return (Vector) Phone.get(chats, "sessions");
    }

    /** Each open chat as its header title and lines. */
    static String titles() {
        // A session titled lobby that holds two lines appears as "lobby(2)", and sessions are
        // listed in index order.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < sessions().size(); i++) {
            Session s = chats.getSession(i);
            b.append(s.title).append('(').append(((Vector) Phone.get(s, "lines")).size()).append(") ");
        }
        return b.toString().trim();
    }

    /**
     * Runs the notification on the UI thread as the connection would, always with the text "hi"
     * and 1 as the first argument.
     */
    static void incoming(int contactId, int protocol, String username, String sender, int type, String chatId) {
        phone.ui(() -> chats.notifyMessage(1, contactId, "hi", protocol, username, sender, type, chatId));
    }

    /** Opens n chats from the room "r0", "r1", ... */
    static void rooms(int n) {
        for (int i = 0; i < n; i++) {
            // Each call uses type 3 with a new chatId, so every one opens its own session.
            incoming(-1, 1, null, "amy", 3, "r" + i);
        }
    }

    @Test
    public void privateLinesGoByContactOrAddressAndProtocolRoomLinesByChatId() {
        // The attributes set here are enough for the list to show the contact as Bobby and to
        // match contact id 7 with username bob; the assertion below depends on them.
        Contact bob = new Contact(null, 99, -1, 0);
        bob.setAttribute(53, "7");
        bob.setAttribute(4, "Bobby");
        bob.setAttribute(57, "bob");
        bob.setAttribute(58, "1");
        phone.ui(() -> ((ContactList) Phone.get(phone.canvas, "contactList")).addContact(bob, false, false));
        // Trace: the lines from contact 7 and from bob with protocol 1 both go to Bobby (2 lines).
        // bob with protocol 4 and zed each open a new session. The two type-3 lobby lines share
        // one session, the type-2 lobby line gets its own, and kitchen is a separate session.
        incoming(7, 1, "bob", "bob", 1, null);
        incoming(-1, 1, "bob", "bob", 1, null);
        incoming(-1, 4, "bob", "bob", 1, null);
        incoming(-1, 1, "zed", "zed", 1, null);
        incoming(-1, 1, null, "amy", 3, "lobby");
        incoming(-1, 1, null, "amy", 2, "lobby");
        incoming(-1, 1, null, "amy", 3, "lobby");
        incoming(-1, 1, null, "amy", 3, "kitchen");
        assertEquals("Bobby(2) bob(1) zed(1) lobby(2) lobby(1) kitchen(1)", titles());
        // Each stored line has the form "sender: text".
        assertEquals("bob: hi", ((ListItem) ((Vector) Phone.get(chats.getSession(0), "lines")).elementAt(0)).text);
        // Opening a chat that already exists adds no seventh session and simply shows index 0.
        phone.ui(() -> chats.openChat(bob, 1, 1));
        assertEquals("an open chat is brought forward", 6, sessions().size());
        assertEquals(0, chats.current);
    }

    @Test
    public void leftAndRightWalkTheListAndTheChatsInARing() {
        rooms(3);
        StringBuffer walk = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            phone.right();
            // With three rooms, RIGHT goes 0, 1, 2 on screen 6 and then to -1, which is the list
            // on screen 10; LEFT from the list wraps round to the last chat, 2.
            walk.append(chats.current).append(MainCanvas.screenId == 6 ? "/6 " : "/10 ");
        }
        phone.left();
        walk.append(chats.current);
        assertEquals("0/6 1/6 2/6 -1/10 2", walk.toString());
        phone.left();
        assertEquals(1, chats.current);
        assertEquals("r1", chats.getSession(chats.current).title);
    }

    @Test
    public void onlyAChatNotOnScreenIsMarkedUnreadUntilShown() throws Exception {
        rooms(2);
        Session r0 = chats.getSession(0), r1 = chats.getSession(1);
        assertTrue(r0.unread && r1.unread);
        phone.right();
        // Showing a chat clears its unread flag, but not at once, so the test polls for it.
        phone.waitFor("r0 read", () -> !r0.unread);
        assertTrue("the envelope blinks for r1", r1.unread && phone.canvas.animating);
        boolean[] unreadAtOnce = new boolean[1];
        phone.ui(() -> {
            chats.notifyMessage(1, -1, "again", 1, null, "amy", 3, "r0");
            // The flag is read inside the same UI call, straight after notifyMessage, so no later
            // step can clear it before the check.
            unreadAtOnce[0] = r0.unread;
        });
        assertFalse("a line into the shown chat", unreadAtOnce[0]);
        phone.right();
        phone.waitFor("r1 read", () -> !r1.unread);
        assertFalse("nothing left to blink for", phone.canvas.animating);
        // The third RIGHT goes back to the list with current -1, and there every incoming line is
        // marked unread.
        phone.right();
        incoming(-1, 1, null, "amy", 3, "r1");
        assertTrue("on the list every chat is off screen", r1.unread);
    }

    @Test
    public void closingTheShownChatKeepsTheOthersAndShowsTheList() {
        rooms(3);
        phone.right();
        phone.right();
        // With r1 shown, closing it leaves r0 and r2 in order, and the two RIGHT presses from the
        // list now end on r2 at index 1.
        phone.ui(() -> chats.closeChat());
        assertEquals("r0(1) r2(1)", titles());
        assertEquals(-1, chats.current);
        assertEquals(10, MainCanvas.screenId);
        phone.right();
        phone.right();
        assertEquals("r2", chats.getSession(chats.current).title);
    }
}
