package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The contact list screen. There is one list, so its rows are static and the static methods reach
 * them as well as the instance. Row 0 is always the rooms row (type 3). After it come contacts
 * whose group is unknown, then each group followed by its members. A member is hidden while its
 * group is collapsed, or while it is offline and MainCanvas.showOffline is off; groups and the
 * rooms row are always shown. Changes lock the instance, as MainCanvas does around its loops.
 */
public final class ContactList
{
  private static ContactList instance;
  private static Vector items = new Vector();
  /**
   * Number of rows, hidden ones included, that getItem reaches.
   */
  public static int count;
  private static int selected = 0;
  /**
   * First row of the visible window. It may be a hidden row.
   */
  private static int topIndex = 0;
  /**
   * Set when the list shrank: the next paint pulls the window up if rows above it would fit.
   */
  private static boolean changed = false;
  
  private MainCanvas canvas;
  private int rowHeight;
  private static int indent = 4;
  
  public ContactList(MainCanvas canvas)
  {
    this.canvas = canvas;
    rowHeight = (canvas.fontHeight + 6);
    instance = this;
    Contact rooms = new Contact("Комнаты", -1, false, 0);
    rooms.type = 3;
    items.addElement(rooms);
    count = 1;
  }
  
  public static Contact getItem(int index)
  {
    return (Contact)items.elementAt(index);
  }
  
  /**
   * If the selected row got hidden (a group collapsed, a contact went offline, showOffline was
   * turned off), the selection first moves up to the nearest shown row. Row 0 is always shown.
   */
  public static int getSelectedIndex()
  {
    synchronized (instance)
    {
      if (!isVisible(selected)) {
        selected = prev(selected);
      }
      return selected;
    }
  }
  
  /**
   * Drops every group and contact and keeps the rooms row.
   */
  public static void clear()
  {
    synchronized (instance)
    {
      items.setSize(1);
      count = 1;
      selected = 0;
      topIndex = 0;
    }
  }
  
  public static void setChanged(boolean changed)
  {
    ContactList.changed = changed;
  }
  
  private static boolean isVisible(int i)
  {
    Contact c = getItem(i);
    if (c.type != 1) {
      return true;
    }
    if ((!MainCanvas.showOffline) && (c.status == 99)) {
      return false;
    }
    return (i = groupOf(i)) == -1 || !getItem(i).collapsed;
  }
  
  /**
   * The group row above row i, or -1 for a contact outside any group.
   */
  private static int groupOf(int i)
  {
    while ((--i >= 0) && (getItem(i).type != 0)) {}
    return i;
  }
  
  private static int next(int i)
  {
    while (++i < items.size()) {
      if (isVisible(i)) {
        return i;
      }
    }
    return -1;
  }
  
  private static int prev(int i)
  {
    while (--i >= 0) {
      if (isVisible(i)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Shown rows in from..to - 1.
   */
  private static int rows(int from, int to)
  {
    int n = 0;
    for (; from < to; from++) {
      if (isVisible(from)) {
        n++;
      }
    }
    return n;
  }
  
  private static int find(int type, int id)
  {
    for (int i = 0; i < items.size(); i++) {
      if ((getItem(i).type == type) && (getItem(i).id == id)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Rows that fit whole in the white body area.
   */
  private int page()
  {
    return Math.max(1, (MainCanvas.bodyHeight - 2 * MainCanvas.padding) / rowHeight);
  }
  
  public final synchronized Vector getGroups()
  {
    Vector groups = new Vector();
    for (int i = 0; i < items.size(); i++) {
      if (getItem(i).type == 0) {
        groups.addElement(getItem(i));
      }
    }
    return groups;
  }
  
  public final synchronized void setCollapsed(boolean collapsed, int index)
  {
    getItem(index).collapsed = collapsed;
  }
  
  /**
   * A group goes to the end. A contact goes after the last member of the group with its groupId,
   * or before the first group when there is none, and that group's memberCount grows. select
   * moves the selection to the new row; otherwise it stays on the same row.
   */
  public final synchronized void addContact(Contact c, boolean select, boolean unused)
  {
    int i = items.size();
    if (c.type == 1)
    {
      i = find(0, c.groupId);
      if (i != -1) {
        getItem(i).memberCount += 1;
      }
      for (i++; (i < items.size()) && (getItem(i).type != 0); i++) {}
    }
    items.insertElementAt(c, i);
    count = items.size();
    if (select) {
      selected = i;
    } else if (i <= selected) {
      selected += 1;
    }
    if (i <= topIndex) {
      topIndex += 1;
    }
  }
  
  /**
   * Removes c (the same object) and lowers its group's memberCount. Returns false if c is not in
   * the list. A removed selected row passes the selection to the row above.
   */
  public final synchronized boolean removeContact(Contact c)
  {
    int i = items.indexOf(c);
    if (i == -1) {
      return false;
    }
    int g = groupOf(i);
    if ((c.type == 1) && (g != -1)) {
      getItem(g).memberCount -= 1;
    }
    items.removeElementAt(i);
    count = items.size();
    if (selected >= i) {
      selected -= 1;
    }
    if (topIndex > i) {
      topIndex -= 1;
    }
    changed = true;
    return true;
  }
  
  /**
   * Selects row index; an index outside the list (findContact's -1) is ignored.
   */
  public final synchronized void select(int index)
  {
    if ((index >= 0) && (index < items.size())) {
      selected = index;
    }
  }
  
  /**
   * Renames the group being renamed (MainCanvas.selectedGroup, a row of this list).
   */
  public final synchronized void renameSelectedGroup(String name)
  {
    canvas.selectedGroup.groupName = name;
  }
  
  /**
   * Row of the contact with that id, hidden rows included, or -1.
   */
  public final synchronized int findContact(int id)
  {
    return find(1, id);
  }
  
  /**
   * Row of the group with that id, or -1.
   */
  public final synchronized int findGroup(int groupId)
  {
    return find(0, groupId);
  }
  
  /**
   * An IM service was dropped (1 MSN, 2 Yahoo!, 3 AIM): every contact is offline there.
   */
  public final synchronized void disableService(int service)
  {
    for (int i = 0; i < items.size(); i++)
    {
      Contact c = getItem(i);
      if (service == 1) {
        c.msnStatus = 99;
      } else if (service == 2) {
        c.yahooStatus = 99;
      } else if (service == 3) {
        c.aimStatus = 99;
      }
      if (c.type == 1) {
        c.updateStatus();
      }
    }
    changed = true;
  }
  
  /**
   * Packet 404: new statuses for one contact; -1 leaves that service as it is. An unknown id is
   * ignored.
   */
  public final synchronized void updateStatus(int id, int userStatus, int msnStatus, int yahooStatus, int aimStatus)
  {
    int i = find(1, id);
    if (i == -1) {
      return;
    }
    Contact c = getItem(i);
    if (userStatus != -1) {
      c.userStatus = userStatus;
    }
    if (msnStatus != -1) {
      c.msnStatus = msnStatus;
    }
    if (yahooStatus != -1) {
      c.yahooStatus = yahooStatus;
    }
    if (aimStatus != -1) {
      c.aimStatus = aimStatus;
    }
    c.updateStatus();
    changed = true;
  }
  
  public final synchronized void scrollUp()
  {
    int i = prev(getSelectedIndex());
    if (i != -1) {
      selected = i;
    }
  }
  
  public final synchronized void scrollDown()
  {
    int i = next(getSelectedIndex());
    if (i != -1) {
      selected = i;
    }
  }
  
  /**
   * The selection and the window move up together by a page, as far as the first row.
   */
  public final synchronized void pageUp()
  {
    selected = getSelectedIndex();
    for (int n = page(); (n > 0) && (prev(selected) != -1); n--)
    {
      selected = prev(selected);
      if (prev(topIndex) != -1) {
        topIndex = prev(topIndex);
      }
    }
  }
  
  /**
   * The selection and the window move down together by a page, as far as the last row. The
   * window is then pulled back up if it ran past the end.
   */
  public final synchronized void pageDown()
  {
    selected = getSelectedIndex();
    for (int n = page(); (n > 0) && (next(selected) != -1); n--)
    {
      selected = next(selected);
      if (next(topIndex) != -1) {
        topIndex = next(topIndex);
      }
    }
    changed = true;
  }
  
  public final synchronized void jumpTop()
  {
    selected = 0;
  }
  
  public final synchronized void jumpBottom()
  {
    selected = prev(items.size());
  }
  
  /**
   * Draws into the white body area that MainCanvas has cleared and clipped, in the manner of
   * ScrollableList: a status icon (10 online, 11 away, 12 busy, 14 offline) and name for a
   * contact, the group name with + when collapsed and - when open and its member count on the
   * right, icon 0 for the rooms row. The window first moves so that the selected row is whole.
   */
  public final synchronized void paint(Graphics g)
  {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int x = MainCanvas.padding;
    int y = MainCanvas.headerHeight + MainCanvas.padding;
    int width = MainCanvas.screenWidth - 2 * MainCanvas.padding;
    int height = MainCanvas.bodyHeight - 2 * MainCanvas.padding;
    int fontHeight = canvas.fontHeight;
    int page = page();
    
    int sel = getSelectedIndex();
    if (sel < topIndex) {
      topIndex = sel;
    }
    if (!isVisible(topIndex)) {
      topIndex = next(topIndex);
    }
    for (int n = rows(topIndex, sel + 1); n > page; n--) {
      topIndex = next(topIndex);
    }
    if (changed)
    {
      for (int n = rows(topIndex, items.size()); (n < page) && (prev(topIndex) != -1); n++) {
        topIndex = prev(topIndex);
      }
      changed = false;
    }
    
    int h = 0;
    int i = topIndex;
    for (; (h < height) && (i < items.size()); i++) {
      if (isVisible(i))
      {
        Contact c = getItem(i);
        int icon = -1;
        String text;
        String hint = null;
        if (c.type == 0)
        {
          text = (c.collapsed ? "+ " : "- ") + c.groupName;
          hint = "(" + c.memberCount + ")";
        }
        else if (c.type == 3)
        {
          icon = 0;
          text = c.groupName;
        }
        else
        {
          icon = c.status == 1 ? 10 : c.status == 4 ? 11 : c.status == 3 ? 12 : 14;
          // Without a display name the first of the contact's addresses is shown.
          text = c.displayName != null ? c.displayName : c.username != null ? c.username : 
            c.msnName != null ? c.msnName : c.yahooId != null ? c.yahooId : 
            c.aimName != null ? c.aimName : c.mobileNumber != null ? c.mobileNumber : "";
        }
        int left = x + indent * 2 + (icon != -1 ? 12 : 0);
        text = MainCanvas.truncateText(text, x + width - 12 - left - (hint != null ? g.getFont().stringWidth(hint) + 4 : 0), g);
        if (i == sel)
        {
          g.setColor(242, 245, 251);
          g.fillRect(left - 2, y + h + 2, g.getFont().stringWidth(text) + 3, rowHeight - 3);
          
          g.setColor(51, 85, 153);
          g.drawRect(left - 3, y + h + 1, g.getFont().stringWidth(text) + 4, rowHeight - 2);
        }
        g.setColor(0, 0, 0);
        if (MainCanvas.loadIcon(icon) != null) {
          g.drawImage(MainCanvas.loadIcon(icon), x + indent, y + h + (rowHeight - 12) / 2, 20);
        }
        g.drawString(text, left, y + h + rowHeight / 2 - fontHeight / 2, 20);
        if (hint != null) {
          g.drawString(hint, x + width - 12, y + h + rowHeight / 2 - fontHeight / 2, 24);
        }
        h += rowHeight;
      }
    }
    if (prev(topIndex) != -1) {
      MainCanvas.drawUpArrow(g, x + width - 8, y + 3);
    }
    // A row cut off by the bottom edge, or shown rows after the last one drawn.
    if ((h > height) || (next(i - 1) != -1)) {
      MainCanvas.drawDownArrow(g, x + width - 11, y + height - 7);
    }
  }
}
