/*
 * Checks FormScreen's layout rules on forms built directly against the running MIDlet's canvas.
 * Private fields such as firstVisible, lastVisible, drawMode and textWidth are read by reflection
 * through Phone.get. Focus is walked with scrollDown and scrollUp until it stops moving, painted
 * pixels are scanned for box edges, and wrapped lines are measured with the font's stringWidth.
 * Only the canvas from startPhone is shared; each test builds its own forms.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forms' rules on the started MIDlet's screen: where UP and DOWN move the focus, how info pages
 * scroll, and how text is wrapped into lines that fit.
 */
public class FormRulesTest {
    /**
     * Used only for its canvas, which the forms are built against.
     */
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    static int field(FormScreen form, String name) {
        // Unboxes a private int field; a field name that does not exist comes back as the
        // RuntimeException Phone.get throws.
        return (Integer) Phone.get(form, name);
    }

    /** The focused item as the user knows it: a field's or button's label, a check item's name. */
    static String focused(FormScreen form) {
        int n = form.selected;
        // Every step of a walk goes through here, so each move also checks that scrolling kept the
        // focus in view.
        assertTrue("focus " + n + " in view", field(form, "firstVisible") <= n && n <= field(form, "lastVisible"));
        // Item type 6 is named by its text rather than its label, for example "TC" on the
        // registration form.
        return form.getItemType(n) == 6 ? form.getText(n) : form.getLabel(n);
    }

    static String walk(FormScreen form, boolean down) {
        StringBuffer b = new StringBuffer(focused(form));
        // Stops when a scroll leaves selected unchanged, at the first or last focusable item. Only
        // changed positions are appended, so the result lists items in focus order.
        for (int last = -1; form.selected != last; ) {
            last = form.selected;
            if (down) {
                form.scrollDown();
            } else {
                form.scrollUp();
            }
            if (form.selected != last) {
                b.append(", ").append(focused(form));
            }
        }
        return b.toString();
    }

    @Test
    public void upAndDownFocusFieldsButtonsAndTheFirstLineOfEachCheckItem() {
        FormScreen form = new FormScreen(phone.canvas, "Регистрация", 30, null);
        assertEquals("Имя пользователя, Пароль, Номер мобильного, TC, Отправить, Помощь", walk(form, true));
        assertEquals("Помощь, Отправить, TC, Номер мобильного, Пароль, Имя пользователя", walk(form, false));
        // Walking back ends on index 1, not 0, so item 0 of the registration form never takes the
        // focus.
        assertEquals(1, form.selected);
    }

    /** The gaps between the tops of the fields' and buttons' boxes, read off the painted screen. */
    static String boxGaps(FormScreen form) {
        int height = MainCanvas.screenHeight;
        Image screen = Image.createImage(MainCanvas.screenWidth, height);
        form.paint(screen.getGraphics());
        int[] fieldEdge = new int[height];
        int[] buttonTop = new int[height];
        // One pixel column at the fields' right edge; a field's top is where it turns from white
        // to non-white going down.
        screen.getRGB(fieldEdge, 0, 1, FormScreen.margin + field(form, "fieldWidth"), 0, 1, height);
        // A column three pixels in from the margin, where a button's top is marked by that exact
        // colour.
        screen.getRGB(buttonTop, 0, 1, FormScreen.margin + 3, 0, 1, height);
        StringBuffer gaps = new StringBuffer();
        // Starts three pixels below the header so header pixels are not counted, and stops before
        // the last row.
        for (int y = FormScreen.headerHeight + 3, last = -1; y < height - 1; y++) {
            if ((fieldEdge[y] & 0xffffff) != 0xffffff && (fieldEdge[y - 1] & 0xffffff) == 0xffffff
                    || (buttonTop[y] & 0xffffff) == 0x9495a2) {
                // The first edge only sets last; each later edge appends its distance. Edges at
                // 40, 70 and 100 give "30 30 ".
                gaps.append(last < 0 ? "" : (y - last) + " ");
                last = y;
            }
        }
        return gaps.toString();
    }

    @Test
    public void aFormDrawnFromTheBottomGivesEachItemItsOwnHeight() {
        FormScreen form = new FormScreen(phone.canvas, "Контакт", 9, null);
        walk(form, true);
        // Walking to the bottom must switch the form to drawMode 1.
        assertEquals(1, field(form, "drawMode"));
        int row = FormScreen.labelHeight + 1 + FormScreen.fieldHeight + 2 + FormScreen.separatorHeight;
        int toButton = FormScreen.fieldHeight + 2 + FormScreen.separatorHeight;
        String gaps = boxGaps(form);
        // The last three gaps must be two full rows of label, field and separator, then one
        // field-to-button step, so no item drawn from the bottom is squeezed.
        assertTrue(gaps, gaps.endsWith(row + " " + row + " " + toButton + " "));
    }

    @Test
    public void infoPagesScrollTheirTextAndKeepTheFocus() {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= 20; i++) {
            text.append("Строка ").append(i).append('\n');
        }
        // Screen mode 12 with text builds an info page of 20 lines, indexed 0 to 19.
        FormScreen page = new FormScreen(phone.canvas, "Помощь", 12, text.toString());
        // The index of the last line shown at the top, which also gives the window size.
        int shown = field(page, "lastVisible");
        StringBuffer tops = new StringBuffer();
        // 25 presses exceed the 20 lines. The page must stop at the end, with lastVisible 19 and
        // the same window size.
        for (int i = 0; i < 25; i++) {
            page.scrollTextDown();
            tops.append(field(page, "firstVisible")).append(' ');
        }
        assertEquals(19, field(page, "lastVisible"));
        assertEquals(19 - shown, field(page, "firstVisible"));
        // Each of the first three presses moves the window by exactly one line.
        assertTrue(tops.toString(), tops.toString().startsWith("1 2 3 "));
        for (int i = 0; i < 25; i++) {
            page.scrollTextUp();
        }
        assertEquals(0, field(page, "firstVisible"));
        assertEquals(shown, field(page, "lastVisible"));
        // Scrolling the text must not move the focus from item 0.
        assertEquals(0, page.selected);
    }

    @Test
    public void textIsWrappedIntoTheFewestLinesThatFit() {
        String words = "Пароль и имя пользователя будут отправлены в смс на твой мобильный телефон.";
        String tc = "Я согласен с условиями (смотреть на www.chat.example)";
        // The two copies are parted by a blank line, which the page turns into an item of type 4.
        FormScreen info = new FormScreen(phone.canvas, "Помощь", 12, words + "\n\n" + words);
        FormScreen form = new FormScreen(phone.canvas, "Регистрация", 30, null);
        int width = field(info, "textWidth");
        Font font = MainCanvas.measureGraphics.getFont();

        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < info.getItemCount(); i++) {
            // Gives "line/line/|line/line/" for two wrapped copies; "|" marks the separator item.
            lines.append(info.getItemType(i) == 4 ? "|" : info.getLabel(i) + "/");
        }
        String[] halves = lines.toString().split("\\|");
        assertEquals("a blank line is a separator", 2, halves.length);
        assertEquals(halves[0], halves[1]);
        String[] wrapped = halves[0].split("/");
        assertTrue(wrapped.length > 1);
        // Joining with single spaces must give the sentence back, so lines break only at spaces
        // and drop no word.
        assertEquals(words, String.join(" ", wrapped));
        checkFit(wrapped, width, font);

        StringBuffer check = new StringBuffer();
        for (int i = 0; i < form.getItemCount(); i++) {
            if (form.getItemType(i) == 6) {
                assertTrue(form.isChecked(i));
                assertEquals("TC", form.getText(i));
                // A line gets "*" when the private isFirstLine says it is a check item's first
                // line.
                check.append(form.getLabel(i)).append((Boolean) Phone.call(form, "isFirstLine", i) ? "*/" : "/");
            }
        }
        String[] tcLines = check.toString().split("/");
        assertTrue("only the first line takes the focus", tcLines[0].endsWith("*") && check.indexOf("*") == check.lastIndexOf("*"));
        // Strips the "*" marker before comparing with the original text.
        tcLines[0] = tcLines[0].substring(0, tcLines[0].length() - 1);
        assertEquals(tc, String.join(" ", tcLines));
        // Check item lines are measured against the text width less 23.
        checkFit(tcLines, width - 23, font);
    }

    /** Every line fits, and none could take the next line's first word. */
    static void checkFit(String[] lines, int width, Font font) {
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            if (i + 1 < lines.length) {
                // Greedy-fit check: the line plus a space and the next line's first word must
                // overflow. With width 120, a 100-pixel line fails if that space and word take 20
                // or less.
                assertTrue(lines[i], font.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) > width);
            }
        }
    }
}
