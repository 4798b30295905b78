/*
 * Draws a boxed, titled list or text panel centred on the screen and moves a window over its rows.
 * For menu styles, items holds ListItem rows; styles 20 to 23 instead hold wrapped String lines
 * added by addText or setText. topIndex and bottomIndex mark the visible window and selected marks
 * the highlighted row. The scroll methods move these, and paint picks paintDown, which lays rows
 * out from topIndex, or paintUp, which lays them out upward from bottomIndex; each writes back the
 * other end of the window. start runs a thread that repaints the owner once a second, which
 * advances the style 23 dot animation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableList
  implements Runnable
{
  private MainCanvas owner;
  public int width;
  public int height;
  public int selected = 0;
  private int topIndex = 0;
  private int bottomIndex = 0;
  
  public int style;
  public String title;
  public int returnState;
  private Vector items;
  /**
   * Next step of the style 23 dot animation, counted from 1 up to the number of dots.
   */
  private int dotIndex = 1;
  private boolean dotForward = true;
  
  /**
   * 0 paints rows downward from topIndex and 1 paints them upward from bottomIndex; both the
   * scroll methods and paint set it.
   */
  private int drawUp = 0;
  /**
   * Volatile so that the loop in run sees stop clearing it; the thread keeps running only while
   * this still refers to it.
   */
  private volatile Thread t = null;
  /**
   * Static and set by every constructor, so all lists use the row and title height of the most
   * recently built one.
   */
  public static int titleHeight;
  /**
   * Height in pixels of a separator row, drawn for a ListItem whose text is null.
   */
  public static int emptyRowHeight = 3;
  
  public static int rowHeight;
  public static int indent = 4;
  
  public ScrollableList(MainCanvas owner, int style, String title, int returnState)
  {
    this.owner = owner;
    this.style = style;
    this.title = title;
    this.returnState = returnState;
    rowHeight = (this.owner.fontHeight + 6);
    titleHeight = rowHeight;
    
    // Integer division happens first: a 176 by 208 screen gives 176 / 8 * 7 = 154 by 208 / 16 * 15
    // = 195.
    width = (MainCanvas.screenWidth / 8 * 7);
    height = (MainCanvas.screenHeight / 16 * 15);
    items = new Vector();
  }
  
  public final void reset()
  {
    synchronized (this)
    {
      topIndex = 0;
      // With the window at 0, scrollTo(0) only sets selected to 0.
      bottomIndex = 0;scrollTo(0);
    }
  }
  
  public final void addItem(int id, String text, byte kind, String hint, int code)
  {
    synchronized (items)
    {
      items.addElement(new ListItem(this, id, text, kind, hint, code));
    }
  }
  
  public final void insertItem(int id, int idx, String text, byte kind)
  {
    synchronized (items)
    {
      // Inserted rows get an empty hint and code -1.
      items.insertElementAt(new ListItem(this, id, text, kind, "", -1), idx);
    }
  }
  
  /**
   * Casts to ListItem, so this and the other row accessors serve menu styles; text styles store
   * String lines in items.
   */
  public final String getText(int idx)
  {
    return ((ListItem)items.elementAt(idx)).text;
  }
  
  public final boolean isGrayed(int idx)
  {
    return ((ListItem)items.elementAt(idx)).kind == 2;
  }
  
  public final int getCode(int idx)
  {
    return ((ListItem)items.elementAt(idx)).code;
  }
  
  private String getHint(int idx)
  {
    return ((ListItem)items.elementAt(idx)).hint;
  }
  
  public final void setText(String text)
  {
    synchronized (items)
    {
      items.removeAllElements();
      addText(text);
    }
  }
  
  private void scrollTo(int i)
  {
    synchronized (this)
    {
      // When the target passes an end of the window, the window moves one row. Going down sets
      // bottomIndex to the target and shifts topIndex by one; going up sets topIndex to the target
      // and pulls bottomIndex back by one.
      if (i > bottomIndex)
      {
        topIndex += 1;bottomIndex = i;
      }
      else
      {
        if (i < topIndex)
        {
          topIndex = i;bottomIndex -= 1;
        }
      }
      selected = i;
    }
  }
  
  public final void setItem(int idx, int id, String text, byte kind, String hint, int code)
  {
    synchronized (items)
    {
      items.setElementAt(new ListItem(this, id, text, kind, hint, code), idx);
    }
  }
  
  public final int getIconId(int idx)
  {
    return ((ListItem)items.elementAt(idx)).id;
  }
  
  public final int getCount()
  {
    return items.size();
  }
  
  public final void scrollDown()
  {
    synchronized (items)
    {
      // Style 23 never scrolls.
      if (style == 23) {
        return;
      }
      if ((style == 21) || (style == 20) || (style == 22))
      {
        // Text styles scroll only when the lines plus the title are taller than the box; for
        // example, height 195 with rowHeight 18 scrolls with 10 lines, since 195 - 18 * 11 is
        // below zero. Setting drawUp makes paint lay the lines out upward from bottomIndex.
        if ((bottomIndex <= items.size() - 1) && (height - rowHeight * (items.size() + 1) <= 0))
        {
          if (bottomIndex != items.size() - 1)
          {
            bottomIndex += 1;topIndex += 1;
          }
          drawUp = 1;
        }
        return;
      }
      // Menu styles move selected one row while it is still inside the window; a row with null
      // text is a separator and is stepped over by a second move.
      if ((selected < items.size() - 1) && (selected < bottomIndex))
      {
        scrollTo(selected + 1);
        if (getText(selected) == null) {
          scrollTo(selected + 1);
        }
        // If that second move took the selection past the window, the window's lower end follows
        // it.
        if ((selected <= items.size() - 1) && (selected > bottomIndex)) {
          bottomIndex += 1;
        }
      }
      else if ((selected < items.size() - 1) && (selected == bottomIndex))
      {
        // At the lower edge the window's end moves first, so scrollTo sees the target inside the
        // window and only sets selected.
        scrollTo(bottomIndex += 1);
        if (getText(selected) == null) {
          scrollTo(bottomIndex += 1);
        }
      }
      else
      {
        // Past the last row, the selection wraps to the first row and the window restarts at the
        // top; paint then recomputes bottomIndex.
        topIndex = 0;scrollTo(0);
      }
    }
  }
  
  public final void scrollUp()
  {
    synchronized (items)
    {
      if (style == 23) {
        return;
      }
      if ((style == 21) || (style == 20) || (style == 22))
      {
        // Mirrors scrollDown for text styles: lines move down while topIndex is above zero, and
        // drawUp 0 returns to laying out from topIndex.
        if ((topIndex >= 0) && (height - rowHeight * (items.size() + 1) <= 0))
        {
          if (topIndex > 0)
          {
            bottomIndex -= 1;topIndex -= 1;
          }
          drawUp = 0;
        }
        return;
      }
      // Menu styles move the selection up one row while it is inside the window, stepping over a
      // null-text separator with a second move.
      if ((selected > 0) && (selected > topIndex))
      {
        scrollTo(selected - 1);
        if (getText(selected) == null) {
          scrollTo(selected - 1);
        }
        if ((selected >= 0) && (selected < topIndex)) {
          topIndex -= 1;
        }
      }
      else if ((selected > 0) && (selected == topIndex))
      {
        // Both ends of the window move up; paint, seeing selected at topIndex, then lays rows out
        // downward and recomputes bottomIndex.
        scrollTo(selected - 1);bottomIndex -= 1;
        if (getText(selected) == null) {
          scrollTo(selected - 1);bottomIndex -= 1;
        }
      }
      else
      {
        // At the first row the selection wraps to the last item, which also becomes the window's
        // lower end; paint then decides whether to draw upward from it.
        scrollTo(items.size() - 1);bottomIndex = (items.size() - 1);
      }
    }
  }
  
  public final void addText(String text)
  {
    synchronized (items)
    {
      int wordsCount = 0;
      int offs = 0;
      
      String word = "";
      String line = "";
      if (text.length() > 0) {
        // Counts words as spaces plus one. For "a b c", indexOf returns 1, then 3, then -1, and
        // the increment of -1 to 0 ends the loop after 3 counts. Empty text gives no words and so
        // no lines.
        do
        {
          wordsCount++;
          offs = text.indexOf(" ", offs);
          offs++;
        } while (offs > 0);
      }
      int pos = 0;
      for (int i = 0; i < wordsCount; i++)
      {
        if (i < wordsCount - 1)
        {
          word = text.substring(pos, text.indexOf(" ", pos));
          pos = text.indexOf(" ", pos);
          pos++;
        }
        else
        {
          word = text.substring(pos, text.length());
        }
        // Wrapping is greedy: a word joins the current line while the line stays within width - 4
        // pixels in the shared measuring font. Otherwise the line is stored and the word starts a
        // new one, even if that word alone is wider.
        if ((line.length() > 0) && 
          (MainCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= width - 4)) {
          line += " " + word;
        } else if ((line.length() == 0) && 
          (MainCanvas.measureGraphics.getFont().stringWidth(word) <= width - 4)) {
          line += word;
        } else {
          if (line.length() > 0) {
            items.addElement(line);
          }
          line = word;
        }
        // Storing the line here after the last word means the final line is never lost.
        if (i + 1 == wordsCount) {
          items.addElement(line);
        }
      }
      // Counts how many lines fit below the title. With height 195 and rowHeight 18 the budget
      // starts at 177 and drops below zero on the tenth step, so at most 10 lines show and
      // bottomIndex becomes 9. Existing lines are kept, so repeated calls append.
      topIndex = 0;
      int H = 0;int hight = height - rowHeight;
      while ((H < items.size()) && (hight > 0))
      {
        hight -= rowHeight;
        H++;
      }
      bottomIndex = (H - 1);
    }
  }
  
  public final void paint(Graphics g)
  {
    synchronized (items)
    {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      
      // Centres the box on the screen, then shifts it down by the header height.
      int x = (MainCanvas.screenWidth - width) / 2;
      int y = (MainCanvas.screenHeight - height) / 2 + MainCanvas.headerHeight;
      // decide whether the rows are laid out from the top or from the bottom
      if ((style != 21) && (style != 22) && (style != 20)) {
        if (style != 23)
        {
          // When the selection sits at the top edge, the window is anchored there.
          if (selected == topIndex)
          {
            drawUp = 0;
            paintDown(g, x, y);
          }
          else if (selected == bottomIndex)
          {
            // At the bottom edge, this sums row heights from the last item upward, starting with
            // one row for the title and using emptyRowHeight for separators. If the total exceeds
            // the box, the list is drawn upward so the selection stays at the bottom.
            int hight = 0;
            
            hight += rowHeight;
            int w = items.size() - 1;
            while ((w >= 0) && (hight <= height))
            {
              hight += (getText(w) == null ? emptyRowHeight : rowHeight);w--;
            }
            drawUp = (hight > height ? 1 : 0);
          }
        }
        else
        {
          // Style 23 always draws from the top.
          drawUp = 0;
        }
      }
      // Otherwise drawUp keeps the value set by the last scroll or paint.
      if (drawUp == 0) {
        paintDown(g, x, y);
      } else {
        paintUp(g, x, y);
      }
    }
  }
  
  private void paintDown(Graphics g, int x, int y)
  {
    int h = 0;
    int i = topIndex;
    int fontHeight = MainCanvas.fontHeight(g);
    
    g.setColor(255, 255, 255);
    g.fillRect(x, y, width, height);
    // Style 21 gets a red title band; every other style gets a light blue one.
    if (style == 21) {
      g.setColor(255, 128, 128);
    } else {
      g.setColor(170, 204, 238);
    }
    g.fillRect(x + 2, y + 2, width - 3, titleHeight - 2);
    g.setColor(0, 0, 0);
    // Anchor 17 is TOP|HCENTER, so the text is centred on x; below, 20 is TOP|LEFT and 24 is
    // TOP|RIGHT.
    g.drawString(title, x + width / 2, y + titleHeight / 2 - fontHeight / 2, 17);
    
    h += titleHeight;
    if ((style == 21) || (style == 20) || (style == 22) || (style == 23))
    {
      // Text lines are centred. The loop keeps drawing while the current top is inside the box, so
      // the last line may hang over the lower edge.
      for (; (h < height) && (i <= items.size() - 1); i++)
      {
        g.drawString((String)items.elementAt(i), x + width / 2, y + h + rowHeight / 2 - fontHeight / 2, 17);
        h += rowHeight;
      }
      if (style == 23) {
        paintDots(g, x, y);
      }
    }
    else
    {
      for (; (h < height) && (i <= items.size() - 1); i++)
      {
        // The highlight is sized to the text width and moved 12 pixels right when the row has an
        // icon, matching the text position below.
        if (i == selected)
        {
          int offset = x + indent * 2 - 3;
          if ((getIconId(i) != -1) && (MainCanvas.loadIcon(getIconId(i)) != null)) {
            offset += 12;
          }
          g.setColor(242, 245, 251);
          g.fillRect(offset + 1, y + h + 2, g.getFont().stringWidth(getText(i)) + 3, rowHeight - 3);
          
          g.setColor(51, 85, 153);
          g.drawRect(offset, y + h + 1, g.getFont().stringWidth(getText(i)) + 4, rowHeight - 2);
        }
        g.setColor(0, 0, 0);
        if (MainCanvas.loadIcon(getIconId(i)) != null)
        {
          g.drawImage(MainCanvas.loadIcon(getIconId(i)), x + indent, y + h + (rowHeight - 12) / 2, 20);
          if (isGrayed(i)) {
            g.setColor(192, 192, 192);
          }
          g.drawString(getText(i), x + indent * 2 + 12, y + h + rowHeight / 2 - fontHeight / 2, 20);
          if ((getHint(i) != null) && (getHint(i).length() > 0)) {
            g.drawString(getHint(i), x + width - 8, y + h + rowHeight / 2 - fontHeight / 2, 24);
          }
          h += rowHeight;
        }
        else
        {
          // A null-text row is a separator: a grey line that takes only emptyRowHeight.
          if (getText(i) == null)
          {
            g.setColor(160, 160, 160);
            g.drawLine(x + 4, y + h + 1, x + width - 4, y + h + 1);
            
            h += emptyRowHeight;
          }
          else
          {
            if (isGrayed(i)) {
              g.setColor(192, 192, 192);
            }
            g.drawString(getText(i), x + indent * 2, y + h + rowHeight / 2 - fontHeight / 2, 20);
            if ((getHint(i) != null) && (getHint(i).length() > 0)) {
              g.drawString(getHint(i), x + width - 8, y + h + rowHeight / 2 - fontHeight / 2, 24);
            }
            h += rowHeight;
          }
        }
      }
      // Records the last row drawn so that scrolling knows where the window ends.
      bottomIndex = (i - 1);
    }
    if (style != 23)
    {
      if (topIndex > 0) {
        // The upper arrow shows whenever rows are hidden above the window.
        MainCanvas.drawUpArrow(g, x + width - 8, y + rowHeight + 3);
      }
      // The lower arrow shows when the last row drawn overran the box or rows remain below it.
      if ((h > height || i < items.size()) && (bottomIndex <= items.size() - 1) && (bottomIndex != topIndex)) {
        MainCanvas.drawDownArrow(g, x + width - 11, y + height - 7);
      }
    }
    g.setColor(0, 0, 0);
    g.drawRect(x, y, width - 1, height - 1);
    // The frame lines are drawn last, outlining the box and separating the title band.
    g.drawRect(x, y, width, titleHeight);
  }
  
  private void paintUp(Graphics g, int x, int y)
  {
    // Rows are laid out upward from bottomIndex, stopping once the next row would start inside the
    // title band.
    int i = bottomIndex;
    int fontHeight = MainCanvas.fontHeight(g);
    
    g.setColor(255, 255, 255);
    g.fillRect(x, y, width, height);
    int hight = height - 2;
    
    g.setColor(0, 0, 0);
    if ((style == 21) || (style == 20) || (style == 22))
    {
      for (; (hight > rowHeight) && (i >= 0); i--)
      {
        // Each text line sits one row above the current lower edge, which then moves up a row.
        g.drawString((String)items.elementAt(i), x + width / 2, y + 
          hight - rowHeight + rowHeight / 2 - fontHeight / 2, 17);
        hight -= rowHeight;
      }
    }
    else if (style != 23)
    {
      for (; (hight > rowHeight) && (i >= 0); i--)
      {
        if (i == selected)
        {
          int offset = x + indent * 2 - 3;
          if ((getIconId(i) != -1) && (MainCanvas.loadIcon(getIconId(i)) != null)) {
            offset += 12;
          }
          g.setColor(242, 245, 251);
          g.fillRect(offset + 1, y + hight + 2 - rowHeight, g.getFont().stringWidth(getText(i)) + 3, rowHeight - 3);
          
          g.setColor(51, 85, 153);
          g.drawRect(offset, y + hight + 1 - rowHeight, g.getFont().stringWidth(getText(i)) + 4, rowHeight - 2);
        }
        g.setColor(0, 0, 0);
        // Unlike in the downward pass, the row height is subtracted before drawing, because rows
        // are placed from their bottom edge.
        if ((getIconId(i) != -1) && (MainCanvas.loadIcon(getIconId(i)) != null))
        {
          hight -= rowHeight;
          g.drawImage(MainCanvas.loadIcon(getIconId(i)), x + indent, y + hight + (rowHeight - 12) / 2, 20);
          if (isGrayed(i)) {
            g.setColor(192, 192, 192);
          }
          g.drawString(getText(i), x + indent * 2 + 12, y + hight + rowHeight / 2 - fontHeight / 2, 20);
          // Rows without a hint skip the shared hint drawing at the end of the loop.
          if ((getHint(i) == null) || (getHint(i).length() <= 0)) {
            continue;
          }
        }
        else
        {
          if (getText(i) == null)
          {
            g.setColor(160, 160, 160);
            hight -= emptyRowHeight;
            g.drawLine(x + 4, y + hight + 1, x + width - 4, y + hight + 1);
            
            continue;
          }
          hight -= rowHeight;
          if (isGrayed(i)) {
            g.setColor(192, 192, 192);
          }
          g.drawString(getText(i), x + indent * 2, y + hight + rowHeight / 2 - fontHeight / 2, 20);
          if ((getHint(i) == null) || (getHint(i).length() <= 0)) {
            continue;
          }
        }
        g.drawString(getHint(i), x + width - 8, y + hight + rowHeight / 2 - fontHeight / 2, 24);
      }
    }
    // The first row drawn becomes topIndex, so the window's upper end follows from the space
    // available.
    topIndex = (i + 1);
    if (style == 21) {
      g.setColor(255, 128, 128);
    } else {
      g.setColor(170, 204, 238);
    }
    // The title band is painted after the rows, so it covers any row drawn partly into it.
    g.fillRect(x + 2, y + 2, width - 3, rowHeight - 2);
    g.setColor(0, 0, 0);
    g.drawString(title, x + width / 2, y + rowHeight / 2 - fontHeight / 2, 17);
    if (style != 23)
    {
      if (topIndex > 0) {
        MainCanvas.drawUpArrow(g, x + width - 8, y + rowHeight + 3);
      }
      if (bottomIndex < items.size() - 1) {
        MainCanvas.drawDownArrow(g, x + width - 11, y + height - 7);
      }
    }
    g.setColor(0, 0, 0);
    g.drawRect(x, y, width - 1, height - 1);
    g.drawRect(x, y, width, rowHeight);
  }
  
  private void paintDots(Graphics g, int x, int y)
  {
    // Fits 16-pixel dots leaving 10 pixels spare and centres them; width 154 gives 9 dots,
    // starting 5 pixels in and 20 pixels above the bottom edge.
    int count = (width - 10) / 16;
    x += (width - count * 16) / 2;
    y += height - 20;
    for (int i = 0; i < count; i++) {
      // Going forward, dots before dotIndex use icon 7 and the rest use icon 8. After the
      // direction flips, icon 7 fills from dotIndex on, so the run of icon 7 dots grows from the
      // left and then shrinks from the left.
      g.drawImage(MainCanvas.loadIcon((dotForward) && (i < dotIndex) || ((!dotForward) && (i >= dotIndex)) ? 7 : 8), x + 16 * i, y, 20);
    }
    // Each paint advances one step; passing the dot count flips the direction and restarts at 1.
    dotIndex += 1;
    if (dotIndex > count)
    {
      dotForward = (!dotForward);
      dotIndex = 1;
    }
  }
  
  public final synchronized void start()
  {
    t = new Thread(this);
    t.start();
  }
  
  public final synchronized void stop()
  {
    // Clearing the reference ends run after its current sleep; no interrupt is sent.
    t = null;
  }
  
  public final void run()
  {
    Thread mythread = Thread.currentThread();
    try
    {
      // Repaints once a second, which drives the style 23 dots; any exception, including an
      // interruption, ends the loop.
      while (mythread == t)
      {
        owner.repaint();
        Thread.sleep(1000L);
      }
    }
    catch (Exception e) {}
  }
}
