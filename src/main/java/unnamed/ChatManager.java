package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The open conversations, in the order they were opened. current is the index of the one shown,
 * or -1 for the contact list; screen 6 goes with a chat and screen 10 with the list. Messages
 * arrive on the connection thread while the UI thread paints and switches, so everything that
 * touches sessions or current locks this (MainCanvas also locks it around a send).
 */
public final class ChatManager
{
  public int current = -1;
  private MainCanvas canvas;
  private ContactList contactList;
  private Vector sessions = new Vector();
  
  public ChatManager(MainCanvas canvas, ContactList contactList)
  {
    this.canvas = canvas;
    this.contactList = contactList;
  }
  
  public final synchronized Session getSession(int index)
  {
    return (Session)sessions.elementAt(index);
  }
  
  /**
   * Shows index, -1 being the contact list, and keeps screen 6/10 in step unless a form is on
   * screen.
   */
  private void show(int index)
  {
    current = index;
    if ((MainCanvas.screenId == 10) || (MainCanvas.screenId == 6)) {
      MainCanvas.screenId = (current == -1 ? 10 : 6);
    }
  }
  
  /**
   * Index of the session of that type: a private one by protocol and contact id, or by address when
   * the id does not match; a group chat or room by chatId. -1 if there is none.
   */
  private int find(int type, int protocol, int contactId, String username, String chatId)
  {
    for (int i = 0; i < sessions.size(); i++)
    {
      Session session = (Session)sessions.elementAt(i);
      if (session.type != type) {
        continue;
      }
      if (type != 1)
      {
        if (chatId.equals(session.chatId)) {
          return i;
        }
      }
      else if ((session.protocol == protocol) && ((contactId != -1) && (session.getContactId() == contactId)
          || (username != null) && username.equals(session.getUsername()))) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Opens, or brings forward, the private chat with contact over protocol (1 own network, 4 MSN,
   * 6 Yahoo!, 5 AIM), on screen 6 with any menu closed.
   */
  public final synchronized void openChat(Contact contact, int protocol, int type)
  {
    int index = find(type, protocol, contact.id, contact.username, null);
    if (index == -1)
    {
      sessions.addElement(new Session(contact, protocol, type, null));
      index = sessions.size() - 1;
    }
    show(index);
    canvas.menuState = 0;
  }
  
  /**
   * Closes the shown chat and returns to the contact list: locally, or when the server confirmed
   * leaving the shown room or group chat.
   */
  public final synchronized void closeChat()
  {
    sessions.removeElementAt(current);
    show(-1);
  }
  
  /**
   * 1 (LEFT) steps back and 2 (RIGHT) forward through the ring: contact list, then the chats in
   * opening order.
   */
  public final synchronized void switchChat(int direction)
  {
    int count = sessions.size() + 1;
    show((current + 1 + (direction == 1 ? count - 1 : 1)) % count - 1);
  }
  
  /**
   * Nothing reaches this yet: MainCanvas.storeSetting, its only caller, is never called.
   */
  public final void update(int key, int value)
  {
  }
  
  /**
   * Adds an incoming message (kind 1) or a failed send (kind 2) to its session, opening one if
   * needed. A private partner is taken from the contact list when contactId is on it, otherwise
   * the address becomes a contact of its own. A session that is not on screen is marked unread: the
   * header starts blinking and, with sound on (setting 2), the alert plays.
   */
  public final synchronized void notifyMessage(int kind, int contactId, String text, int protocol, String username, String sender, int type, String chatId)
  {
    int index = find(type, protocol, contactId, username, chatId);
    if (index == -1)
    {
      Contact contact = null;
      if (type == 1)
      {
        int found = contactId == -1 ? -1 : contactList.findContact(contactId);
        if (found != -1)
        {
          contact = ContactList.getItem(found);
        }
        else
        {
          contact = new Contact(username, 1, 1, 0);
          contact.setAttribute(57, username);
        }
      }
      sessions.addElement(new Session(contact, protocol, type, chatId));
      index = sessions.size() - 1;
    }
    Session session = (Session)sessions.elementAt(index);
    session.addMessage(kind, sender, text);
    if (((index != current) || (MainCanvas.screenId != 6)) && (!session.unread))
    {
      session.unread = true;
      canvas.startAnimation();
      if (MainCanvas.loadSetting(2) == 1) {
        AlertType.INFO.playSound(canvas.display);
      }
    }
  }
  
  /**
   * Shows index (-1 the contact list) without moving off a form.
   */
  public final synchronized void showChat(int index)
  {
    show(index);
  }
  
  /**
   * A group chat was made (note null: my invitation from a private chat, so it is shown) or I was
   * put in one (the note is added as a line and the chat marked unread).
   */
  public final void addNote(String chatId, String note)
  {
    if (note != null)
    {
      notifyMessage(2, -1, note, 1, null, "Инфо", 2, chatId);
      return;
    }
    synchronized (this)
    {
      int index = find(2, 1, -1, null, chatId);
      if (index == -1)
      {
        sessions.addElement(new Session(null, 1, 2, chatId));
        index = sessions.size() - 1;
      }
      show(index);
    }
  }
  
  /**
   * The header band of screens 10 and 6: the title, "<" and ">" when there are chats to switch to,
   * and a blinking envelope while a chat not on screen is unread. Painting it also puts screenId in
   * step with current and counts the shown chat as read. The clip is left as found.
   */
  public final synchronized void paintHeader(Graphics g)
  {
    MainCanvas.screenId = (current == -1 ? 10 : 6);
    boolean unread = false;
    for (int i = 0; i < sessions.size(); i++)
    {
      Session session = (Session)sessions.elementAt(i);
      if ((i == current) && (session.unread))
      {
        session.unread = false;
        canvas.stopAnimation();
      }
      unread |= session.unread;
    }
    for (int y = 0; y < MainCanvas.headerHeight; y++)
    {
      int[] c = gradientColors(255, 255, 255, 170, 204, 238, y, 0, MainCanvas.headerHeight - 1);
      g.setColor(c[0], c[1], c[2]);
      g.drawLine(0, y, MainCanvas.screenWidth - 1, y);
    }
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    int y = (MainCanvas.headerHeight - MainCanvas.fontHeight(g)) / 2;
    if (sessions.size() > 0)
    {
      g.drawString("<", 3, y, 20);
      g.drawString(">", MainCanvas.screenWidth - 3, y, 24);
    }
    g.drawString(MainCanvas.truncateText(current == -1 ? "Контакты" : getSession(current).title, MainCanvas.screenWidth - 50, g), MainCanvas.screenWidth / 2, y, 17);
    if ((unread) && (canvas.blinkOn))
    {
      y = (MainCanvas.headerHeight - 8) / 2;
      g.setColor(0xf8b330);
      g.fillRect(12, y, 10, 7);
      g.setColor(0, 0, 0);
      g.drawRect(12, y, 10, 7);
      g.drawLine(12, y, 17, y + 4);
      g.drawLine(22, y, 17, y + 4);
    }
  }
  
  /**
   * The colour at row n of a vertical gradient from (r1,g1,b1) at row start to (r2,g2,b2) at row
   * end, as {r, g, b}.
   */
  public static int[] gradientColors(int r1, int g1, int b1, int r2, int g2, int b2, int n, int start, int end)
  {
    n -= start;
    end -= start;
    return new int[] { r1 + (r2 - r1) * n / end, g1 + (g2 - g1) * n / end, b1 + (b2 - b1) * n / end };
  }
}
