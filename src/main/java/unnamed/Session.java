package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One conversation. Type 1 is a private chat with contact, 2 a group chat and 3 a chat room; the
 * last two have a chatId and no contact. Messages are kept as lines already wrapped to the body
 * width, each a ListItem whose kind is 0 own, 1 incoming or 2 error/system. offset counts the
 * newest lines scrolled out below the view. Lines are added on the connection thread and painted on
 * the UI thread, so both lock this.
 */
public final class Session
{
  public int type;
  public String chatId;
  public int protocol;
  String title;
  /**
   * Set and cleared only by ChatManager, which pairs it with startAnimation/stopAnimation.
   */
  boolean unread = false;
  private Contact contact;
  private Vector lines = new Vector();
  private int offset = 0;
  private int lineHeight;
  private int rows;
  
  public Session(Contact contact, int protocol, int type, String chatId)
  {
    this.contact = contact;
    this.protocol = protocol;
    this.type = type;
    this.chatId = chatId;
    if (chatId != null) {
      title = chatId;
    } else {
      title = contact.displayName != null ? contact.displayName : address();
    }
    // Line height and the rows that fit in the white body area, measured with the app font.
    lineHeight = MainCanvas.fontHeight(MainCanvas.measureGraphics) + 2;
    rows = (MainCanvas.bodyHeight - 2 * MainCanvas.padding - 4) / lineHeight;
  }
  
  /**
   * The partner's address for the protocol, as the send path picks it; the username when the
   * contact has none there (a partner not on the list keeps the address as username).
   */
  private String address()
  {
    String s = protocol == 4 ? contact.msnName : protocol == 5 ? contact.aimName : protocol == 6 ? contact.yahooId : null;
    return s != null ? s : contact.username;
  }
  
  public final int getContactId()
  {
    return contact.id;
  }
  
  /**
   * null for group chats and rooms.
   */
  public final String getUsername()
  {
    return contact == null ? null : contact.username;
  }
  
  public final String getMsnName()
  {
    return contact.msnName;
  }
  
  public final String getYahooId()
  {
    return contact.yahooId;
  }
  
  public final String getAimName()
  {
    return contact.aimName;
  }
  
  /**
   * Wraps "sender: text" to the body width, breaking at the last space that fits, or inside a word
   * wider than a line. The view returns to the newest line.
   */
  public final synchronized void addMessage(int kind, String sender, String text)
  {
    Font font = MainCanvas.measureGraphics.getFont();
    int width = MainCanvas.screenWidth - 2 * MainCanvas.padding - 6;
    text = sender + ": " + text;
    int start = 0;
    while (start < text.length())
    {
      int end = start + 1;
      while ((end < text.length()) && (font.substringWidth(text, start, end + 1 - start) <= width)) {
        end++;
      }
      if (end < text.length())
      {
        int space = text.lastIndexOf(' ', end);
        if (space > start) {
          end = space;
        }
      }
      lines.addElement(new ListItem(null, -1, text.substring(start, end), (byte)kind, null, -1));
      start = (end < text.length()) && (text.charAt(end) == ' ') ? end + 1 : end;
    }
    offset = 0;
  }
  
  /**
   * Draws into the white body area that MainCanvas has cleared and clipped: up to rows lines from
   * the top, the newest at the bottom, own lines blue, errors red. The markers show hidden lines
   * above and below.
   */
  public final synchronized void paint(Graphics g)
  {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int y = MainCanvas.headerHeight + MainCanvas.padding + 2;
    int first = Math.max(0, lines.size() - offset - rows);
    for (int i = first; i < lines.size() - offset; i++)
    {
      ListItem line = (ListItem)lines.elementAt(i);
      g.setColor(line.kind == 0 ? 0x335599 : line.kind == 2 ? 0xcc0000 : 0x000000);
      g.drawString(line.text, MainCanvas.padding + 3, y, 20);
      y += lineHeight;
    }
    if (first > 0) {
      MainCanvas.drawUpArrow(g, MainCanvas.screenWidth - 10, MainCanvas.headerHeight + MainCanvas.padding + 3);
    }
    if (offset > 0) {
      MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - 13, MainCanvas.headerHeight + MainCanvas.bodyHeight - MainCanvas.padding - 6);
    }
  }
  
  /**
   * One line towards older messages; false when the oldest line is already shown.
   */
  public final synchronized boolean scrollUp()
  {
    if (lines.size() - offset > rows)
    {
      offset += 1;
      return true;
    }
    return false;
  }
  
  /**
   * One line towards newer messages; false when the newest line is already shown.
   */
  public final synchronized boolean scrollDown()
  {
    if (offset > 0)
    {
      offset -= 1;
      return true;
    }
    return false;
  }
}
