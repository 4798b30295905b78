/*
 * Holds one row of a ScrollableList: an icon id, text, a kind byte where 2 marks the row as
 * grayed, hint text and an integer code.
 */
package unnamed;

public final class ListItem
{
  public int id;
  public String text;
  public byte kind;
  public String hint;
  public int code;
  
  public ListItem(ScrollableList list, int id, String text, byte kind, String hint, int code)
  {
    this.id = id;
    this.text = text;
    this.kind = kind;
    this.hint = hint;
    this.code = code;
  }
}
