package unnamed;

/**
 * One form row: 0 text field, 1 password field, 2 label, 4 separator, 5 button, 6 check line.
 * Only the first line of a check item draws the box and takes the focus. The form argument is not
 * stored.
 */
public final class FormItem
{
  public int type;
  public String text;
  public String label;
  public boolean checked;
  public boolean firstLine;
  
  public FormItem(FormScreen form, boolean firstLine, String text, int type, String label)
  {
    this(form, firstLine, false, text, type, label);
  }
  
  public FormItem(FormScreen form, boolean firstLine, boolean checked, String text, int type, String label)
  {
    this.firstLine = firstLine;
    this.checked = checked;
    this.text = text;
    this.type = type;
    this.label = label;
  }
}
