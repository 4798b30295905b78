package unnamed;

import gateway.Gateway;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the real MIDlet in MicroEmulator headless, driven as a user drives it, by keys,
 * its own commands and the text boxes it opens, against the stand-in gateway. One MIDlet a JVM:
 * the client keeps its state in static fields, so each test class runs in a JVM of its own.
 */
public final class Phone {
    public static Gateway gateway;
    public final MainCanvas canvas;

    private Phone(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the stand-in gateway and the MIDlet; the first screen is painted. */
    public static Phone start() throws Exception {
        gateway = new Gateway().start(0, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.httpPort()));
        Headless.main(new String[] {"--appclassloader", "system", "com.projectgoth.Roshan.Main"});
        Phone phone = null;
        for (int i = 0; i < 100 && phone == null; i++) {
            Thread.sleep(50);
            Displayable d = MIDletBridge.getCurrentMIDlet() == null ? null
                    : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (d instanceof MainCanvas) {
                phone = new Phone((MainCanvas) d);
            }
        }
        phone.paint();
        return phone;
    }

    /** Connects by the manual screen to the stand-in's socket, then logs in or registers. */
    public Phone connect() throws Exception {
        press("Вручную");
        fill("Сервер", "127.0.0.1");
        fill("Порт", String.valueOf(gateway.socketPort()));
        press("Соединение");
        waitScreen(43);
        return this;
    }

    /** Registers an account from the welcome screen, activates it with the SMS code and logs in. */
    public Phone register(String name, String password, String mobile) throws Exception {
        press("Регистрация");
        fill("Имя пользователя", name);
        fill("Пароль", password);
        fill("Номер мобильного", mobile);
        press("Отправить");
        waitMenu(20);
        command("nextCommand");
        waitScreen(15);
        return this;
    }

    /** A new account, activated and logged in over the socket; ends on the contact list. */
    public static Phone loggedIn(String name, String password, String mobile) throws Exception {
        return start().connect().register(name, password, mobile).login(name, password).activate(mobile);
    }

    /** After a first login: enters the code sent to the mobile and ends on the contact list. */
    public Phone activate(String mobile) throws Exception {
        waitScreen(41);
        press("Введите код");
        String sms = sms(mobile);
        type(sms.substring(sms.lastIndexOf(' ') + 1));
        waitMenu(20);
        command("nextCommand");
        waitScreen(10);
        return this;
    }

    /** Logs in from the login form; ends on the contact list (or the activation form 41). */
    public Phone login(String name, String password) throws Exception {
        fill("Имя пользователя", name);
        fill("Пароль", password);
        press("Вход");
        return this;
    }

    /** The last SMS that the stand-in sent to a number. */
    public static String sms(String mobile) {
        String last = null;
        for (String line : gateway.outbox()) {
            if (line.startsWith("SMS " + mobile + ":")) {
                last = line;
            }
        }
        return last;
    }

    public void key(int gameAction) {
        ui(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
        paint();
    }

    /** Runs an action on the device's event thread, as its keys and commands run, and waits. */
    public void ui(Runnable action) {
        final Throwable[] failure = new Throwable[1];
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (done) {
                ran[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            for (int i = 0; i < 100 && !ran[0]; i++) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    public void up() { key(Canvas.UP); }
    public void down() { key(Canvas.DOWN); }
    public void left() { key(Canvas.LEFT); }
    public void right() { key(Canvas.RIGHT); }
    public void fire() { key(Canvas.FIRE); }

    /** Runs one of the canvas's commands, by its field name (nextCommand, backCommand, ...). */
    public void command(String name) {
        Command c = (Command) get(canvas, name);
        ui(() -> canvas.commandAction(c, canvas));
        paint();
    }

    /** Moves the focus of the current form to the item with that label. */
    public void focus(String label) {
        FormScreen form = MainCanvas.screenId == 8 ? canvas.infoForm : canvas.currentForm;
        int target = -1;
        for (int i = 0; i < form.getItemCount() && target == -1; i++) {
            if (label.equals(form.getLabel(i)) && form.getItemType(i) != 2) {
                target = i;
            }
        }
        if (target == -1) {
            throw new AssertionError("no item " + label + " on screen " + MainCanvas.screenId);
        }
        for (int i = 0; i < 60 && form.selected != target; i++) {
            if (form.selected < target) {
                down();
            } else {
                up();
            }
        }
        if (form.selected != target) {
            throw new AssertionError("focus cannot reach " + label);
        }
    }

    /** Presses the button with that label on the current form. */
    public void press(String label) {
        focus(label);
        fire();
    }

    /** Types text into a form field: Change opens the text box, Next stores what was typed. */
    public void fill(String label, String text) throws InterruptedException {
        focus(label);
        Object before = get(canvas, "inputBox");
        fire();
        if (get(canvas, "inputBox") == before) {
            throw new AssertionError("no text box for " + label + " on screen " + MainCanvas.screenId);
        }
        type(text);
    }

    /** Types into the open text box and confirms with Next. */
    public void type(String text) throws InterruptedException {
        TextBox box = (TextBox) get(canvas, "inputBox");
        waitFor("text box", () -> current() == box);
        box.setString(text);
        ui(() -> canvas.commandAction((Command) get(canvas, "nextCommand"), box));
        waitFor("canvas", () -> current() != box);
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Opens the menu of the list or chat. */
    public void menu() {
        command("menuCommand");
    }

    /** Moves the open menu's selection to the entry with that text and selects it. */
    public void pick(String text) {
        ScrollableList list = menuList();
        for (int i = 0; i < 60 && !text.equals(list.getText(list.selected)); i++) {
            down();
        }
        if (!text.equals(list.getText(list.selected))) {
            throw new AssertionError("no entry " + text + " in " + entries(list));
        }
        fire();
    }

    public ScrollableList menuList() {
        return (ScrollableList) call(canvas, "currentMenuList");
    }

    /** The entries of a list, for assertions; a notice's text lines are plain strings. */
    public static Vector entries(ScrollableList list) {
        Vector v = new Vector();
        Vector items = (Vector) get(list, "items");
        for (int i = 0; i < items.size(); i++) {
            v.addElement(items.elementAt(i) instanceof String ? items.elementAt(i) : list.getText(i));
        }
        return v;
    }

    /** The lines of the open notice, error or dialog. */
    public String shown() {
        return String.join(" ", entries(menuList()));
    }

    /** Back (or Next on a notice, Close on a help page) until the contact list shows. */
    public void home() throws Exception {
        for (int i = 0; i < 8 && !(MainCanvas.screenId == 10 && canvas.menuState == 0); i++) {
            command(canvas.menuState == 20 ? "nextCommand" : canvas.menuState == 0 && canvas.infoForm != null
                    && canvas.infoForm.mode == MainCanvas.screenId ? "closeCommand" : "backCommand");
        }
        waitScreen(10);
    }

    /** The whole text of a form: labels and field contents, one line each. */
    public static String text(FormScreen form) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < form.getItemCount(); i++) {
            b.append(form.getLabel(i)).append(form.getText(i) == null ? "" : "=" + form.getText(i)).append('\n');
        }
        return b.toString();
    }

    public void waitScreen(int screen) throws InterruptedException {
        waitFor("screen " + screen, () -> MainCanvas.screenId == screen && canvas.menuState == 0);
    }

    public void waitMenu(int state) throws InterruptedException {
        waitFor("menu " + state, () -> canvas.menuState == state);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ten seconds for the check, painting as the device would. */
    public void waitFor(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            paint();
            try {
                if (check.ok()) {
                    paint();  // a form for a screen set since the last paint is built now
                    return;
                }
            } catch (Exception e) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for " + what + "; screen " + MainCanvas.screenId + ", menu "
                + canvas.menuState + (canvas.menuState > 0 ? " " + entries(menuList()) : ""));
    }

    /** Paints the screen as the device does; saves it under target/shots when a name is given. */
    public Image paint() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ui(() -> call(canvas, "paint", image.getGraphics()));
        return image;
    }

    public void shot(String name) throws Exception {
        Image image = paint();
        new File("target/shots").mkdirs();
        ImageIO.write((BufferedImage) image.getClass().getMethod("getImage").invoke(image), "png",
                new File("target/shots/" + name + ".png"));
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
