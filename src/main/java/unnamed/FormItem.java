package unnamed;

/**
 * One form row: 0 text field, 1 password field, 2 label, 4 separator, 5 button, 6 check line.
 * Only the first line of a check item is a continuation: it draws the box and takes the focus.
 * The form argument is not stored.
 */
public final class FormItem
{
  public int type;
  public String text;
  public String label;
  public boolean checked;
  public boolean continuation;
  
  public FormItem(FormScreen form, boolean continuation, String text, int type, String label)
  {
    this(form, continuation, false, text, type, label);
  }
  
  public FormItem(FormScreen form, boolean continuation, boolean checked, String text, int type, String label)
  {
    this.continuation = continuation;
    this.checked = checked;
    this.text = text;
    this.type = type;
    this.label = label;
  }
}
