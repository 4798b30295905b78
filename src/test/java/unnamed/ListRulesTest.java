/*
 * Works on ContactList's static state directly, without screens or network. Rows are made from
 * Contact objects and their attributes, added through addContact, and read back by stepping the
 * selection down from the top. emptyList clears the list and turns showOffline on before each
 * test, since both are static and would otherwise carry over. The tests cover removeContact,
 * setCollapsed, updateStatus and disableService alongside adding.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact list's rules, on the started MIDlet's own list: row order, member counts, where the
 * selection goes, which rows are shown, and statuses. Rows are made as packet 402 makes them.
 */
public class ListRulesTest {
    /**
     * The instance the canvas holds, read by reflection. getItem, count and the selection index
     * are static, but adding, removing and scrolling go through this instance.
     */
    static ContactList list;

    @BeforeClass
    public static void startPhone() throws Exception {
        list = (ContactList) Phone.get(Phone.start().canvas, "contactList");
    }

    @Before
    public void emptyList() {
        ContactList.clear();
        // showOffline is static and one test turns it off, so it is turned back on before each
        // test.
        MainCanvas.showOffline = true;
    }

    static Contact group(String name, int id) {
        // Both flags are false here. The move in memberCountFollowsDeleteAndMove passes true as
        // the first flag, and the re-added row ends up selected.
        Contact g = new Contact(name, id, false, 0);
        list.addContact(g, false, false);
        return g;
    }

    static Contact contact(String name, int id, int groupId, int status) {
        // Attributes are set as strings: 53 the id, 54 the group id, 4 and 57 both the name, 58
        // the status.
        Contact c = new Contact(null, 99, -1, 0);
        c.setAttribute(53, "" + id);
        c.setAttribute(54, "" + groupId);
        c.setAttribute(4, name);
        c.setAttribute(57, name);
        c.setAttribute(58, "" + status);
        list.addContact(c, false, false);
        return c;
    }

    /** The rows the selection can step through from the top, as the list draws them. */
    static String rows() {
        // The selection is saved and restored, so reading rows leaves the list as it was. The loop
        // ends when scrollDown stops moving, so rows the selection skips never appear.
        int keep = ContactList.getSelectedIndex();
        Vector v = new Vector();
        list.jumpTop();
        for (int last = -1; ContactList.getSelectedIndex() != last; list.scrollDown()) {
            last = ContactList.getSelectedIndex();
            v.addElement(name(last));
        }
        list.select(keep);
        return v.toString();
    }

    static String name(int row) {
        Contact c = ContactList.getItem(row);
        // Expanded groups read like "-Friends(2)", collapsed ones "+Friends(2)".
        return c.type == 1 ? c.displayName : c.type == 3 ? c.groupName
                : (c.collapsed ? "+" : "-") + c.groupName + "(" + c.memberCount + ")";
    }

    static String selected() {
        return name(ContactList.getSelectedIndex());
    }

    @Test
    public void membersGoUnderTheirGroupAndUnknownGroupsUnderTheRoomsRow() {
        group("Friends", 1);
        group("Work", 2);
        contact("bob", 11, 1, 1);
        contact("dan", 12, 2, 1);
        contact("cat", 13, 1, 1);
        contact("ann", 14, 7, 1);
        group("Later", 3);
        // Group 7 does not exist, so its member goes under the first row. A group added after the
        // members still comes last, with 0.
        assertEquals("[Комнаты, ann, -Friends(2), bob, cat, -Work(1), dan, -Later(0)]", rows());
        // count covers every row, the first row included.
        assertEquals(8, ContactList.count);
    }

    @Test
    public void memberCountFollowsDeleteAndMove() {
        group("Friends", 1);
        group("Work", 2);
        Contact bob = contact("bob", 11, 1, 1);
        Contact cat = contact("cat", 13, 1, 1);
        contact("dan", 12, 2, 1);
        assertTrue(list.removeContact(cat));
        // A second removal of the same contact returns false and leaves the counts alone.
        assertFalse("not on the list any more", list.removeContact(cat));
        // a move, as the reply to 411 does it
        assertTrue(list.removeContact(bob));
        bob.setAttribute(54, "2");
        list.addContact(bob, true, false);
        assertEquals("[Комнаты, -Friends(0), -Work(2), dan, bob]", rows());
        // Re-adding with the first flag true selects the moved row.
        assertEquals("bob", selected());
    }

    @Test
    public void selectionStaysOnAShownRowAcrossAddDeleteAndCollapse() {
        Contact friends = group("Friends", 1);
        contact("bob", 11, 1, 1);
        Contact cat = contact("cat", 13, 1, 1);
        group("Work", 2);
        Contact dan = contact("dan", 12, 2, 1);
        // findContact returns the row index, which select takes.
        list.select(list.findContact(13));
        contact("ann", 14, 1, 1);
        contact("eve", 15, 7, 1);
        assertEquals("rows added above keep the selection", "cat", selected());
        list.removeContact(dan);
        assertEquals("cat", selected());
        list.removeContact(cat);
        assertEquals("a deleted row passes it up", "bob", selected());
        list.setCollapsed(true, list.findGroup(1));
        // The collapsed group still counts 2, but its members are no longer rows the selection can
        // reach.
        assertEquals("a collapsed member passes it to its group", "+Friends(2)", selected());
        list.scrollDown();
        assertEquals("-Work(0)", selected());
        list.scrollUp();
        assertEquals("+Friends(2)", selected());
        assertEquals("[Комнаты, eve, +Friends(2), -Work(0)]", rows());
        assertSame(friends, ContactList.getItem(ContactList.getSelectedIndex()));
    }

    @Test
    public void offlineContactsAreHiddenWhileShowOfflineIsOff() {
        group("Friends", 1);
        contact("bob", 11, 1, 1);
        contact("cat", 13, 1, 99);
        contact("dan", 12, 1, 4);
        list.select(list.findContact(13));
        MainCanvas.showOffline = false;
        // With showOffline off, the status-99 contact is skipped and the group still counts 3. The
        // selection that was on the hidden row moves to the shown row above it.
        assertEquals("[Комнаты, -Friends(3), bob, dan]", rows());
        assertEquals("bob", selected());
        list.jumpBottom();
        // jumpBottom lands on the last shown row, not the hidden one.
        assertEquals("dan", selected());
        MainCanvas.showOffline = true;
        assertEquals("[Комнаты, -Friends(3), bob, cat, dan]", rows());
    }

    @Test
    public void theBestServiceStatusCountsAndADroppedServiceGoesOffline() {
        group("Friends", 1);
        Contact bob = contact("bob", 11, 1, 1);
        bob.setAttribute(59, "bob@msn");
        bob.setAttribute(60, "3");
        assertEquals(1, bob.status);
        // -1 leaves a service's value unchanged. The resulting status is the smallest of the
        // services' values: 99, 3 and 4 give 3. Disabling services 1 and then 2 removes 3 and then
        // 4, leaving 99.
        list.updateStatus(11, 99, -1, -1, -1);
        assertEquals("busy on MSN", 3, bob.status);
        assertEquals(3, bob.msnStatus);
        list.updateStatus(11, -1, -1, 4, -1);
        assertEquals("away on Yahoo!", 3, bob.status);
        list.updateStatus(99, 1, 1, 1, 1);
        assertEquals("an unknown id changes nothing", 3, bob.status);
        list.disableService(1);
        assertEquals(4, bob.status);
        list.disableService(2);
        assertEquals(99, bob.status);
        MainCanvas.showOffline = false;
        assertEquals("[Комнаты, -Friends(1)]", rows());
        list.updateStatus(11, -1, -1, -1, 1);
        // A status of 1 from the last service brings the contact back while showOffline is off.
        assertEquals("[Комнаты, -Friends(1), bob]", rows());
    }
}
