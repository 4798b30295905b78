/*
 * Runs the whole user interface of a MIDP chat client from one Canvas. paint draws either a form
 * picked by the static screenId or the contact list and chat view, then draws an overlay list
 * picked by menuState on top, and rebuilds the soft keys on every pass. Key presses and soft keys
 * arrive in keyPressed and commandAction. These move between screens by changing screenId,
 * menuState and inputPurpose, open TextBox editors, and hand network work to the ConnectionThread
 * after showing a progress list. inputPurpose records why a text box or dialog was opened, so the
 * next Next, Send or Back knows what to do with it. Small settings and a recent-room list are kept
 * in RMS record stores through the static load and save helpers. A second thread toggles blinkOn
 * while startAnimation calls are outstanding.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only for the header blink loop in run. Implements CommandListener so that
 * the canvas and every TextBox it opens send their soft-key presses to the same commandAction,
 * which tells them apart by comparing display.getCurrent() with inputBox.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {
        /**
         * Canvas width in pixels, read once in the constructor. Every layout sum in this class
         * uses this static and screenHeight instead of asking the canvas again: centring overlays,
         * the panel inset and the partial repaints.
         */
        public static int screenWidth;

        public static int screenHeight;

        /**
         * Height of the top strip, fontHeight + 4; a small font whose fontHeight is 12 gives 16.
         * run repaints only this strip on each blink, and chat and list scrolling repaint only
         * what lies below it.
         */
        public static int headerHeight;

        /**
         * Pixels below the header, screenHeight - headerHeight. On a 208-pixel screen with a
         * 16-pixel header this is 192. Overlay lists are centred vertically inside this area, and
         * the white panel is inset within it.
         */
        public static int bodyHeight;

        /**
         * Queue of incoming contact requests. paint builds the request form (screen 8) from
         * element 0 whenever the list or chat view is showing. Accepting, declining and Done all
         * send firstElement(), so the head of the vector is always the request being answered.
         * paint reads it under the vector's own lock.
         */
        public Vector pendingRequests = new Vector();

        /**
         * Kept for exit(), which the Exit command calls on the login screen and on the first-run
         * screen.
         */
        private Main midlet;

        /**
         * Owner of the chat sessions. Its current index is -1 while the contact list is showing
         * instead of a chat. paint, the Menu and Back handlers and keyPressed all test that value.
         */
        public ChatManager chatManager = null;

        /**
         * Passed to chatManager and to the connection thread in the constructor. The invite list
         * and the expand and collapse actions lock on this object while they read or change
         * entries.
         */
        private ContactList contactList = null;

        /**
         * Form drawn for most screens. paint replaces it with an empty form whenever its mode
         * differs from screenId. A flow that must prefill a form therefore builds it first with
         * the target mode, and only then changes screenId. Setting this field to null forces paint
         * to build a fresh form.
         */
        public FormScreen currentForm = null;

        /**
         * Form for the request screen 8, the about screen 1 and the other read-only screens (12,
         * 18, 26, 28, 35 to 37 and 39). It is kept apart from currentForm so the form underneath
         * stays intact; Close on screen 18 returns to currentForm.mode for that reason.
         */
        public FormScreen infoForm = null;

        /**
         * Group list item captured when a rename or delete of a group begins. Next reads its
         * groupId after the text box or the confirm dialog has been answered.
         */
        public Contact selectedGroup;

        /**
         * Contact captured by Chat, Info, Delete, Move and SMS. Later steps read it instead of the
         * live list selection: the chat choice list, the info update, the delete and move
         * requests, and the SMS number prefill.
         */
        public Contact selectedContact;

        /**
         * Room descriptions held as Packets. showRoomList shows field 1 as the name and fields 4
         * and 3 as "(4/3)". "Открыть комнаты" empties it before it asks for a fresh listing.
         */
        public Vector rooms = new Vector();

        /**
         * Number of startAnimation calls not yet matched by stopAnimation. animating is cleared
         * only when this count reaches zero or below, so one caller stopping does not end
         * animation that another caller still needs.
         */
        public int animationCount = 0;

        /**
         * Read by run on every pass of its loop. While true, run blinks the header; while false,
         * run waits on the canvas monitor.
         */
        public boolean animating = false;

        /**
         * Chosen IM service: 85, 86 or 87, matching the names in serviceName. It picks the
         * settings form title, the imSettings fields and the value sent on login. connect and
         * reconnect also use it as a cursor that moves upward through 85, 86 and 87.
         */
        public int serviceId = 1;

        /**
         * Own number, written into the "С номера" field when the call form is prefilled.
         */
        public static String phoneNumber;

        /**
         * Whether the account is activated. connect stops at activation screen 41 while this is
         * false. The call and SMS entries show a confirm that leads to screen 41 instead of
         * opening their forms.
         */
        public static boolean activated;

        /**
         * Per-service switch; the next two fields work the same way for the other two services. A
         * service's chat entry appears in the chat choice list only when its switch is true and
         * the contact has an id there with a status other than 99.
         */
        public static boolean msnEnabled = false;

        public static boolean yahooEnabled = false;

        public static boolean aimEnabled = false;

        /**
         * Whether this service is signed in; the next two fields do the same for the other
         * services. connect opens the settings form only for services that are off, loadSetting
         * seeds an empty service store from these flags, and showServiceMenu enables "Удалить IM"
         * only when the chosen service is on.
         */
        public static boolean msnOn = false;

        public static boolean yahooOn = false;

        public static boolean aimOn = false;

        /**
         * Passed with every service login request. A form submission updates it, along with stored
         * setting 6, from its "Показывать отключённых" checkbox.
         */
        public static boolean showOffline = false;

        /**
         * Server notice waiting to be shown at stage 2 of connect. Confirming that notice (purpose
         * 14) sets this back to null before connect(3) runs, so the notice appears only once.
         */
        public static String pendingNotice = null;

        /**
         * Informational text that paint shows as a notice titled "Инфа" as soon as no text box is
         * current. paint clears the field straight afterwards, so each text is shown only once.
         */
        public static String pendingInfo = null;

        public static String paymentNote = null;

        public static String currency = null;

        /**
         * Page of the room listing. It is 1 after showRoomList or "Открыть комнаты", and moves up
         * or down by one just before each paged search with list codes 4 and 5.
         */
        public int roomPage = 1;

        /**
         * Room name of the last search from screen 34, sent again with every page request. null
         * means an unfiltered listing; code 1, code 3 and "Открыть комнаты" set it to null.
         */
        private String searchQuery;

        /**
         * Stage of login and IM setup. connect uses 0 while it walks service forms and 1 before it
         * calls reconnect. reconnect sets 4 when every service is done. The IM menus use 2 while
         * browsing and 3 while deleting. Back on the error list and Back on screen 22 choose their
         * path by this value.
         */
        public int connectState = 0;

        /**
         * Runs run(); it is the last thing the constructor starts.
         */
        private Thread animationThread;

        /**
         * Icons keyed by an Integer index from 0 to 40. Index 40 is loaded whole from /k.png at
         * start-up. loadIcon cuts the other icons from /j.png on first use and keeps them here.
         */
        public static Hashtable imageCache = new Hashtable();

        /**
         * Flipped by run every 750 ms while animating is true.
         */
        public boolean blinkOn = false;

        /**
         * Open overlay list; 0 means none. currentMenuList turns this value into a list, and paint
         * draws that list and picks soft keys from it. While the value is above 0, Up, Down,
         * Select and Next act on the list first. Lists store the value to return to as their
         * returnState.
         */
        public int menuState = 0;

        /**
         * Why the current text box or dialog was opened. Next, Send and Back read it to decide
         * what to do, so it must be set before showTextBox or before the dialog appears. For
         * example, 1 is the SMS text step, 2 the SMS number step and 21 the delete-contact
         * confirm.
         */
        public static int inputPurpose = 0;

        /**
         * Last TextBox opened. Each showTextBox call makes a new one. commandAction compares
         * display.getCurrent() with this field to tell a press in a text box from a press on the
         * canvas.
         */
        private TextBox inputBox;

        /**
         * Display of this MIDlet, used to switch between the canvas and the text boxes.
         */
        public Display display;

        /**
         * Inset in pixels between the screen edge or the header and the white panel of the list
         * and chat view. The frame lines are drawn along this inset.
         */
        public static int padding = 2;

        /**
         * Value carried from one step to the next; it is not always a number. The add-by-phone
         * flow keeps the typed number here. Submitting form 4 parks the id from its user field
         * here for Done. The SMS flow keeps the message text here between the text step and the
         * number step.
         */
        public static String targetNumber = "";

        /**
         * Second number for the call that is sent when the dialog with purpose 29 is confirmed.
         */
        public static String callToNumber = "";

        /**
         * Flag with several uses. When a contact request is accepted it holds the "Добавить в
         * список" choice, and submitting form 4 stores the share-phone checkbox in it. The call
         * and SMS entries set it true before activation, so leaving screen 41 returns to the list;
         * connect sets it false, so leaving resumes connect.
         */
        private static boolean addToListFlag = false;

        /**
         * Holds the "Передать номер мобильного" choice while a contact request is being accepted;
         * it is sent with the confirmation.
         */
        private static boolean sharePhoneFlag = false;

        /**
         * Screen being shown. 10 and 6 paint the header and either the contact list or the current
         * chat; every other value paints a form chosen in paint. A change takes effect on the next
         * repaint, since paint is what builds the matching form.
         */
        public static int screenId;

        public static String balanceText = "";

        /**
         * IM credentials Packet. Fields 15 and 16, 18 and 19, and 21 and 22 hold name and password
         * for services 85, 86 and 87; 17, 20 and 23 are written as 0 on save. While this is null,
         * "Добавить/Изменить IM" requests the info with 905 first. Saving or deleting an IM
         * creates it with code 906 when needed.
         */
        public Packet imSettings = null;

        /**
         * Set when the login form's "Тип соединения" item is chosen. From then on a newly built
         * screen 42 form gets the title "Тип соединения", and paint gives that title Back instead
         * of Exit.
         */
        public static boolean connectionTypeSet = false;

        private Command closeCommand;

        private Command menuCommand;

        private Command writeCommand;

        private Command backCommand;

        private Command selectCommand;

        private Command nextCommand;

        private Command sendCommand;

        private Command changeCommand;

        private Command doneCommand;

        private Command exitCommand;

        /**
         * Command that FIRE runs outside the contact-list shortcut. paint sets it together with
         * the soft keys, and the text boxes set it to Next or Send.
         */
        private Command defaultCommand;

        private Command unblockCommand;

        /**
         * Command labelled with a single space. commandAction returns at once when it arrives.
         * paint adds it beside Close or Back on screens that have only one real command.
         */
        private Command blankCommand;

        /**
         * Menu for contact items (menuState 1). Its entries are matched by their text when
         * selected.
         */
        private ScrollableList contactMenu;

        /**
         * Menu for group items (menuState 2).
         */
        private ScrollableList groupMenu;

        /**
         * Settings list (menuState 3): save password, sound, ignore list, connection type and
         * about.
         */
        private ScrollableList settingsMenu;

        /**
         * Group choice list (menuState 8), rebuilt by showGroupPicker. Each entry's code is a
         * groupId. Done reads the selected code; the one-group shortcut reads code 0.
         */
        private ScrollableList groupPicker;

        /**
         * Menu for list items of type 3 (menuState 10).
         */
        private ScrollableList mainMenu;

        /**
         * Yes/no dialog (menuState 22). Next acts on inputPurpose; Back restores its returnState.
         */
        public ScrollableList confirmMenu;

        /**
         * List for every menuState that has no field of its own. Examples are rooms (7), status
         * (9), chat choice (25), account (26), IM services (27), the service menu (24), and the
         * chat menu with its sub-lists (29 to 35).
         */
        public ScrollableList currentMenu;

        /**
         * Progress list (menuState 23) set up by showConnectScreen. Back stops it and cancels the
         * request in progress.
         */
        public ScrollableList progressMenu = null;

        /**
         * Error list (menuState 21). Form validation fills it with messages. Back restores its
         * returnState; -1 means back to login.
         */
        public ScrollableList errorMenu = null;

        /**
         * Notice list (menuState 20). Next with purpose 43 restores its returnState.
         */
        public ScrollableList noticeMenu = null;

        /**
         * Label of the amount field. Validation compares form labels with it to find the amount.
         */
        public static String amountLabel = "Сумма (AUD$)";

        /**
         * Network worker started by the constructor. Every request in this class goes through it,
         * normally right after a progress list is shown.
         */
        private ConnectionThread connection;

        /**
         * Graphics of a 1 x 1 off-screen image. It is used to measure text before the canvas has
         * painted anything.
         */
        public static Graphics measureGraphics;

        /**
         * Height of the small proportional font, as computed by fontHeight.
         */
        public int fontHeight = 0;

        static {
                // Built in the static initializer, so the static measuring helpers work before any
                // canvas instance exists.
                measureGraphics = Image.createImage(1, 1).getGraphics();
        }

        /**
         * Sizes the layout, creates the shared models and the connection thread, builds the fixed
         * menus and commands, and picks the first screen. That screen is login when saved
         * credentials load, and screen 42 otherwise. Both background threads start here.
         */
        public MainCanvas(Main midlet) {
                this.midlet = midlet;
                // Read once; later changes to the canvas size are not picked up.
                MainCanvas.screenWidth = this.getWidth();
                MainCanvas.screenHeight = this.getHeight();
                // The small proportional font sets every size derived below.
                MainCanvas.measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.fontHeight = MainCanvas.fontHeight(MainCanvas.measureGraphics);
                // For example, fontHeight 12 gives a 16-pixel header and, on a 208-pixel screen, a
                // 192-pixel body.
                MainCanvas.headerHeight = this.fontHeight + 4;
                MainCanvas.bodyHeight = MainCanvas.screenHeight
                                - MainCanvas.headerHeight;
                // The contact list is made first because chatManager and the connection thread
                // both take it as an argument.
                this.contactList = new ContactList(this);
                this.chatManager = new ChatManager(this,
                                this.contactList);
                // In MIDP, Command type 4 is OK and type 2 is BACK; the device decides where each
                // one goes. Send, Menu, Select, Change, Next, Done, Unblock and the blank command
                // are OK-type. Write, Close, Back and Exit are BACK-type. All have priority 1.
                this.sendCommand = new Command("Послать", 4, 1);
                this.menuCommand = new Command("Меню", 4, 1);
                this.selectCommand = new Command("Выбрать", 4, 1);
                this.changeCommand = new Command("Изменить", 4, 1);
                this.nextCommand = new Command("Далее", 4, 1);
                this.doneCommand = new Command("Готово", 4, 1);
                this.unblockCommand = new Command("Разблокировать", 4, 1);
                this.blankCommand = new Command(" ", 4, 1);
                this.writeCommand = new Command("Написать", 2, 1);
                this.closeCommand = new Command("Закрыть", 2, 1);
                this.backCommand = new Command("Назад", 2, 1);
                this.exitCommand = new Command("Выход", 2, 1);
                // Every command on this canvas, and on each TextBox opened later, arrives in
                // commandAction.
                this.setCommandListener(this);
                this.display = Display.getDisplay(midlet);
                // Icon 40 is preloaded whole. A load failure is ignored, which leaves icon 40
                // absent, so loadIcon(40) then returns null.
                try {
                        MainCanvas.imageCache.put(new Integer(40),
                                        Image.createImage("/k.png"));
                } catch (Exception ex) {
                }
                // Entry 0 of contactMenu and groupMenu is rewritten each time the menu command
                // opens them. All other entries are matched by their text in selectCommand.
                this.contactMenu = new ScrollableList(this, 1, "Меню", 0);
                // Layout from top to bottom: chat; calling and SMS; adding and inviting; account
                // and services; info, delete and move; group and status; settings and exit.
                this.contactMenu.addItem(-1, "Чат", (byte) 1, null, -1);
                // Null-text entries sit between the groups of entries.
                this.contactMenu.addItem(-1, null, (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Позвонить", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Отправить SMS", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Добавить контакт", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Пригласить друга", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, null, (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Мой аккаунт", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Другие IM", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Инфо", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Удалить контакт", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Переместить в группу", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, null, (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Добавить группу", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Статус", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Настройки", (byte) 1, null, -1);
                this.contactMenu.addItem(-1, "Выход", (byte) 1, null, -1);
                // Same layout as the contact menu. Collapse or expand comes first, and rename and
                // delete group replace the contact-only entries.
                this.groupMenu = new ScrollableList(this, 2, "Меню", 0);
                this.groupMenu.addItem(-1, "Свернуть", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Позвонить", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Отправить SMS", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Добавить контакт", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Пригласить друга", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Мой аккаунт", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Другие IM", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Переимен. группу", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Удалить группу", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Добавить группу", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Статус", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Настройки", (byte) 1, null, -1);
                this.groupMenu.addItem(-1, "Выход", (byte) 1, null, -1);
                // Menu for type-3 list items. The room listing comes first, then the shared
                // entries, without the contact and group ones.
                this.mainMenu = new ScrollableList(this, 10, "Меню", 0);
                this.mainMenu.addItem(-1, "Открыть комнаты", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Позвонить", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Отправить SMS", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Добавить контакт", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Пригласить друга", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Мой аккаунт", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Другие IM", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Добавить группу", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Статус", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Настройки", (byte) 1, null, -1);
                this.mainMenu.addItem(-1, "Выход", (byte) 1, null, -1);
                (this.settingsMenu = new ScrollableList(this, 3, "Настройки",
                                0)).addItem(-1, "Сохр. пароль", (byte) 1,
                                                (MainCanvas.loadSetting(1) == 1) ? "ВКЛ" : "ВЫКЛ",
                                                -1);
                // Save password and sound show "ВКЛ" only when their stored value is exactly 1.
                // Sound toggles between 1 and 2, so a stored 2 reads "ВЫКЛ".
                this.settingsMenu.addItem(-1, "Звук", (byte) 1,
                                (MainCanvas.loadSetting(2) == 1) ? "ВКЛ" : "ВЫКЛ", -1);
                this.settingsMenu.addItem(-1, "Игнор-лист", (byte) 1, null, -1);
                // The connection entry is added with style 2 and a placeholder value. "Настройки"
                // rewrites it with the live connection type every time the settings list opens.
                this.settingsMenu.addItem(-1, "Соедининие:", (byte) 2, "HTTP", -1);
                this.settingsMenu.addItem(-1, "О программе", (byte) 1, null, -1);
                (this.connection = new ConnectionThread(this, midlet,
                                this.contactList, this.chatManager)).start();
                // The connection thread is already running at this point. The default first screen
                // is 42, the connection choice.
                int screenId = 42;
                // loadCredentials is true when saved credentials exist. The login form (mode 15)
                // then gets the saved name, and also the saved password unless the save-password
                // setting is stored as 0.
                if (ConnectionThread.loadCredentials()) {
                        (this.currentForm = new FormScreen(this, "mig33rus", 15,
                                        null)).updateCredentials(
                                        ConnectionThread.credentials[0],
                                        (MainCanvas.loadSetting(1) == 0) ? null : ConnectionThread.credentials[1]);
                        screenId = 15;
                } else {
                        this.currentForm = new FormScreen(this, "mig33rus", 42,
                                        null);
                }
                // currentForm already has the mode stored here, so the first paint keeps this
                // prefilled form instead of building an empty one.
                MainCanvas.screenId = screenId;
                // Blink thread. It waits until the first startAnimation call.
                this.animationThread = new Thread(this);
                this.animationThread.start();
        }

        /**
         * Text height used for layout: the font's baseline position, or getHeight when the
         * baseline is 4 or less. A baseline of 11 gives 11; a baseline of 3 with a height of 14
         * gives 14.
         */
        public static int fontHeight(final Graphics graphics) {
                if (graphics.getFont().getBaselinePosition() <= 4) {
                        return graphics.getFont().getHeight();
                }
                return graphics.getFont().getBaselinePosition();
        }

        public static Image loadIcon(final int index) {
                // Indexes outside 0 to 40 give null.
                if (index < 0 || index > 40) {
                        return null;
                }
                // Indexes 0 to 39 are cut from the sheet once and then cached. The sheet is read
                // in columns of five 12-pixel cells: index 13 sits at x = 13 / 5 * 12 = 24 and y =
                // 13 % 5 * 12 = 36.
                if (index != 40 && MainCanvas.imageCache.get(new Integer(index)) == null) {
                        cacheIcon(index / 5 * 12, index % 5 * 12,
                                        new Integer(index));
                }
                // Returns whatever is cached; for 40 that is null when /k.png failed to load.
                return (Image) MainCanvas.imageCache.get(new Integer(index));
        }

        /**
         * Cuts one 12 x 12 cell by drawing the whole sheet into a fresh 12 x 12 image, shifted by
         * (-offsetX, -offsetY) with anchor 20 (TOP | LEFT), so sheet pixel (offsetX, offsetY)
         * lands at (0, 0). The sheet is loaded again on each call; only the cut icon is kept.
         */
        private static void cacheIcon(final int offsetX, final int offsetY,
                        final Integer key) {
                Image sourceImage = null;
                try {
                        sourceImage = Image.createImage("/j.png");
                } catch (Exception ex) {
                }
                final Image iconImage = Image.createImage(12, 12);
                final Graphics iconGraphics = iconImage.getGraphics();
                iconGraphics.drawImage(sourceImage, -offsetX, -offsetY, 20);
                MainCanvas.imageCache.put(key, iconImage);
        }

        /**
         * Counts one more user and wakes run. notify needs the monitor it signals, so it is called
         * inside synchronized (this), the same monitor that run waits on.
         */
        public final void startAnimation() {
                synchronized (this) {
                        ++this.animationCount;
                        this.animating = true;
                        try {
                                this.notify();
                        } catch (Exception ex) {
                        }
                }
        }

        /**
         * Releases one user. run sees animating as false after its current 750 ms sleep and goes
         * back to waiting.
         */
        public final void stopAnimation() {
                synchronized (this) {
                        --this.animationCount;
                        if (this.animationCount <= 0) {
                                this.animating = false;
                        }
                }
        }

        /**
         * Display name for serviceId 85, 86 or 87; any other value gives null.
         */
        private String serviceName() {
                if (this.serviceId == 85) {
                        return "MSN";
                }
                if (this.serviceId == 86) {
                        return "Yahoo!";
                }
                if (this.serviceId == 87) {
                        return "AIM";
                }
                return null;
        }

        /**
         * Drawing entry point that also changes state. It opens queued requests and info, rebuilds
         * the form for screenId and rebuilds the soft keys, so any change to screenId or menuState
         * shows up once repaint runs.
         */
        public final void paint(final Graphics graphics) {
                // Contact requests take over only from the list (10) or a chat (6), so they never
                // replace a form in use.
                if (!this.pendingRequests.isEmpty()
                                && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6)) {
                        synchronized (this.pendingRequests) {
                                this.infoForm = new FormScreen(this,
                                                "Запрос контакта", 8,
                                                this.pendingRequests.elementAt(0).toString());
                                MainCanvas.screenId = 8;
                                // Closes any open list so that the request form gets the keys.
                                this.menuState = 0;
                        }
                } else if (MainCanvas.pendingInfo != null
                                && this.display.getCurrent() != this.inputBox) {
                        // Info waits while a text box is current, so typing is not cut off. It
                        // opens as a notice with purpose 43, whose Next restores returnState 0,
                        // and it keeps the current screenId.
                        this.showNotice(MainCanvas.pendingInfo, 43, "Инфа", 0,
                                        MainCanvas.screenId, 20);
                        MainCanvas.pendingInfo = null;
                }
                // Form screens are every screen other than the list and chat view.
                if (MainCanvas.screenId != 10 && MainCanvas.screenId != 6) {
                        // A form is kept while its mode matches screenId, which preserves typed
                        // values across repaints; otherwise an empty form for the new screen is
                        // built. A screenId with no case below leaves currentForm as it was.
                        if (this.currentForm == null
                                        || this.currentForm.mode != MainCanvas.screenId) {
                                switch (MainCanvas.screenId) {
                                case 3: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        "Добавить контакт",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                case 4: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        "Добавить контакт  mig33",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                case 5: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        "Изменить пароль",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                case 9: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        "Инфо контакта",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                case 11: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        "Создать комнату",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                case 13: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        "Тип соединения",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                case 14: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        "Забыл пароль",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                // Every rebuild of the login form reloads the saved credentials.
                                // The password is filled only when save-password reads exactly 1.
                                case 15: {
                                        this.currentForm = new FormScreen(this,
                                                        "Вход", MainCanvas.screenId,
                                                        null);
                                        ConnectionThread.loadCredentials();
                                        this.currentForm
                                                        .updateCredentials(
                                                                        ConnectionThread.credentials[0],
                                                                        (MainCanvas.loadSetting(1) == 1) ? ConnectionThread.credentials[1]
                                                                                        : null);
                                        break;
                                }
                                case 17: {
                                        this.currentForm = new FormScreen(this,
                                                        "Позвонить",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 20: {
                                        this.currentForm = new FormScreen(this,
                                                        "Мой аккаунт",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                // Title and form argument follow serviceId; any id other than 85
                                // or 86 gets the AIM title.
                                case 22: {
                                        this.currentForm = new FormScreen(this,
                                                        (this.serviceId == 85) ? "MSN Настройки"
                                                                        : ((this.serviceId == 86) ? "Yahoo! Настройки"
                                                                                        : "AIM Настройки"),
                                                        MainCanvas.screenId,
                                                        this.serviceName());
                                        break;
                                }
                                case 23: {
                                        this.currentForm = new FormScreen(this,
                                                        "Пригласить друга",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 25: {
                                        this.currentForm = new FormScreen(this,
                                                        "Пополнить балланс",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 27: {
                                        this.currentForm = new FormScreen(this,
                                                        "Карта предоплаты",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 29: {
                                        this.currentForm = new FormScreen(this,
                                                        "Кредитная карта",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 30: {
                                        this.currentForm = new FormScreen(this,
                                                        "Регистрация",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 34: {
                                        this.currentForm = new FormScreen(this,
                                                        "Поиск комнаты",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 38: {
                                        this.currentForm = new FormScreen(this,
                                                        "Перевод балланса",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 40: {
                                        this.currentForm = new FormScreen(this,
                                                        "Отправить код",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                case 41: {
                                        this.currentForm = new FormScreen(this,
                                                        "Активация аккаунта",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                // Screen 42 uses its first-run title until connectionTypeSet is
                                // true, then "Тип соединения"; the soft-key code below checks
                                // which title is showing. A screen 42 form built earlier keeps its
                                // old title, since only a mode change rebuilds it.
                                case 42: {
                                        this.currentForm = new FormScreen(
                                                        this,
                                                        MainCanvas.connectionTypeSet ? "Тип соединения"
                                                                        : "mig33rus",
                                                        MainCanvas.screenId,
                                                        null);
                                        break;
                                }
                                case 43: {
                                        this.currentForm = new FormScreen(this,
                                                        "Рады вас видеть!",
                                                        MainCanvas.screenId, null);
                                        break;
                                }
                                }
                        }
                        // Only screens 8 and 1 get a new infoForm here. For the other read-only
                        // screens, the existing infoForm is drawn as it is.
                        if (this.infoForm == null
                                        || this.infoForm.mode != MainCanvas.screenId) {
                                if (MainCanvas.screenId == 8) {
                                        // A request form built this way has a single space as its
                                        // request text.
                                        this.infoForm = new FormScreen(this,
                                                        "Запрос контакта",
                                                        MainCanvas.screenId, " ");
                                } else if (MainCanvas.screenId == 1) {
                                        this.infoForm = new FormScreen(this,
                                                        "О программе",
                                                        MainCanvas.screenId, null);
                                }
                        }
                        FormScreen form = null;
                        // Read-only screens draw infoForm; every other form screen draws
                        // currentForm.
                        switch (MainCanvas.screenId) {
                        case 1:
                        case 8:
                        case 12:
                        case 18:
                        case 26:
                        case 28:
                        case 35:
                        case 36:
                        case 37:
                        case 39: {
                                form = this.infoForm;
                                break;
                        }
                        default: {
                                form = this.currentForm;
                                break;
                        }
                        }
                        form.paint(graphics);
                } else {
                        // List and chat view: the header, a blue backdrop below it, and a white
                        // panel inset by padding. The clip is set to the panel so list or chat
                        // drawing stays inside it.
                        this.chatManager.paintHeader(graphics);
                        graphics.setColor(142, 179, 231);
                        graphics.fillRect(0, MainCanvas.headerHeight,
                                        MainCanvas.screenWidth, MainCanvas.screenHeight
                                                        - MainCanvas.headerHeight);
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.padding,
                                        MainCanvas.screenWidth - 2 * MainCanvas.padding,
                                        MainCanvas.bodyHeight
                                                        - 2 * MainCanvas.padding);
                        graphics.setClip(MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.padding,
                                        MainCanvas.screenWidth - 2 * MainCanvas.padding,
                                        MainCanvas.bodyHeight - 2 * MainCanvas.padding);
                        // -1 means no chat is open, so the contact list is drawn.
                        if (this.chatManager.current == -1) {
                                this.contactList.paint(graphics);
                        } else {
                                this.chatManager
                                                .getSession(this.chatManager.current)
                                                .paint(graphics);
                        }
                        // Frame lines along the panel edges: darker on the left and top, lighter
                        // on the right and bottom.
                        graphics.setColor(51, 85, 153);
                        graphics.drawLine(
                                        MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.bodyHeight
                                                        - MainCanvas.padding,
                                        MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.padding);
                        graphics.drawLine(MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.padding,
                                        MainCanvas.screenWidth - MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.padding);
                        graphics.setColor(136, 170, 221);
                        graphics.drawLine(
                                        MainCanvas.screenWidth - MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.padding,
                                        MainCanvas.screenWidth - MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.bodyHeight
                                                        - MainCanvas.padding);
                        graphics.drawLine(
                                        MainCanvas.screenWidth - MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.bodyHeight
                                                        - MainCanvas.padding,
                                        MainCanvas.padding,
                                        MainCanvas.headerHeight + MainCanvas.bodyHeight
                                                        - MainCanvas.padding);
                }
                // Overlay list: a grey box shifted 3 pixels right and down is drawn first as a
                // shadow, then the list is clipped to its own box, centred in the body. With a
                // 176-pixel screen and a 120-pixel list, x = (176 - 120) / 2 = 28 and the shadow
                // starts at 31.
                graphics.setColor(160, 160, 160);
                final ScrollableList currentMenu = this.currentMenuList();
                if (currentMenu != null) {
                        graphics.fillRect(
                                        (MainCanvas.screenWidth - currentMenu.width)
                                                        / 2 + 3,
                                        (MainCanvas.bodyHeight - currentMenu.height)
                                                        / 2
                                                        + MainCanvas.headerHeight
                                                        + 3,
                                        currentMenu.width, currentMenu.height);
                        graphics.setClip(
                                        (MainCanvas.screenWidth - currentMenu.width)
                                                        / 2,
                                        (MainCanvas.bodyHeight - currentMenu.height)
                                                        / 2
                                                        + MainCanvas.headerHeight,
                                        currentMenu.width, currentMenu.height);
                        currentMenu.paint(graphics);
                }
                // Every soft key is removed, and the needed ones are added back on each paint, so
                // the keys always match menuState and screenId without separate bookkeeping.
                this.removeCommand(this.selectCommand);
                this.removeCommand(this.menuCommand);
                this.removeCommand(this.writeCommand);
                this.removeCommand(this.closeCommand);
                this.removeCommand(this.doneCommand);
                this.removeCommand(this.changeCommand);
                this.removeCommand(this.nextCommand);
                this.removeCommand(this.exitCommand);
                this.removeCommand(this.backCommand);
                this.removeCommand(this.unblockCommand);
                this.removeCommand(this.blankCommand);
                // A list is open, and its menuState picks the positive key. Back is added
                // afterwards for every state except 20, which returns early with Next alone.
                if (this.menuState > 0) {
                        switch (this.menuState) {
                        // Group picker: Done sends the chosen group.
                        case 8: {
                                this.addCommand(this.doneCommand);
                                this.defaultCommand = this.doneCommand;
                                break;
                        }
                        // Notice: only Next. The early return skips adding Back.
                        case 20: {
                                this.addCommand(this.nextCommand);
                                this.defaultCommand = this.nextCommand;
                                return;
                        }
                        // Error, progress and 33 lists: the blank key plus Back as the default.
                        // The Back added after the switch is already present, and in MIDP adding a
                        // command that a Displayable already has does nothing.
                        case 21:
                        case 23:
                        case 33: {
                                this.addCommand(this.blankCommand);
                                this.addCommand(this.backCommand);
                                this.defaultCommand = this.backCommand;
                                break;
                        }
                        // Confirm dialog: Next confirms it.
                        case 22: {
                                this.addCommand(this.nextCommand);
                                this.defaultCommand = this.nextCommand;
                                break;
                        }
                        // Ignore list: Unblock acts on the selected name.
                        case 34: {
                                this.addCommand(this.unblockCommand);
                                this.defaultCommand = this.unblockCommand;
                                break;
                        }
                        // Every other list: Select.
                        default: {
                                this.addCommand(this.selectCommand);
                                this.defaultCommand = this.selectCommand;
                                break;
                        }
                        }
                        this.addCommand(this.backCommand);
                } else {
                        // No list is open, so the keys follow the screen.
                        switch (MainCanvas.screenId) {
                        case 1:
                        case 12:
                        case 18:
                        case 26:
                        case 28:
                        case 35:
                        case 36:
                        case 37:
                        // Read-only screens get the blank key and Close.
                        case 39: {
                                this.addCommand(this.blankCommand);
                                this.addCommand(this.closeCommand);
                                this.defaultCommand = this.closeCommand;
                                return;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                        case 17:
                        case 20:
                        case 22:
                        case 23:
                        case 25:
                        case 27:
                        case 29:
                        case 30:
                        case 34:
                        case 38:
                        case 40:
                        case 41:
                        case 42:
                        // Form screens: Next when the selected item is of type 5, otherwise
                        // Change. paint runs after every key, so the key follows the selection as
                        // it moves.
                        case 43: {
                                if (this.currentForm.getItemType(this.currentForm.selected) == 5) {
                                        this.addCommand(this.nextCommand);
                                        this.defaultCommand = this.nextCommand;
                                } else {
                                        this.addCommand(this.changeCommand);
                                        this.defaultCommand = this.changeCommand;
                                }
                                // Login (15), screen 42 and activation (41) get no Back here.
                                // Login and screen 42 with its first-run title get Exit; screen 42
                                // titled "Тип соединения" gets Back.
                                if (MainCanvas.screenId != 41 && MainCanvas.screenId != 15
                                                && MainCanvas.screenId != 42) {
                                        this.addCommand(this.backCommand);
                                }
                                if (MainCanvas.screenId == 15
                                                || (MainCanvas.screenId == 42 && this.currentForm.title
                                                                .equals("mig33rus"))) {
                                        this.addCommand(this.exitCommand);
                                } else if (MainCanvas.screenId == 42
                                                && this.currentForm.title
                                                                .equals("Тип соединения")) {
                                        this.addCommand(this.backCommand);
                                }
                                return;
                        }
                        // Chat: Menu and Write; FIRE runs Write.
                        case 6: {
                                this.addCommand(this.menuCommand);
                                this.addCommand(this.writeCommand);
                                this.defaultCommand = this.writeCommand;
                                return;
                        }
                        // Request form: Next or Change, chosen by the selected item of infoForm,
                        // plus Back.
                        case 8: {
                                if (this.infoForm.getItemType(this.infoForm.selected) == 5) {
                                        this.addCommand(this.nextCommand);
                                        this.defaultCommand = this.nextCommand;
                                } else {
                                        this.addCommand(this.changeCommand);
                                        this.defaultCommand = this.changeCommand;
                                }
                                this.addCommand(this.backCommand);
                                return;
                        }
                        // Contact list: only Menu. FIRE on this screen is handled directly in
                        // keyPressed.
                        case 10: {
                                this.addCommand(this.menuCommand);
                                this.defaultCommand = this.menuCommand;
                                return;
                        }
                        }
                }
        }

        /**
         * Reads an integer setting stored as decimal text in record 1 of one store per type. The
         * types are 1 save password, 2 sound, 4, 5 and 7 the services 85, 86 and 87, 6 show
         * offline and 10 connection type. The result starts as 1, and that value is returned on
         * any failure.
         */
        public static int loadSetting(final int type) {
                RecordStore record = null;
                int r = 1;
                try {
                        switch (type) {
                        case 1: {
                                record = RecordStore
                                                .openRecordStore("Сохр. пароль",
                                                                true);
                                break;
                        }
                        case 2: {
                                record = RecordStore.openRecordStore("Звук", true);
                                break;
                        }
                        case 4: {
                                record = RecordStore.openRecordStore("MSN", true);
                                break;
                        }
                        case 5: {
                                record = RecordStore.openRecordStore("Yahoo!", true);
                                break;
                        }
                        case 6: {
                                record = RecordStore
                                                .openRecordStore(
                                                                "Показывать отключённых",
                                                                true);
                                break;
                        }
                        case 7: {
                                record = RecordStore.openRecordStore("AIM", true);
                                break;
                        }
                        case 10: {
                                record = RecordStore.openRecordStore("TCP", true);
                                break;
                        }
                        }
                        // An empty store is seeded with a default, and that default is returned.
                        // Types 4, 5 and 7 use the services' on flags, type 6 uses 0, and types 1
                        // and 2 use 1. For example, an empty "MSN" store with msnOn false gets "0"
                        // and returns 0; a later call then parses "0".
                        if (record.getNumRecords() == 0) {
                                if (type == 4) {
                                        r = (MainCanvas.msnOn ? 1 : 0);
                                } else if (type == 5) {
                                        r = (MainCanvas.yahooOn ? 1 : 0);
                                } else if (type == 6) {
                                        r = 0;
                                } else if (type == 7) {
                                        r = (MainCanvas.aimOn ? 1 : 0);
                                } else if (type == 10) {
                                        // Type 10 is not seeded: -1 means no connection type has
                                        // been saved. saveSetting adds the first record for this
                                        // type itself for that reason.
                                        return -1;
                                }
                                // Stored as text, so 1 becomes the bytes of "1".
                                final byte[] bytes = new StringBuffer().append(r)
                                                .toString().getBytes();
                                record.addRecord(bytes, 0, bytes.length);
                                return r;
                        }
                        // Only record 1 is used; it is the first id RMS gives out in a store.
                        return Integer.parseInt(new String(record
                                        .getRecord(1)));
                } catch (Exception ex) {
                        return r;
                } finally {
                        // The store is closed in finally, so it is also closed after the early
                        // returns and after failures.
                        closeStore(record);
                }
        }

        /**
         * Writes the value as decimal text into record 1 of the store for the given type, using
         * the same store names as loadSetting. Every type except 10 overwrites record 1, which
         * exists once loadSetting has read that type, because loadSetting seeds empty stores. Type
         * 10 adds the record when its store is empty. Failures are ignored.
         */
        public static void saveSetting(final int type, final int setting) {
                RecordStore record = null;
                try {
                        switch (type) {
                        case 1: {
                                record = RecordStore
                                                .openRecordStore("Сохр. пароль",
                                                                true);
                                break;
                        }
                        case 2: {
                                record = RecordStore.openRecordStore("Звук", true);
                                break;
                        }
                        case 4: {
                                record = RecordStore.openRecordStore("MSN", true);
                                break;
                        }
                        case 5: {
                                record = RecordStore.openRecordStore("Yahoo!", true);
                                break;
                        }
                        case 6: {
                                record = RecordStore
                                                .openRecordStore(
                                                                "Показывать отключённых",
                                                                true);
                                break;
                        }
                        case 7: {
                                record = RecordStore.openRecordStore("AIM", true);
                                break;
                        }
                        case 10: {
                                record = RecordStore.openRecordStore("TCP", true);
                                break;
                        }
                        }
                        // For example, 2 is stored as the single character "2".
                        final byte[] bytes = new StringBuffer().append(setting)
                                        .toString().getBytes();
                        if (type == 10 && record.getNumRecords() == 0) {
                                record.addRecord(bytes, 0, bytes.length);
                        } else {
                                record.setRecord(1, bytes, 0, bytes.length);
                        }
                } catch (Exception ex) {
                } finally {
                        closeStore(record);
                }
        }

        /**
         * Reads a text setting, 1 for server or 2 for port, from record 1. It returns null when
         * the store is empty or when anything fails.
         */
        public static String loadText(final int type) {
                RecordStore record = null;
                try {
                        switch (type) {
                        case 1: {
                                record = RecordStore.openRecordStore("Сервер",
                                                true);
                                break;
                        }
                        case 2: {
                                record = RecordStore.openRecordStore("Порт", true);
                                break;
                        }
                        }
                        if (record.getNumRecords() == 0) {
                                return null;
                        }
                        return new String(record.getRecord(1));
                } catch (Exception ex) {
                        return null;
                } finally {
                        closeStore(record);
                }
        }

        /**
         * Stores a text setting in record 1, adding the record on the first save and overwriting
         * it after that. Failures are ignored.
         */
        public static void saveText(final int type, final String value) {
                RecordStore record = null;
                try {
                        switch (type) {
                        case 1: {
                                record = RecordStore.openRecordStore("Сервер",
                                                true);
                                break;
                        }
                        case 2: {
                                record = RecordStore.openRecordStore("Порт", true);
                                break;
                        }
                        }
                        final byte[] bytes = value.getBytes();
                        if (record.getNumRecords() == 0) {
                                record.addRecord(bytes, 0, bytes.length);
                        } else {
                                record.setRecord(1, bytes, 0, bytes.length);
                        }
                } catch (Exception ex) {
                } finally {
                        closeStore(record);
                }
        }

        /**
         * Closes the store if one was opened; an error while closing is ignored.
         */
        public static void closeStore(final RecordStore recordStore) {
                try {
                        if (recordStore != null) {
                                recordStore.closeRecordStore();
                        }
                } catch (Exception ex) {
                }
        }

        /**
         * Adds a name to the "frms" store, which holds up to 5 distinct names. An exact match
         * returns at once without any change. Otherwise, with 5 or more records, the first record
         * id the enumeration gives is deleted before the new name is added. The enumeration has no
         * comparator, so that order is up to the device.
         */
        public static void addToRecentList(final String name) {
                RecordStore recentStore = null;
                RecordEnumeration recordEnum = null;
                try {
                        recentStore = RecordStore.openRecordStore("frms", true);
                        recordEnum = recentStore.enumerateRecords(null, null,
                                        false);
                        // Reads exactly getNumRecords records; compareTo == 0 means an exact
                        // match.
                        for (int i = 1; i <= recentStore.getNumRecords(); ++i) {
                                if (name.compareTo(new String(recordEnum
                                                .nextRecord())) == 0) {
                                        return;
                                }
                        }
                        // Reset so that nextRecordId starts again from the first record after the
                        // scan.
                        recordEnum.reset();
                        if (recentStore.getNumRecords() >= 5) {
                                recentStore.deleteRecord(recordEnum
                                                .nextRecordId());
                        }
                        recentStore.addRecord(name.getBytes(), 0,
                                        name.getBytes().length);
                } catch (Exception ex) {
                } finally {
                        // The store and the enumeration are both released on every path, including
                        // the early return.
                        closeStore(recentStore);
                        if (recordEnum != null) {
                                recordEnum.destroy();
                        }
                }
        }

        /**
         * Joins every saved name, each preceded by ';', so "a" and "b" give ";a;b". The store is
         * opened with create set to false, so when no rooms were ever saved the open fails and the
         * initial value is returned. The result is sent with the first room listing.
         */
        private static String loadRecentList() {
                String names = "";
                RecordStore recentStore = null;
                RecordEnumeration recordEnum = null;
                try {
                        recentStore = RecordStore.openRecordStore("frms", false);
                        recordEnum = recentStore.enumerateRecords(null, null,
                                        false);
                        while (recordEnum.hasNextElement()) {
                                names = new StringBuffer(String.valueOf(names))
                                                .append(";")
                                                .append(new String(recordEnum
                                                                .nextRecord()))
                                                .toString();
                        }
                } catch (Exception ex) {
                } finally {
                        closeStore(recentStore);
                        if (recordEnum != null) {
                                recordEnum.destroy();
                        }
                }
                return names;
        }

        /**
         * Type 20 builds noticeMenu; any other type builds errorMenu. returnState is the menuState
         * to return to. screenId and inputPurpose are taken from the arguments, so callers pass the
         * current screenId to stay on the same screen.
         */
        public final void showNotice(final String text, final int purpose,
                        final String title, final int returnState,
                        final int screenId, final int type) {
                MainCanvas.inputPurpose = purpose;
                MainCanvas.screenId = screenId;
                ScrollableList noticeMenu = null;
                // Notices and errors use separate fields, so an error can be built without losing
                // a notice. currentMenuList picks between the two by menuState.
                if (type == 20) {
                        this.noticeMenu = new ScrollableList(this, type, title,
                                        returnState);
                        noticeMenu = this.noticeMenu;
                } else {
                        this.errorMenu = new ScrollableList(this, type, title,
                                        returnState);
                        noticeMenu = this.errorMenu;
                }
                noticeMenu.setText(text);
                // menuState becomes the list type, so 20 maps to noticeMenu in currentMenuList;
                // the calls in this class pass 20 or 21.
                this.menuState = type;
        }

        /**
         * Shows the progress list (menuState 23) with the status text and brings the canvas back
         * over any text box. returnState is the menuState that Back restores after cancelling.
         */
        private synchronized void showConnectScreen(final String text,
                        final int returnState, final String status) {
                // This method is synchronized like connect, reconnect and showServiceMenu, so
                // their changes to menuState do not interleave with each other.
                this.menuState = 23;
                (this.progressMenu = new ScrollableList(this, 23, text, returnState))
                                .setText(status);
                this.display.setCurrent(this);
                // Paired with progressMenu.stop() when Back cancels from menuState 23.
                this.progressMenu.start();
        }

        /**
         * The title and the "Удалить IM" style come from serviceId: style 2 unless that service is
         * on. The list's returnState keeps the previous menuState.
         */
        public final synchronized void showServiceMenu() {
                String name = null;
                boolean on = false;
                // For a serviceId outside 85 to 87, the title stays null and "Удалить IM" gets
                // style 2.
                if (this.serviceId == 85) {
                        name = "MSN";
                        if (MainCanvas.msnOn) {
                                on = true;
                        }
                } else if (this.serviceId == 86) {
                        name = "Yahoo!";
                        if (MainCanvas.yahooOn) {
                                on = true;
                        }
                } else if (this.serviceId == 87) {
                        name = "AIM";
                        if (MainCanvas.aimOn) {
                                on = true;
                        }
                }
                (this.currentMenu = new ScrollableList(this, 24, name,
                                this.menuState)).addItem(-1, "Войти",
                                (byte) 1, null, -1);
                this.currentMenu.addItem(-1, "Выйти", (byte) 1, null, -1);
                this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
                this.currentMenu.addItem(-1, "Добавить/Изменить IM",
                                (byte) 1, null, -1);
                this.currentMenu.addItem(-1, "Удалить IM", on ? (byte) 1
                                : (byte) 2, null, -1);
                // Set after the list is built, so the list's returnState keeps the menuState it
                // was opened from, such as 27 from the services list.
                this.menuState = 24;
        }

        public final synchronized void connect(final int stage) {
                // The argument is the stage to start from. 0 checks the saved connection type, up
                // to 1 requires an activated account, up to 2 shows a pending notice, and up to 3
                // walks the IM services. Callers pass a higher stage to skip checks already
                // passed, e.g. connect(3) once a notice is acknowledged. this.connectState tracks the
                // chain's progress.
                if (stage == 0
                                && MainCanvas.loadSetting(10) == Main.MODE_SOCKET
                                && Main.connectionType == Main.MODE_HTTP) {
                        // A saved socket preference while running over HTTP shows a notice with
                        // purpose 20. Its Next calls connect(1), so the chain resumes past this
                        // check.
                        this.showNotice(
                                        "Ваше текущее соединение HTTP вместо TCP.", 20,
                                        "Инфа", 0, MainCanvas.screenId, 20);
                        return;
                }
                // Without an activated account login stops at activation
                // screen 41. A false addToListFlag makes "Напомнить позже" and the purpose-18
                // dialog resume connect instead of returning to the contact list.
                if (stage <= 1 && !MainCanvas.activated) {
                        MainCanvas.screenId = 41;
                        MainCanvas.addToListFlag = false;
                        return;
                }
                // The server notice is shown with purpose 14. Confirming it clears pendingNotice
                // and calls connect(3).
                if (stage <= 2 && MainCanvas.pendingNotice != null) {
                        this.showNotice(MainCanvas.pendingNotice, 14,
                                        "Извещение", 0, MainCanvas.screenId, 20);
                        return;
                }
                if (stage <= 3) {
                        // The service walk restarts from 85. The first service whose stored
                        // setting is 1 but which is not on gets its settings form (screen 22),
                        // with currentForm cleared so paint builds it for the serviceId set here.
                        // Back on that form with connectState 0 stores 0 for that service and
                        // calls connect(3), so later passes skip it.
                        this.serviceId = 85;
                        this.connectState = 0;
                        this.menuState = 0;
                        if (MainCanvas.loadSetting(4) == 1 && !MainCanvas.msnOn) {
                                MainCanvas.screenId = 22;
                                this.currentForm = null;
                                this.serviceId = 85;
                                return;
                        }
                        if (MainCanvas.loadSetting(5) == 1 && !MainCanvas.yahooOn) {
                                MainCanvas.screenId = 22;
                                this.currentForm = null;
                                this.serviceId = 86;
                                return;
                        }
                        if (MainCanvas.loadSetting(7) == 1 && !MainCanvas.aimOn) {
                                MainCanvas.screenId = 22;
                                this.currentForm = null;
                                this.serviceId = 87;
                                return;
                        }
                        // No service form is needed, so the list is shown and the enabled services
                        // are logged in through reconnect. connectState 1 lets Back on an error
                        // list step on to the next service.
                        this.connectState = 1;
                        MainCanvas.screenId = 10;
                        this.serviceId = 85;
                        this.reconnect();
                }
        }

        /**
         * Logs in to the first service whose stored setting is 1, taking 85, 86 and 87 in that
         * order from serviceId onward, and moves serviceId to it. For example, serviceId 85 with
         * setting 4 at 0 and setting 5 at 1 picks 86. With none left it sets connectState 4 and
         * shows the bare list. The 206 request carries 2, 4 or 3 for services 85, 86 and 87.
         */
        public final synchronized void reconnect() {
                // Service 85 needs serviceId equal to 85. The later checks use <=, so a lower
                // serviceId falls through to them.
                if (MainCanvas.loadSetting(4) == 1 && this.serviceId == 85) {
                        this.showConnectScreen("Соединение", 0,
                                        "Соединение с MSN");
                        this.connection.sendSetting((short) 206, 2, 1,
                                        MainCanvas.showOffline);
                } else if (MainCanvas.loadSetting(5) == 1
                                && this.serviceId <= 86) {
                        this.showConnectScreen("Соединение", 0,
                                        "Соединение с Yahoo!");
                        this.serviceId = 86;
                        this.connection.sendSetting((short) 206, 4, 1,
                                        MainCanvas.showOffline);
                } else if (MainCanvas.loadSetting(7) == 1
                                && this.serviceId <= 87) {
                        this.showConnectScreen("Соединение", 0,
                                        "Соединение с AIM");
                        this.serviceId = 87;
                        this.connection.sendSetting((short) 206, 3, 1,
                                        MainCanvas.showOffline);
                } else {
                        this.connectState = 4;
                        MainCanvas.screenId = 10;
                        this.menuState = 0;
                }
        }

        /**
         * Shortens text to fit in n pixels, ending it with "...". Text that already fits is
         * returned unchanged. Otherwise trailLen grows until a prefix of that many characters is
         * at least n minus the width of "...", or until it reaches the length; the result keeps
         * trailLen - 1 characters. With 5-pixel characters, a 6-pixel "..." and n = 30, the limit
         * is 24 and the loop stops at trailLen 5 (25 pixels), so 4 characters plus "..." (26
         * pixels) are returned.
         */
        public static String truncateText(final String chars, final int n,
                        final Graphics graphics) {
                if (graphics.getFont().stringWidth(chars) <= n) {
                        return chars;
                }
                int trailLen;
                for (trailLen = 1; trailLen < chars.length()
                                && graphics.getFont().stringWidth(
                                                chars.substring(0, trailLen)) < n
                                                - graphics.getFont().stringWidth(
                                                                "..."); ++trailLen) {
                }
                return chars.substring(0, trailLen - 1).concat("...");
        }

        /**
         * Passes the pair straight to chatManager.update.
         */
        public final void storeSetting(final int key, final int value) {
                this.chatManager.update(key, value);
        }

        // Phone-number input may end with a NUL character on some devices; drop it.
        private void trimInput() {
                // 3 is TextField.PHONENUMBER. Only such boxes are trimmed, and only one trailing
                // NUL is removed.
                if (this.inputBox.getConstraints() == 3
                                && this.inputBox.getString().length() > 0
                                && this.inputBox.getString().charAt(
                                                this.inputBox.getString().length() - 1) == '\0') {
                        this.inputBox.setString(this.inputBox.getString().substring(0,
                                        this.inputBox.getString().length() - 1));
                }
        }

        /**
         * Opens the room list (menuState 7) over the contact list from the rooms vector. The rooms
         * are followed by a null-text entry and three action entries.
         */
        private void showRoomList() {
                // Rebuilds the top list from rooms and resets roomPage to page 1 for later
                // paging.
                this.roomPage = 1;
                // returnState is 0. Back on this list is decided instead by the code of its last
                // entry.
                this.currentMenu = new ScrollableList(this, 7, "Комнаты", 0);
                // Each room shows its name with "(field 4/field 3)" as its value; values 5 and 20
                // give "(5/20)". Room entries carry code -1, so Select joins them; the action
                // entries carry codes 1, 2 and 3.
                for (int i = 0; i < this.rooms.size(); ++i) {
                        final Packet p = (Packet) this.rooms.elementAt(i);
                        this.currentMenu.addItem(0, p.getString(1), (byte) 1,
                                        "(" + p.getInt(4) + "/" + p.getInt(3) + ")", -1);
                }
                this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
                this.currentMenu.addItem(-1, "Еще комнаты", (byte) 1, null, 1);
                this.currentMenu.addItem(-1, "Поиск", (byte) 1, null, 2);
                this.currentMenu.addItem(-1, "Создать комнату", (byte) 1, null,
                                3);
                MainCanvas.screenId = 10;
                this.menuState = 7;
        }

        /**
         * Opens the account list (menuState 26). Its entries are matched by text in the Select
         * default branch, and Back goes to the selected list item's own menu.
         */
        private void showMyAccountMenu() {
                this.menuState = 26;
                (this.currentMenu = new ScrollableList(
                                this, 26, "Мой аккаунт", 0)).addItem(-1,
                                "Мой балланс", (byte) 1, null, -1);
                this.currentMenu.addItem(-1, "Пополнить балланс", (byte) 1,
                                null, -1);
                this.currentMenu.addItem(-1, "Изменить пароль", (byte) 1,
                                null, -1);
        }

        /**
         * One entry per group, with groupId as the entry's code; returnState is the menuState to
         * return to. Callers show the picker only when this returns more than 1, and otherwise use
         * getCode(0).
         */
        private int showGroupPicker(final String text, final int returnState) {
                // Rebuilt from the current groups on every call.
                this.groupPicker = new ScrollableList(this, 8, text, returnState);
                final Vector list = this.contactList.getGroups();
                for (int i = 0; i < list.size(); ++i) {
                        this.groupPicker.addItem(-1,
                                        ((Contact) list.elementAt(i)).groupName,
                                        (byte) 1, null,
                                        ((Contact) list.elementAt(i)).groupId);
                }
                // Number of groups listed.
                return this.groupPicker.getCount();
        }

        /**
         * Opens the chat menu (menuState 29) for the current session; chatManager.current must
         * name an open session.
         */
        private void showChatMenu() {
                final Session session = this.chatManager
                                .getSession(this.chatManager.current);
                this.menuState = 29;
                this.currentMenu = new ScrollableList(this, 29, "Меню",
                                0);
                // Type 3 sessions get the user list, private chat, kick and leave entries.
                if (session.type == 3) {
                        this.currentMenu.addItem(-1, "Список юзеров", (byte) 1,
                                        null, -1);
                        this.currentMenu.addItem(-1, "Приват", (byte) 1, null,
                                        -1);
                        this.currentMenu.addItem(-1, "Выкинуть пользователя",
                                        (byte) 1, null, -1);
                        this.currentMenu.addItem(-1,
                                        "Выйти из комнаты", (byte) 1,
                                        null, -1);
                } else {
                        // Type 2 sessions get add and invite. Any other type gets add only when
                        // the session has no contact id (-1), and invite and ignore only when it
                        // has a username. Every type except 3 ends with "Закрыть чат".
                        if (session.type == 2) {
                                this.currentMenu.addItem(-1, "Добавить в список",
                                                (byte) 1, null, -1);
                                this.currentMenu.addItem(-1,
                                                "Пригласить пользователя",
                                                (byte) 1, null, -1);
                        } else {
                                if (session.getContactId() == -1) {
                                        this.currentMenu.addItem(-1, "Добавить в список",
                                                        (byte) 1, null, -1);
                                }
                                if (session.getUsername() != null) {
                                        this.currentMenu.addItem(
                                                        -1,
                                                        "Пригласить пользователя",
                                                        (byte) 1, null, -1);
                                        this.currentMenu.addItem(-1, "В игнор-лист",
                                                        (byte) 1, null, -1);
                                }
                        }
                        this.currentMenu.addItem(-1, "Закрыть чат", (byte) 1,
                                        null, -1);
                }
                // Also called from Back in a text box and from error lists, so the canvas is made
                // current here.
                this.display.setCurrent(this);
        }

        /**
         * Reopens the menu for the selected list item. Groups (type 0) get groupMenu (2), contacts
         * (type 1) get contactMenu (1) and type 3 gets mainMenu (10). Any other type leaves
         * menuState as it was.
         */
        private void resetMenuState() {
                switch (ContactList.getItem(ContactList.getSelectedIndex()).type) {
                case 0: {
                        this.menuState = 2;
                        break;
                }
                case 1: {
                        this.menuState = 1;
                        break;
                }
                case 3: {
                        this.menuState = 10;
                        break;
                }
                }
        }

        /**
         * Handles every soft key from the canvas and from the text boxes. Commands are compared by
         * identity in a fixed order and each branch returns, so one branch runs per press. Most
         * branches end with repaint, so that paint rebuilds forms and keys for the new state.
         */
        public final void commandAction(final Command command,
                        final Displayable displayable) {
                // The blank key does nothing.
                if (command == this.blankCommand) {
                        return;
                }
                // Close leaves a read-only screen for the screen it belongs to. Screen 18 returns
                // to whatever form currentForm still holds, and any screen not listed stays as it
                // is.
                if (command == this.closeCommand) {
                        switch (MainCanvas.screenId) {
                        // About returns to the list with the settings list (3) open, where its
                        // entry is.
                        case 1: {
                                MainCanvas.screenId = 10;
                                this.menuState = 3;
                                break;
                        }
                        case 12: {
                                MainCanvas.screenId = 11;
                                break;
                        }
                        case 18: {
                                MainCanvas.screenId = this.currentForm.mode;
                                break;
                        }
                        case 26: {
                                MainCanvas.screenId = 29;
                                break;
                        }
                        case 28: {
                                MainCanvas.screenId = 27;
                                break;
                        }
                        case 35: {
                                MainCanvas.screenId = 34;
                                break;
                        }
                        case 36: {
                                MainCanvas.screenId = 30;
                                break;
                        }
                        case 37: {
                                MainCanvas.screenId = 25;
                                break;
                        }
                        case 39: {
                                MainCanvas.screenId = 38;
                                break;
                        }
                        }
                        this.repaint();
                        return;
                }
                // On a chat, Menu opens the chat menu. On the list, it opens the menu for the
                // selected item's type and resets that menu. On other screens it only repaints.
                if (command == this.menuCommand) {
                        if (MainCanvas.screenId == 6) {
                                this.showChatMenu();
                        } else if (MainCanvas.screenId == 10) {
                                final Contact contact = ContactList
                                                .getItem(ContactList.getSelectedIndex());
                                if (contact.type == 3) {
                                        this.menuState = 10;
                                        this.mainMenu.reset();
                                } else if (contact.type == 0) {
                                        if (contact.memberCount == 0) {
                                                // Item 0 of groupMenu is rewritten each time. An
                                                // empty group gets "Развернуть" with style 2;
                                                // otherwise the label follows collapsed. Selection
                                                // then dispatches on that label text.
                                                this.groupMenu.setItem(0, -1,
                                                                "Развернуть", (byte) 2,
                                                                null, -1);
                                        } else {
                                                this.groupMenu.setItem(0, -1,
                                                                contact.collapsed ? "Развернуть"
                                                                                : "Свернуть",
                                                                (byte) 1, null, -1);
                                        }
                                        this.menuState = 2;
                                        this.groupMenu.reset();
                                } else if (contact.type == 1) {
                                        // Item 0 of contactMenu gets style 2 instead of 1 when the
                                        // contact is offline or has status 99.
                                        this.contactMenu.setItem(
                                                        0,
                                                        -1,
                                                        "Чат",
                                                        (contact.isOnline() && contact.status != 99) ? (byte) 1
                                                                        : (byte) 2, null, -1);
                                        this.menuState = 1;
                                        this.contactMenu.reset();
                                }
                        }
                        this.repaint();
                        return;
                }
                // Unblocks the name selected in the ignore list. menuState is kept as progress
                // returnState so Back returns to the list.
                if (command == this.unblockCommand) {
                        this.showConnectScreen(
                                        "Игнор-лист",
                                        this.menuState,
                                        new StringBuffer("Разблокирование ")
                                                        .append(this.currentMenu
                                                                        .getText(this.currentMenu.selected))
                                                        .toString());
                        // false unblocks; the ignore confirm (purpose 35) calls the same method
                        // with true.
                        this.connection.setIgnored(this.currentMenu
                                        .getText(this.currentMenu.selected),
                                        false);
                        return;
                }
                if (command == this.backCommand) {
                        // With a menu open, Back unwinds it. Several lists carry the menuState to
                        // return to in their returnState.
                        if (this.menuState > 0) {
                                switch (this.menuState) {
                                // Top-level menus close to the bare view.
                                case 1:
                                case 2:
                                case 10:
                                case 29: {
                                        this.menuState = 0;
                                        break;
                                }
                                // Lists opened from an item menu reopen that item's menu: settings
                                // (3), status (9), chat choice (25), account (26) and services
                                // (27).
                                case 3:
                                case 9:
                                case 25:
                                case 26:
                                case 27: {
                                        this.resetMenuState();
                                        break;
                                }
                                // Room list: if its last entry's code is at most 3 and not -1, as
                                // on the first page built by showRoomList, Back goes to the main
                                // menu. Any other list in state 7 is rebuilt as the first page.
                                case 7: {
                                        if (this.currentMenu.getCode(this.currentMenu
                                                        .getCount() - 1) <= 3
                                                        && this.currentMenu
                                                                        .getCode(this.currentMenu
                                                                                        .getCount() - 1) != -1) {
                                                this.menuState = 10;
                                                break;
                                        }
                                        this.showRoomList();
                                        break;
                                }
                                case 8: {
                                        // Picker returnState -1 maps to no menu.
                                        this.menuState = ((this.groupPicker.returnState == -1) ? 0
                                                        : this.groupPicker.returnState);
                                        break;
                                }
                                case 21: {
                                        // Error returnState -1 returns to login (15) and clears the
                                        // contact list.
                                        if (this.errorMenu.returnState == -1) {
                                                MainCanvas.screenId = 15;
                                                ContactList.clear();
                                                this.menuState = 0;
                                                break;
                                        }
                                        // Otherwise the saved state comes back. States 7 and 29
                                        // live in currentMenu, so they are rebuilt from rooms or
                                        // from the chat session.
                                        this.menuState = this.errorMenu.returnState;
                                        if (this.errorMenu.returnState == 7) {
                                                this.showRoomList();
                                        } else if (this.errorMenu.returnState == 29) {
                                                this.showChatMenu();
                                        }
                                        // During reconnect (connectState 1) an error belongs to
                                        // the service being tried. Its stored setting is set to 0
                                        // and reconnect tries the next service; after 87 the chain
                                        // ends on the list. For example, a failure on 85 stores 0
                                        // for type 4 and retries with serviceId 86.
                                        if (this.connectState == 1) {
                                                if (this.serviceId == 85) {
                                                        this.serviceId = 86;
                                                        MainCanvas.saveSetting(4,
                                                                        0);
                                                        this.reconnect();
                                                        break;
                                                }
                                                if (this.serviceId == 86) {
                                                        this.serviceId = 87;
                                                        MainCanvas.saveSetting(5,
                                                                        0);
                                                        this.reconnect();
                                                        break;
                                                }
                                                MainCanvas.saveSetting(7, 0);
                                                MainCanvas.screenId = 10;
                                                this.menuState = 0;
                                        }
                                        break;
                                }
                                // The "Удалить IM" confirm has returnState 24 and rebuilds the
                                // service menu; every other confirm restores its returnState.
                                case 22: {
                                        if (this.confirmMenu.returnState == 24) {
                                                this.showServiceMenu();
                                                break;
                                        }
                                        this.menuState = this.confirmMenu.returnState;
                                        break;
                                }
                                case 23: {
                                        // Cancels the request in progress and stops the progress
                                        // list. The state saved as returnState by showConnectScreen
                                        // comes back.
                                        this.menuState = this.progressMenu.returnState;
                                        // The request is cancelled before the list stops, so
                                        // nothing is left waiting on a list that is gone.
                                        this.connection.cancelRequest();
                                        this.progressMenu.stop();
                                        break;
                                }
                                // Back from a service menu goes up to the services list.
                                // connectState 2 marks this browsing, so Back from the service
                                // form later returns to the service menu.
                                case 24: {
                                        this.connectState = 2;
                                        (this.currentMenu = new ScrollableList(
                                                        this, 27,
                                                        "Другие IM", 0))
                                                        .addItem(-1, "MSN",
                                                                        (byte) 1,
                                                                        null, -1);
                                        this.currentMenu
                                                        .addItem(-1, "Yahoo!",
                                                                        (byte) 1,
                                                                        null, -1);
                                        this.currentMenu.addItem(-1, "AIM",
                                                        (byte) 1, null, -1);
                                        this.menuState = 27;
                                        break;
                                }
                                // Sub-lists of the chat menu go back to the chat menu.
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                case 35: {
                                        this.showChatMenu();
                                        break;
                                }
                                // The ignore list goes back to settings.
                                case 34: {
                                        this.menuState = 3;
                                        break;
                                }
                                }
                        } else if (this.display.getCurrent() == this.inputBox) {
                                // Back in a text box, decided by what the box was opened for.
                                switch (MainCanvas.inputPurpose) {
                                // The group name box (0) and the SMS text box (1) reopen the item
                                // menu.
                                case 0:
                                case 1: {
                                        this.resetMenuState();
                                        break;
                                }
                                // From the number step back to the text step, under purpose 1
                                // again, with the text restored from targetNumber.
                                case 2: {
                                        MainCanvas.inputPurpose = 1;
                                        this.showTextBox(
                                                        "SMS Сообщение:",
                                                        (MainCanvas.targetNumber != null) ? MainCanvas.targetNumber
                                                                        : "",
                                                        160, 0);
                                        return;
                                }
                                // The number step of add by phone goes back to the add form (3).
                                case 4: {
                                        MainCanvas.screenId = 3;
                                        break;
                                }
                                // The name step goes back to a new, empty number box.
                                case 5: {
                                        MainCanvas.inputPurpose = 4;
                                        this.showTextBox("Номер мобильного", "",
                                                        320, 3);
                                        return;
                                }
                                // The call number box goes back to the call form.
                                case 6: {
                                        MainCanvas.screenId = 17;
                                        break;
                                }
                                // A group rename goes back to the group menu.
                                case 10: {
                                        this.menuState = 2;
                                        break;
                                }
                                // The activation-code box goes back to screen 41, the send-code
                                // box to screen 40, and the private-chat name box to the chat
                                // menu.
                                case 13: {
                                        MainCanvas.screenId = 41;
                                        break;
                                }
                                case 15: {
                                        MainCanvas.screenId = 40;
                                        break;
                                }
                                case 38: {
                                        this.showChatMenu();
                                        break;
                                }
                                }
                                // Also reached for purposes not listed here, which only return to
                                // the canvas.
                                this.display.setCurrent(this);
                        } else if (this.menuState != -1
                                        && MainCanvas.screenId != 14
                                        && MainCanvas.screenId != 42
                                        && MainCanvas.screenId != 30) {
                                // Back on a form with no list open. menuState -1 and screens 14,
                                // 42 and 30 are left out here and go to login below.
                                switch (MainCanvas.screenId) {
                                // The add, call and invite forms return to the list with the item
                                // menu open.
                                case 3:
                                case 17:
                                case 23: {
                                        this.resetMenuState();
                                        MainCanvas.screenId = 10;
                                        break;
                                }
                                // The add-user form returns to form 3 when it came from the list,
                                // or to the chat it came from.
                                case 4: {
                                        MainCanvas.screenId = this.chatManager.current == -1 ? 3
                                                        : 6;
                                        break;
                                }
                                // The password, account and top-up forms return to the account
                                // list over the contact list.
                                case 5:
                                case 20:
                                case 25: {
                                        MainCanvas.screenId = 10;
                                        this.showMyAccountMenu();
                                        break;
                                }
                                // The contact info form opens the chat menu when a chat is
                                // current, and otherwise returns to the list with the item menu.
                                case 9: {
                                        if (this.chatManager.current != -1) {
                                                this.showChatMenu();
                                                break;
                                        }
                                        this.resetMenuState();
                                        MainCanvas.screenId = 10;
                                        break;
                                }
                                // Create room and room search return to the room list.
                                case 11:
                                case 34: {
                                        this.showRoomList();
                                        break;
                                }
                                case 13: {
                                        MainCanvas.screenId = 42;
                                        break;
                                }
                                // While connect walks services (connectState 0), Back on a service
                                // form turns that service off in storage and resumes at stage 3.
                                // While browsing (connectState 2) it returns to the service menu
                                // and sets connectState to 4. In any other state the form stays.
                                case 22: {
                                        if (this.connectState == 0) {
                                                switch (this.serviceId) {
                                                case 85: {
                                                        MainCanvas.saveSetting(
                                                                        4, 0);
                                                        break;
                                                }
                                                case 86: {
                                                        MainCanvas.saveSetting(
                                                                        5, 0);
                                                        break;
                                                }
                                                case 87: {
                                                        MainCanvas.saveSetting(
                                                                        7, 0);
                                                        break;
                                                }
                                                }
                                                this.connect(3);
                                                break;
                                        }
                                        if (this.connectState == 2) {
                                                this.connectState = 4;
                                                MainCanvas.screenId = 10;
                                                this.showServiceMenu();
                                        }
                                        break;
                                }
                                // The card forms return to the top-up screen.
                                case 27:
                                case 29: {
                                        MainCanvas.screenId = 25;
                                        break;
                                }
                                case 38: {
                                        MainCanvas.screenId = 20;
                                        break;
                                }
                                case 40: {
                                        MainCanvas.screenId = 41;
                                        break;
                                }
                                }
                        } else {
                                // The cases left out above go to login with no list open.
                                MainCanvas.screenId = 15;
                                this.menuState = 0;
                        }
                        this.repaint();
                        return;
                }
                if (command == this.selectCommand) {
                        // Select works on whichever list is open.
                        final ScrollableList currentMenu = this.currentMenuList();
                        // An entry for which isGrayed is true is ignored.
                        if (currentMenu.isGrayed(currentMenu.selected)) {
                                return;
                        }
                        // Selected text, used by the text-matched default branch.
                        final String temp = currentMenu
                                        .getText(currentMenu.selected);
                        // Lists with a fixed meaning are handled by menuState. contactMenu,
                        // groupMenu, mainMenu, settings, account and service menus are matched by
                        // entry text in the default branch.
                        switch (this.menuState) {
                        case 7: {
                                // Code -1 is a room; any other code is an action. 1 is an
                                // unfiltered listing, 2 the search form, 3 the create form, 4 the
                                // next page and 5 the previous page.
                                if (this.currentMenu
                                                .getCode(this.currentMenu.selected) != -1) {
                                        if (this.currentMenu
                                                        .getCode(this.currentMenu.selected) == 1) {
                                                this.searchQuery = null;
                                                this.showConnectScreen("Комнаты", 0,
                                                                "Обработка...");
                                                this.connection.sendRoomSearch(null,
                                                                -1, null);
                                        } else if (this.currentMenu
                                                        .getCode(this.currentMenu.selected) == 2) {
                                                MainCanvas.screenId = 34;
                                                this.menuState = 0;
                                        } else if (this.currentMenu
                                                        .getCode(this.currentMenu.selected) == 3) {
                                                this.searchQuery = null;
                                                MainCanvas.screenId = 11;
                                                this.menuState = 0;
                                        } else if (this.currentMenu
                                                        .getCode(this.currentMenu.selected) == 4) {
                                                this.showConnectScreen("Комнаты", 0,
                                                                "Обработка...");
                                                this.connection
                                                                .sendRoomSearch(
                                                                                this.searchQuery,
                                                                                ++this.roomPage,
                                                                                null);
                                        } else if (this.currentMenu
                                                        .getCode(this.currentMenu.selected) == 5) {
                                                this.showConnectScreen("Комнаты", 0,
                                                                "Обработка...");
                                                this.connection
                                                                .sendRoomSearch(
                                                                                this.searchQuery,
                                                                                --this.roomPage,
                                                                                null);
                                        }
                                        this.repaint();
                                        return;
                                }
                                // A room entry (code -1) is saved to the recent list before
                                // joining. Progress returnState 7 makes Back return to the room list.
                                MainCanvas
                                                .addToRecentList(this.currentMenu
                                                                .getText(this.currentMenu.selected));
                                // The room name is then sent with 703.
                                this.showConnectScreen("Комнаты", 7,
                                                "Соединение с комнатой...");
                                this.connection
                                                .sendCommand(
                                                                (short) 703,
                                                                this.currentMenu
                                                                                .getText(this.currentMenu.selected));
                                return;
                        }
                        // Status list: the entry's icon id picks the status, 10 to 1, 11 to 4, 12
                        // to 3 and 14 to 99; an unknown icon keeps 1. For example, "Занят" has
                        // icon 12 and sends 3.
                        case 9: {
                                int status = 1;
                                switch (this.currentMenu
                                                .getIconId(this.currentMenu.selected)) {
                                case 10: {
                                        status = 1;
                                        break;
                                }
                                case 11: {
                                        status = 4;
                                        break;
                                }
                                case 12: {
                                        status = 3;
                                        break;
                                }
                                case 14: {
                                        status = 99;
                                        break;
                                }
                                }
                                this.showConnectScreen("Статус", 0,
                                                "Изменение статуса...");
                                this.connection.setStatus(status);
                                return;
                        }
                        // Chat choice: the label picks the protocol, 1, 4, 6 or 5 in list order,
                        // for the contact kept in selectedContact.
                        case 25: {
                                if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("mig33 Чат")) {
                                        this.chatManager.openChat(this.selectedContact, 1, 1);
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("MSN Чат")) {
                                        this.chatManager.openChat(this.selectedContact, 4, 1);
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Yahoo! Чат")) {
                                        this.chatManager.openChat(this.selectedContact, 6, 1);
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("AIM Чат")) {
                                        this.chatManager.openChat(this.selectedContact, 5, 1);
                                }
                                this.repaint();
                                return;
                        }
                        // Services list: the label sets serviceId, then the service menu opens
                        // over it.
                        case 27: {
                                if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("MSN")) {
                                        this.serviceId = 85;
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Yahoo!")) {
                                        this.serviceId = 86;
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("AIM")) {
                                        this.serviceId = 87;
                                }
                                this.showServiceMenu();
                                this.repaint();
                                return;
                        }
                        // Chat menu actions, matched by their text.
                        case 29: {
                                if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Список юзеров")) {
                                        // User list, private chat and kick all send 707 with the
                                        // room's chatId. Only inputPurpose (40, 41 or 39), the
                                        // title and the progress returnState differ.
                                        MainCanvas.inputPurpose = 40;
                                        this.showConnectScreen("Список юзеров",
                                                        this.menuState,
                                                        "Перепись пользователей...");
                                        this.connection.sendCommand((short) 707,
                                                        this.chatManager.getSession(this.chatManager.current).chatId);
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Пригласить пользователя")) {
                                        // Invite list: contacts of type 1 with a username, a
                                        // userStatus other than 99, and a name other than the
                                        // logged-in one in credentials[0]. The list is read under
                                        // the contactList lock.
                                        this.currentMenu = new ScrollableList(this, 32,
                                                        "Пригласить пользователя", 0);
                                        synchronized (this.contactList) {
                                                for (int i = 0; i < this.contactList.count; ++i) {
                                                        if (ContactList.getItem(i).type == 1
                                                                        && ContactList.getItem(i).username != null
                                                                        && ContactList.getItem(i).userStatus != 99
                                                                        && !ContactList.getItem(i).username
                                                                                        .equals(ConnectionThread.credentials[0])) {
                                                                this.currentMenu.addItem(-1,
                                                                                ContactList.getItem(i).username,
                                                                                (byte) 1, null, -1);
                                                        }
                                                }
                                        }
                                        // With no one to invite, a warning opens whose returnState 29
                                        // makes Back return to the friend menu.
                                        if (this.currentMenu.getCount() == 0) {
                                                this.showNotice(
                                                                "Из ваших контактов в онлайне никого нет.",
                                                                MainCanvas.inputPurpose,
                                                                "Внимание", 29,
                                                                MainCanvas.screenId, 21);
                                        } else {
                                                this.menuState = 32;
                                        }
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Приват")) {
                                        MainCanvas.inputPurpose = 41;
                                        this.showConnectScreen("Приват", 29,
                                                        "Обработка...");
                                        this.connection.sendCommand((short) 707,
                                                        this.chatManager.getSession(this.chatManager.current).chatId);
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Выкинуть пользователя")) {
                                        MainCanvas.inputPurpose = 39;
                                        this.showConnectScreen("Выкинуть пользователя",
                                                        29, "Обработка...");
                                        this.connection.sendCommand((short) 707,
                                                        this.chatManager.getSession(this.chatManager.current).chatId);
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Выйти из комнаты")) {
                                        // Leaving a room sends 704 with its chatId.
                                        this.showConnectScreen("Выйти из комнаты", 0,
                                                        "Обработка...");
                                        this.connection.sendCommand((short) 704,
                                                        this.chatManager.getSession(this.chatManager.current).chatId);
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Добавить в список")) {
                                        // Without a username, the members are fetched with 754
                                        // under purpose 42, and Select on menuState 35 with that
                                        // purpose then opens the add form for the chosen name.
                                        // With a username, the add form (4) opens already filled.
                                        if (this.chatManager.getSession(this.chatManager.current)
                                                        .getUsername() == null) {
                                                MainCanvas.inputPurpose = 42;
                                                this.showConnectScreen("Чат группы", 0,
                                                                "Обработка списка...");
                                                this.connection.sendCommand((short) 754,
                                                                this.chatManager.getSession(this.chatManager.current).chatId);
                                        } else {
                                                this.currentForm = new FormScreen(this,
                                                                "Добавить контакт  mig33", 4,
                                                                this.chatManager.getSession(
                                                                                this.chatManager.current)
                                                                                .getUsername());
                                                MainCanvas.screenId = 4;
                                                this.menuState = 0;
                                        }
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("В игнор-лист")) {
                                        // Ignoring asks first. Next with purpose 35 sends
                                        // setIgnored(true), and Back returns to the chat menu
                                        // stored as the dialog's returnState.
                                        MainCanvas.inputPurpose = 35;
                                        this.confirmMenu = new ScrollableList(this, 22,
                                                        "В игнор-лист", this.menuState);
                                        this.confirmMenu.setText(new StringBuffer(
                                                        "Вы уверены, что хотите блокировать ")
                                                        .append(this.chatManager.getSession(
                                                                        this.chatManager.current)
                                                                        .getUsername())
                                                        .append(" ?").toString());
                                        this.menuState = 22;
                                } else if (this.currentMenu.getText(this.currentMenu.selected)
                                                .equals("Закрыть чат")) {
                                        // Type 2 sessions are closed with a 753 request; other
                                        // sessions are closed locally.
                                        if (this.chatManager.getSession(this.chatManager.current).type == 2) {
                                                this.showConnectScreen("Выйти из комнаты", 0,
                                                                "Закрытие комнаты...");
                                                this.connection.sendCommand((short) 753,
                                                                this.chatManager.getSession(this.chatManager.current).chatId);
                                        } else {
                                                this.chatManager.closeChat();
                                                this.menuState = 0;
                                        }
                                }
                                this.repaint();
                                return;
                        }
                        // Kick list: the selected name is sent with the room's chatId.
                        case 30: {
                                this.showConnectScreen("Выкинуть пользователя", 0,
                                                "Попробуем...");
                                this.connection.kickUser(
                                                this.currentMenu.getText(this.currentMenu.selected),
                                                this.chatManager.getSession(this.chatManager.current).chatId);
                                return;
                        }
                        case 31: {
                                // Entry 0 asks for a name (purpose 38). Any other entry opens a
                                // private chat with protocol 1 for that name, with attribute 57
                                // set to the same name.
                                if (this.currentMenu.selected == 0) {
                                        MainCanvas.inputPurpose = 38;
                                        this.showTextBox(
                                                        "Ввести имя юзера",
                                                        "", 320, 0);
                                        return;
                                }
                                final Contact contact = new Contact(
                                                this.currentMenu
                                                                .getText(this.currentMenu.selected),
                                                1, 1, 0);
                                contact.setAttribute(57,
                                                this.currentMenu
                                                                .getText(this.currentMenu.selected));
                                this.chatManager.openChat(contact, 1, 1);
                                this.menuState = 0;
                                this.repaint();
                                return;
                        }
                        case 32: {
                                // Invite: with a chatId the invite goes into that chat and the
                                // username argument is null; without one, the session's username
                                // is passed.
                                this.showConnectScreen(
                                                "Пригласить пользователя",
                                                this.menuState,
                                                "Приглашение...");
                                this.connection
                                                .inviteUser(
                                                                (this.chatManager
                                                                                .getSession(this.chatManager.current)
                                                                                .chatId != null) ? null : this.chatManager
                                                                                .getSession(this.chatManager.current)
                                                                                .getUsername(),
                                                                this.currentMenu
                                                                                .getText(this.currentMenu.selected),
                                                                this.chatManager
                                                                                .getSession(this.chatManager.current).chatId);
                                return;
                        }
                        case 35: {
                                // Member list from "Добавить в список": only purpose 42 opens the
                                // add form.
                                if (MainCanvas.inputPurpose == 42) {
                                        this.currentForm = new FormScreen(this,
                                                        "Добавить контакт  mig33", 4,
                                                        this.currentMenu.getText(this.currentMenu.selected));
                                        MainCanvas.screenId = 4;
                                        this.menuState = 0;
                                }
                                this.repaint();
                                return;
                        }
                        default: {
                                if (temp.compareTo("Чат") == 0) {
                                        byte protocol = 1;
                                        // Captured now because the choice list (menuState 25)
                                        // opens chats for selectedContact.
                                        this.selectedContact = ContactList
                                                        .getItem(ContactList.getSelectedIndex());
                                        this.currentMenu = new ScrollableList(this, 25, "Чат",
                                                        this.menuState);
                                        // Each IM entry is offered only when that service is
                                        // enabled and the contact has an id there with status
                                        // other than 99. protocol ends as that of the last
                                        // entry added. With at most one entry the chat opens
                                        // directly, using protocol 1 when no IM entry was added.
                                        if (this.selectedContact.username != null
                                                        && this.selectedContact.userStatus != 99) {
                                                this.currentMenu.addItem(-1, "mig33 Чат",
                                                                (byte) 1, null, -1);
                                        }
                                        if (MainCanvas.msnEnabled
                                                        && this.selectedContact.msnName != null
                                                        && this.selectedContact.msnStatus != 99) {
                                                this.currentMenu.addItem(-1, "MSN Чат",
                                                                (byte) 1, null, -1);
                                                protocol = 4;
                                        }
                                        if (MainCanvas.yahooEnabled
                                                        && this.selectedContact.yahooId != null
                                                        && this.selectedContact.yahooStatus != 99) {
                                                this.currentMenu.addItem(-1, "Yahoo! Чат",
                                                                (byte) 1, null, -1);
                                                protocol = 6;
                                        }
                                        if (MainCanvas.aimEnabled
                                                        && this.selectedContact.aimName != null
                                                        && this.selectedContact.aimStatus != 99) {
                                                this.currentMenu.addItem(-1, "AIM Чат",
                                                                (byte) 1, null, -1);
                                                protocol = 5;
                                        }
                                        // More than one entry opens the choice list, which returns
                                        // to the contact menu.
                                        if (this.currentMenu.getCount() > 1) {
                                                this.menuState = 25;
                                        } else {
                                                this.chatManager.openChat(this.selectedContact,
                                                                protocol, 1);
                                        }
                                        this.repaint();
                                        return;
                                }
                                // Info builds form 9 and fills its text items from the contact,
                                // matched by label.
                                if (temp.compareTo("Инфо") == 0) {
                                        this.selectedContact = ContactList
                                                        .getItem(ContactList.getSelectedIndex());
                                        this.currentForm = new FormScreen(this,
                                                        "Инфо контакта", 9, null);
                                        // Only type-0 items are filled. The user field stays as
                                        // built when the contact has no username; the other fields
                                        // take the contact's values as they are.
                                        for (int i = 0; i < this.currentForm.getItemCount(); ++i) {
                                                if (this.currentForm.getItemType(i) == 0) {
                                                        if (this.currentForm.getLabel(i)
                                                                        .compareTo("Отображаемое имя") == 0) {
                                                                this.currentForm
                                                                                .setItemText(
                                                                                                i,
                                                                                                this.selectedContact.displayName);
                                                        } else if (this.currentForm
                                                                        .getLabel(i)
                                                                        .compareTo("Пользователь mig33") == 0
                                                                        && this.selectedContact.username != null) {
                                                                this.currentForm
                                                                                .setItemText(
                                                                                                i,
                                                                                                this.selectedContact.username);
                                                        } else if (this.currentForm
                                                                        .getLabel(i)
                                                                        .compareTo("Номер мобильного") == 0) {
                                                                this.currentForm
                                                                                .setItemText(
                                                                                                i,
                                                                                                this.selectedContact.mobileNumber);
                                                        } else if (this.currentForm
                                                                        .getLabel(i)
                                                                        .compareTo("MSN Имя пользователя") == 0) {
                                                                this.currentForm
                                                                                .setItemText(
                                                                                                i,
                                                                                                this.selectedContact.msnName);
                                                        } else if (this.currentForm
                                                                        .getLabel(i)
                                                                        .compareTo("Yahoo! ID") == 0) {
                                                                this.currentForm
                                                                                .setItemText(
                                                                                                i,
                                                                                                this.selectedContact.yahooId);
                                                        } else if (this.currentForm
                                                                        .getLabel(i)
                                                                        .compareTo("AIM Имя пользователя") == 0) {
                                                                this.currentForm
                                                                                .setItemText(
                                                                                                i,
                                                                                                this.selectedContact.aimName);
                                                        }
                                                }
                                        }
                                        // The form was built with mode 9 first, so paint keeps
                                        // these values.
                                        MainCanvas.screenId = 9;
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                // Login to the chosen service: 206 with 2, 4 or 3 for services 85,
                                // 86 and 87, the value 1 and showOffline. The progress returnState
                                // is the service menu.
                                if (temp.compareTo("Войти") == 0) {
                                        this.showConnectScreen(
                                                        "Соединение",
                                                        this.menuState,
                                                        new StringBuffer("Соединение с ")
                                                                        .append(this.serviceName())
                                                                        .toString());
                                        this.connection
                                                        .sendSetting((short) 206,
                                                                        (this.serviceId == 85) ? 2
                                                                                        : (this.serviceId == 86 ? 4
                                                                                                        : 3),
                                                                        1,
                                                                        MainCanvas.showOffline);
                                        return;
                                }
                                // Logout from the chosen service: 302 with the same service value,
                                // -1 and false.
                                if (temp.compareTo("Выйти") == 0) {
                                        this.showConnectScreen(
                                                        "Отключение",
                                                        this.menuState,
                                                        new StringBuffer("Отключение от")
                                                                        .append(this.serviceName())
                                                                        .toString());
                                        this.connection
                                                        .sendSetting((short) 302,
                                                                        (this.serviceId == 85) ? 2
                                                                                        : (this.serviceId == 86 ? 4
                                                                                                        : 3),
                                                                        -1, false);
                                        return;
                                }
                                if (temp.compareTo("Добавить/Изменить IM") == 0) {
                                        this.connectState = 2;
                                        // Without cached IM info, the info is requested first
                                        // (905) and this branch ends. The form is built only once
                                        // imSettings exists.
                                        if (this.imSettings == null) {
                                                this.showConnectScreen("IM Инфо",
                                                                this.menuState,
                                                                "Обработка инфы IM...");
                                                this.connection.sendSimple((short) 905);
                                                return;
                                        }
                                        // The form is prefilled from imSettings, with "" in place
                                        // of null: fields 15 and 16 for 85, 18 and 19 for 86, 21
                                        // and 22 for 87. It is built with mode 22 so paint keeps
                                        // it.
                                        if (this.serviceId == 85) {
                                                (this.currentForm = new FormScreen(this,
                                                                "MSN Настройки", 22, "MSN"))
                                                                .updateCredentials(
                                                                                (this.imSettings
                                                                                                .getString(15) != null) ? this.imSettings
                                                                                                .getString(15)
                                                                                                : "",
                                                                                (this.imSettings
                                                                                                .getString(16) != null) ? this.imSettings
                                                                                                .getString(16)
                                                                                                : "");
                                        } else if (this.serviceId == 86) {
                                                (this.currentForm = new FormScreen(this,
                                                                "Yahoo! Настройки", 22, "Yahoo!"))
                                                                .updateCredentials(
                                                                                (this.imSettings
                                                                                                .getString(18) != null) ? this.imSettings
                                                                                                .getString(18)
                                                                                                : "",
                                                                                (this.imSettings
                                                                                                .getString(19) != null) ? this.imSettings
                                                                                                .getString(19)
                                                                                                : "");
                                        } else if (this.serviceId == 87) {
                                                (this.currentForm = new FormScreen(this,
                                                                "AIM Настройки", 22, "AIM"))
                                                                .updateCredentials(
                                                                                (this.imSettings
                                                                                                .getString(21) != null) ? this.imSettings
                                                                                                .getString(21)
                                                                                                : "",
                                                                                (this.imSettings
                                                                                                .getString(22) != null) ? this.imSettings
                                                                                                .getString(22)
                                                                                                : "");
                                        }
                                        MainCanvas.screenId = 22;
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                // Fresh listing: the search, page and rooms are reset, and the
                                // recent room names are sent along.
                                if (temp.compareTo("Открыть комнаты") == 0) {
                                        this.searchQuery = null;
                                        this.roomPage = 1;
                                        this.rooms.removeAllElements();
                                        this.showConnectScreen("Комнаты", 0,
                                                        "Обработка...");
                                        this.connection.sendRoomSearch(null, -1,
                                                        MainCanvas.loadRecentList());
                                        return;
                                }
                                // Expand and collapse change the selected group under the
                                // contactList lock; only collapse also sets the changed flag.
                                if (temp.compareTo("Развернуть") == 0) {
                                        synchronized (this.contactList) {
                                                this.contactList.setCollapsed(false,
                                                                ContactList.getSelectedIndex());
                                        }
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Свернуть") == 0) {
                                        synchronized (this.contactList) {
                                                this.contactList.setCollapsed(true,
                                                                ContactList.getSelectedIndex());
                                                ContactList.setChanged(true);
                                        }
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                // Delete contact asks first (purpose 21); Next then sends 406 with
                                // the contact id. The extra sentence is added when the contact has
                                // an MSN name or a Yahoo! id.
                                if (temp.compareTo("Удалить контакт") == 0) {
                                        MainCanvas.inputPurpose = 21;
                                        this.selectedContact = ContactList
                                                        .getItem(ContactList.getSelectedIndex());
                                        (this.confirmMenu = new ScrollableList(this, 22,
                                                        "Удалить контакт?",
                                                        this.menuState)).setText(
                                                        new StringBuffer("Вы точно хотите удалить \"")
                                                                        .append(this.selectedContact.displayName)
                                                                        .append("\" с вашего листа контактов.")
                                                                        .append((this.selectedContact.msnName == null && this.selectedContact.yahooId == null) ? ""
                                                                                        : "Контакт так же будет удален из списка IM.")
                                                                        .toString());
                                        this.menuState = 22;
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Удалить группу") == 0) {
                                        this.selectedGroup = ContactList
                                                        .getItem(ContactList.getSelectedIndex());
                                        // A group can be deleted only when it has no members and
                                        // is not the last group. Either refusal shows a warning
                                        // whose returnState 2 returns to the group menu.
                                        if (this.selectedGroup.memberCount == 0) {
                                                if (this.contactList.getGroups().size() > 1) {
                                                        MainCanvas.inputPurpose = 22;
                                                        (this.confirmMenu = new ScrollableList(
                                                                        this, 22,
                                                                        "Удалить группу?",
                                                                        this.menuState))
                                                                        .setText(new StringBuffer("Вы точно хотите удалить группу \"")
                                                                                        .append(this.selectedGroup.groupName)
                                                                                        .append("\" с вашего листа контактов.")
                                                                                        .toString());
                                                        this.menuState = 22;
                                                } else {
                                                        this.showNotice(
                                                                        "У вас должна быть хоть одна группа.",
                                                                        MainCanvas.inputPurpose,
                                                                        "Внимание", 2,
                                                                        MainCanvas.screenId, 21);
                                                }
                                        } else {
                                                this.showNotice("Группа должна быть пустой.",
                                                                MainCanvas.inputPurpose,
                                                                "Внимание", 2,
                                                                MainCanvas.screenId, 21);
                                        }
                                        this.repaint();
                                        return;
                                }
                                // Exit from a menu logs out with 300. The Exit command on the
                                // login and first-run screens quits instead.
                                if (temp.compareTo("Выход") == 0) {
                                        this.showConnectScreen("Выход", 0, "Выход...");
                                        this.connection.sendSimple((short) 300);
                                        return;
                                }
                                if (temp.compareTo("О программе") == 0) {
                                        MainCanvas.screenId = 1;
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Позвонить") == 0) {
                                        // Form 17 is built with mode 17 before paint sees screen
                                        // 17, so the values filled here are kept.
                                        if (MainCanvas.activated) {
                                                boolean numberFilled = false;
                                                MainCanvas.screenId = 17;
                                                this.menuState = 0;
                                                this.currentForm = new FormScreen(this,
                                                                "Позвонить", 17, null);
                                                final Contact contact = ContactList
                                                                .getItem(ContactList.getSelectedIndex());
                                                for (int j = 0; j < this.currentForm
                                                                .getItemCount(); ++j) {
                                                        if (this.currentForm
                                                                        .getItemType(j) == 0) {
                                                                if (this.currentForm
                                                                                .getLabel(j) != null
                                                                                && this.currentForm
                                                                                                .getLabel(j)
                                                                                                .equals("На номер")) {
                                                                        // "На номер" is filled from the selected contact's
                                                                        // mobile number. It must come before "С номера" in
                                                                        // the form, or numberFilled is still false when "С
                                                                        // номера" is handled.
                                                                        if (contact.type == 1
                                                                                        && contact.mobileNumber != null) {
                                                                                this.currentForm
                                                                                                .setItemText(
                                                                                                                j,
                                                                                                                contact.mobileNumber);
                                                                                numberFilled = true;
                                                                        }
                                                                } else if (this.currentForm
                                                                                .getLabel(j) != null
                                                                                && this.currentForm
                                                                                                .getLabel(j)
                                                                                                .equals("С номера")) {
                                                                        this.currentForm
                                                                                        .setItemText(
                                                                                                        j,
                                                                                                        MainCanvas.phoneNumber);
                                                                        // Once both numbers are known, the selection jumps
                                                                        // ahead to the next type-5 item, so Next is the soft
                                                                        // key straight away.
                                                                        if (numberFilled) {
                                                                                while (this.currentForm
                                                                                                .getItemType(j) != 5) {
                                                                                        ++j;
                                                                                }
                                                                                this.currentForm
                                                                                                .select(j);
                                                                        }
                                                                }
                                                        }
                                                }
                                        } else {
                                                // Not activated: a confirm whose Next (purpose 23)
                                                // opens activation screen 41. addToListFlag set to
                                                // true makes leaving that screen return to the list.
                                                MainCanvas.addToListFlag = true;
                                                (this.confirmMenu = new ScrollableList(this, 22, "Инфа",
                                                                this.menuState)).setText("Сначала необходимо активировать аккаунт.");
                                                this.menuState = 22;
                                                MainCanvas.inputPurpose = 23;
                                        }
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Добавить контакт") == 0) {
                                        MainCanvas.screenId = 3;
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Пригласить друга") == 0) {
                                        MainCanvas.screenId = 23;
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                // Adding and renaming share one text box. The purpose, 0 or 10,
                                // decides the request on Next, and renaming keeps the group in
                                // selectedGroup.
                                if (temp.compareTo("Добавить группу") == 0
                                                || temp.compareTo("Переимен. группу") == 0) {
                                        if (temp.compareTo("Добавить группу") == 0) {
                                                MainCanvas.inputPurpose = 0;
                                        } else if (temp.compareTo("Переимен. группу") == 0) {
                                                MainCanvas.inputPurpose = 10;
                                                this.selectedGroup = ContactList
                                                                .getItem(ContactList.getSelectedIndex());
                                        }
                                        this.menuState = 0;
                                        this.showTextBox(
                                                        temp.equals("Добавить группу") ? "Имя группы" : "Новое имя группы",
                                                        "", 320, 0);
                                        return;
                                }
                                // SMS needs activation. A contact item is kept in selectedContact,
                                // so the number step can be prefilled with its mobile number;
                                // groups and other items start with an empty number.
                                if (temp.compareTo("Отправить SMS") == 0) {
                                        if (MainCanvas.activated) {
                                                MainCanvas.inputPurpose = 1;
                                                this.selectedContact = null;
                                                this.selectedGroup = null;
                                                if (ContactList
                                                                .getItem(ContactList.getSelectedIndex()).type == 1) {
                                                        this.selectedContact = ContactList
                                                                        .getItem(ContactList.getSelectedIndex());
                                                }
                                                this.menuState = 0;
                                                this.showTextBox("SMS Сообщение", "",
                                                                160, 0);
                                                return;
                                        }
                                        // Same activation confirm as for calls.
                                        MainCanvas.addToListFlag = true;
                                        MainCanvas.inputPurpose = 23;
                                        (this.confirmMenu = new ScrollableList(this, 22, "Инфа",
                                                        this.menuState)).setText("Сначала необходимо активировать аккаунт.");
                                        this.menuState = 22;
                                        this.repaint();
                                        return;
                                }
                                // Settings opens with entry 3 showing the current connection type.
                                if (temp.compareTo("Настройки") == 0) {
                                        this.menuState = 3;
                                        this.settingsMenu.reset();
                                        this.settingsMenu.setItem(3, -1, "Соедининие:", (byte) 2,
                                                        (Main.connectionType == Main.MODE_HTTP) ? "HTTP" : "TCP", -1);
                                        this.repaint();
                                        return;
                                }
                                // Move to group: the picker's returnState is the contact menu
                                // state, which Back restores. Done on screen 10 sends the move.
                                if (temp.compareTo("Переместить в группу") == 0) {
                                        this.selectedContact = ContactList
                                                        .getItem(ContactList.getSelectedIndex());
                                        this.showGroupPicker("Добавить в группу", this.menuState);
                                        this.menuState = 8;
                                        this.repaint();
                                        return;
                                }
                                // Status list; its icon ids are what the status branch maps to
                                // codes.
                                if (temp.compareTo("Статус") == 0) {
                                        (this.currentMenu = new ScrollableList(this, 9,
                                                        "Статус", 0)).addItem(10,
                                                        "Онлайн", (byte) 1, null, -1);
                                        this.currentMenu.addItem(11, "Отсутствую",
                                                        (byte) 1, null, -1);
                                        this.currentMenu.addItem(12, "Занят",
                                                        (byte) 1, null, -1);
                                        this.currentMenu.addItem(14, "Не в сети",
                                                        (byte) 1, null, -1);
                                        this.menuState = 9;
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Другие IM") == 0) {
                                        (this.currentMenu = new ScrollableList(this, 27,
                                                        "Другие IM", 0)).addItem(-1, "MSN",
                                                        (byte) 1, null, -1);
                                        this.currentMenu.addItem(-1, "Yahoo!",
                                                        (byte) 1, null, -1);
                                        this.currentMenu.addItem(-1, "AIM",
                                                        (byte) 1, null, -1);
                                        this.menuState = 27;
                                        this.repaint();
                                        return;
                                }
                                // Toggles 1 to 0 and any other value to 1, then refreshes entry 0
                                // from what was stored.
                                if (temp.compareTo("Сохр. пароль") == 0) {
                                        MainCanvas.saveSetting(1,
                                                        (MainCanvas.loadSetting(1) == 1) ? 0
                                                                        : 1);
                                        this.settingsMenu.setItem(
                                                        0,
                                                        -1,
                                                        "Сохр. пароль",
                                                        (byte) 1,
                                                        (MainCanvas.loadSetting(1) == 1) ? "ВКЛ"
                                                                        : "ВЫКЛ", -1);
                                        this.menuState = 3;
                                        this.repaint();
                                        return;
                                }
                                // Toggles 1 to 2 and any other value to 1; only 1 shows "ВКЛ".
                                if (temp.compareTo("Звук") == 0) {
                                        MainCanvas.saveSetting(2,
                                                        (MainCanvas.loadSetting(2) == 1) ? 2
                                                                        : 1);
                                        this.settingsMenu.setItem(1, -1, "Звук", (byte) 1, (MainCanvas.loadSetting(2) == 1) ? "ВКЛ" : "ВЫКЛ", -1);
                                        this.menuState = 3;
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Мой аккаунт") == 0) {
                                        this.showMyAccountMenu();
                                        this.repaint();
                                        return;
                                }
                                // Balance is requested with 901; the progress list returns to the
                                // account list.
                                if (temp.compareTo("Мой балланс") == 0) {
                                        this.showConnectScreen("Балланс аккаунта", this.menuState, "Обработка балланса...");
                                        this.connection.sendSimple((short) 901);
                                        return;
                                }
                                if (temp.compareTo("Изменить пароль") == 0) {
                                        MainCanvas.screenId = 5;
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                if (temp.compareTo("Пополнить балланс") == 0) {
                                        MainCanvas.screenId = 25;
                                        this.menuState = 0;
                                        this.repaint();
                                        return;
                                }
                                // Delete IM asks first (purpose 30) with returnState 24, so Back
                                // rebuilds the service menu.
                                if (temp.compareTo("Удалить IM") == 0) {
                                        MainCanvas.inputPurpose = 30;
                                        (this.confirmMenu = new ScrollableList(this, 22, "Удалить IM",
                                                        24)).setText(new StringBuffer("Удаление ")
                                                        .append(this.serviceName())
                                                        .append(" IM удалит все ")
                                                        .append(this.serviceName())
                                                        .append("контакты и данные для входа, для этого IM")
                                                        .toString());
                                        this.menuState = 22;
                                        this.repaint();
                                        return;
                                }
                                // The ignore list is requested; Back on the progress list returns
                                // to settings.
                                if (temp.compareTo("Игнор-лист") == 0) {
                                        this.showConnectScreen("Игнор-лист",
                                                        this.menuState, "Обработка...");
                                        this.connection.requestIgnoreList();
                                        return;
                                }
                                // Texts that match no entry do nothing.
                                break;
                        }
                        }
                        return;
                }
                // Write opens the message editor with Send and Back, under purpose 7. Send is
                // handled together with Next below.
                if (command == this.writeCommand) {
                        MainCanvas.inputPurpose = 7;
                        this.menuState = 0;
                        (this.inputBox = new TextBox("", "", 320, 0))
                                        .addCommand(this.sendCommand);
                        this.inputBox.addCommand(this.backCommand);
                        this.inputBox.setCommandListener(this);
                        this.inputBox.setTitle("Сообщение:");
                        this.display.setCurrent(this.inputBox);
                        this.defaultCommand = this.sendCommand;
                        return;
                }
                // Done finishes a group choice.
                if (command == this.doneCommand) {
                        if (MainCanvas.screenId == 3) {
                                // Add by phone: the selected add-form item is the mobile-number
                                // item that started the flow. The name comes from the last text
                                // box and the number from targetNumber.
                                if (this.currentForm.getLabel(this.currentForm.selected)
                                                .equals("Номер мобильного")) {
                                        this.showConnectScreen("Добавить контакт", 8,
                                                        "Обработка...");
                                        this.connection.sendContactAction(
                                                        this.inputBox.getString(),
                                                        MainCanvas.targetNumber, null, null, null,
                                                        null,
                                                        this.groupPicker.getCode(this.groupPicker.selected),
                                                        false);
                                        return;
                                }
                        } else {
                                // Move to group: the contact kept in selectedContact goes to the
                                // chosen group.
                                if (MainCanvas.screenId == 10) {
                                        this.showConnectScreen("Переместить в группу", 8,
                                                        "Обработка...");
                                        this.connection.moveContact(this.selectedContact.id,
                                                        this.groupPicker.getCode(this.groupPicker.selected));
                                        return;
                                }
                                // Add by user id: the id and the share-phone flag were parked in
                                // targetNumber and addToListFlag when form 4 was submitted.
                                if (MainCanvas.screenId == 4) {
                                        this.showConnectScreen("Добавить контакт", 0,
                                                        "Обработка...");
                                        this.connection.sendContactAction(null, null,
                                                        MainCanvas.targetNumber, null, null, null,
                                                        this.groupPicker.getCode(this.groupPicker.selected),
                                                        MainCanvas.addToListFlag);
                                        return;
                                }
                                // Accepting a request sends the flags from the request form and
                                // the chosen group.
                                if (MainCanvas.screenId == 8) {
                                        this.showConnectScreen("Принять контакт", 0,
                                                        "Обработка...");
                                        this.connection.sendConfirmation(
                                                        this.pendingRequests.firstElement().toString(),
                                                        MainCanvas.addToListFlag,
                                                        MainCanvas.sharePhoneFlag,
                                                        this.groupPicker.getCode(this.groupPicker.selected));
                                        return;
                                }
                        }
                        return;
                }
                // Change edits the selected form item.
                if (command == this.changeCommand) {
                        // 50 is the default purpose; the screens below replace it.
                        MainCanvas.inputPurpose = 50;
                        switch (MainCanvas.screenId) {
                        case 4:
                        case 9:
                        case 15:
                        case 22:
                        case 30: {
                                // Types 0 and 1 open an editor, and type 6 flips its check. Any
                                // other type does nothing.
                                if (this.currentForm.getItemType(this.currentForm.selected) != 0
                                                && this.currentForm.getItemType(this.currentForm.selected) != 1) {
                                        if (this.currentForm.getItemType(this.currentForm.selected) == 6) {
                                                this.currentForm.setChecked(this.currentForm.selected,
                                                                !this.currentForm.isChecked(this.currentForm.selected));
                                                this.repaint();
                                                return;
                                        }
                                        break;
                                }
                                if (MainCanvas.screenId == 9) {
                                        MainCanvas.inputPurpose = 11;
                                } else if (MainCanvas.screenId == 15) {
                                        MainCanvas.inputPurpose = 9;
                                } else if (MainCanvas.screenId == 22) {
                                        MainCanvas.inputPurpose = 25;
                                }
                                // The mobile number gets PHONENUMBER (3) and "Пароль" gets
                                // PASSWORD (65536), except on registration (30). Everything else
                                // gets ANY (0).
                                this.showTextBox(
                                                this.currentForm.getLabel(this.currentForm.selected),
                                                this.currentForm.getText(this.currentForm.selected) != null ? this.currentForm
                                                                .getText(this.currentForm.selected) : "",
                                                320,
                                                this.currentForm.getLabel(this.currentForm.selected)
                                                                .equals("Номер мобильного") ? 3
                                                                : this.currentForm.getLabel(this.currentForm.selected)
                                                                                .equals("Пароль")
                                                                                && MainCanvas.screenId != 30 ? 65536
                                                                                : 0);
                                return;
                        }
                        // Request form: the selected checkbox flips.
                        case 8: {
                                this.infoForm.setChecked(this.infoForm.selected,
                                                !this.infoForm.isChecked(this.infoForm.selected));
                                this.repaint();
                                return;
                        }
                        default: {
                                // Other form screens use purpose 27 unless a screen below sets
                                // another.
                                MainCanvas.inputPurpose = 27;
                                int constraints = 0;
                                if (MainCanvas.screenId == 23) {
                                        if (this.currentForm.getLabel(this.currentForm.selected)
                                                        .equals("Номер мобильного")) {
                                                constraints = 3;
                                        }
                                } else if (MainCanvas.screenId == 17) {
                                        MainCanvas.inputPurpose = 6;
                                        constraints = 3;
                                } else if (MainCanvas.screenId == 29) {
                                        if (!this.currentForm.getLabel(this.currentForm.selected)
                                                        .equals("Имя на карте")
                                                        && !this.currentForm.getLabel(this.currentForm.selected)
                                                                        .equals("Номер кредитной карты")) {
                                                constraints = 2;
                                        }
                                } else if (MainCanvas.screenId == 40) {
                                        MainCanvas.inputPurpose = 15;
                                        constraints = 3;
                                } else if (MainCanvas.screenId == 14) {
                                        MainCanvas.inputPurpose = 24;
                                        constraints = 3;
                                } else if (MainCanvas.screenId == 38
                                                ? !this.currentForm.getLabel(this.currentForm.selected)
                                                                .equals("Имя получателя")
                                                : MainCanvas.screenId == 13
                                                                && this.currentForm.getLabel(this.currentForm.selected)
                                                                                .equals("Порт")) {
                                        constraints = 2;
                                }
                                this.showTextBox(
                                                this.currentForm.getLabel(this.currentForm.selected),
                                                this.currentForm.getText(this.currentForm.selected) != null ? this.currentForm
                                                                .getText(this.currentForm.selected) : "",
                                                320, constraints);
                                return;
                        }
                        }
                        return;
                }
                // Exit on the login and first-run screens quits; anywhere else it logs out with
                // 300.
                if (command == this.exitCommand) {
                        if (MainCanvas.screenId != 15 && MainCanvas.screenId != 42) {
                                this.showConnectScreen("Выход", 0, "Выход...");
                                this.connection.sendSimple((short) 300);
                                return;
                        }
                        this.midlet.exit();
                        return;
                }
                // Only Next and Send remain at this point.
                if (command != this.nextCommand && command != this.sendCommand) {
                        return;
                }
                // A list is open, so Next answers its dialog, chosen by inputPurpose. This branch
                // is also taken from a text box opened while a list stays open, such as the name
                // box of purpose 38 over list 31.
                if (this.menuState > 0) {
                        switch (MainCanvas.inputPurpose) {
                        // These purposes just close the list; 12 also goes to login.
                        case 12:
                        case 16:
                        case 26:
                        case 44: {
                                this.menuState = 0;
                                if (MainCanvas.inputPurpose == 12) {
                                        MainCanvas.screenId = 15;
                                }
                                break;
                        }
                        // Confirms the server notice and resumes connect past it.
                        case 14: {
                                MainCanvas.pendingNotice = null;
                                this.menuState = 0;
                                MainCanvas.inputPurpose = 0;
                                this.connect(3);
                                break;
                        }
                        // Sends the code request 205 with the box text after trimming a trailing
                        // NUL. Empty input does nothing.
                        case 15: {
                                if (this.inputBox.getString() != null
                                                && this.inputBox.getString().length() > 0) {
                                        this.trimInput();
                                        this.showConnectScreen(
                                                        "Отправить код", 0,
                                                        "Отправка кода активации...");
                                        this.connection.sendCommand((short) 205,
                                                        this.inputBox.getString());
                                }
                                return;
                        }
                        // false resumes connect at stage 1. true is cleared and the list is shown.
                        case 18: {
                                if (!MainCanvas.addToListFlag) {
                                        this.connect(1);
                                        break;
                                }
                                MainCanvas.addToListFlag = false;
                                MainCanvas.screenId = 10;
                                this.menuState = 0;
                                break;
                        }
                        case 19: {
                                this.menuState = 3;
                                break;
                        }
                        // Confirms the HTTP notice from connect(0); stage 1 skips that check.
                        case 20: {
                                this.connect(1);
                                break;
                        }
                        // Deletes the contact with 406 and the contact id.
                        case 21: {
                                this.showConnectScreen("Удалить контакт", 0, "Обработка...");
                                this.connection.sendCode((short) 406, this.selectedContact.id);
                                return;
                        }
                        // Deletes the group with 409 and the group id.
                        case 22: {
                                this.showConnectScreen("Удалить группу", 0, "Обработка...");
                                this.connection.sendCode((short) 409, this.selectedGroup.groupId);
                                return;
                        }
                        // The activation confirm goes to activation screen 41.
                        case 23: {
                                MainCanvas.screenId = 41;
                                this.menuState = 0;
                                break;
                        }
                        case 29: {
                                this.showConnectScreen("Позвонить", 0, "Отправляю дозвон...");
                                // The call dialog uses targetNumber and callToNumber. sendCall's
                                // last argument is 0 here and 1 from the call form.
                                this.connection.sendCall(MainCanvas.targetNumber, MainCanvas.callToNumber, 0);
                                break;
                        }
                        // Delete IM: the service's name and password in imSettings are set to ""
                        // and the packet is sent. connectState 3 marks this.
                        case 30: {
                                this.connectState = 3;
                                if (this.imSettings == null) {
                                        this.imSettings = new Packet((short) 906);
                                }
                                if (this.serviceId == 85) {
                                        this.showConnectScreen("Удалить IM", this.menuState, "Удалие MSN...");
                                        this.imSettings.put(new Property(15, ""));
                                        this.imSettings.put(new Property(16, ""));
                                } else if (this.serviceId == 86) {
                                        this.showConnectScreen("Удалить IM", this.menuState, "Удалие Yahoo!...");
                                        this.imSettings.put(new Property(18, ""));
                                        this.imSettings.put(new Property(19, ""));
                                } else if (this.serviceId == 87) {
                                        this.showConnectScreen("Удалить IM", this.menuState, "Удалие AIM...");
                                        this.imSettings.put(new Property(21, ""));
                                        this.imSettings.put(new Property(22, ""));
                                }
                                this.connection.sendImSettings();
                                break;
                        }
                        // Returns to the account list.
                        case 34: {
                                this.showMyAccountMenu();
                                break;
                        }
                        // Ignores the chat partner; the progress list returns to the chat menu.
                        case 35: {
                                this.showConnectScreen("В игнор-лист", 29, "Обработка...");
                                this.connection.setIgnored(this.chatManager
                                                .getSession(this.chatManager.current).getUsername(), true);
                                break;
                        }
                        // Opens a private chat with the typed name in lower case. With an empty
                        // name nothing opens.
                        case 38: {
                                if (this.inputBox.getString() != null
                                                && this.inputBox.getString().length() > 0) {
                                        final Contact contact = new Contact(
                                                        this.inputBox.getString().toLowerCase(),
                                                        1, 1, 0);
                                        contact.setAttribute(57,
                                                        this.inputBox.getString().toLowerCase());
                                        this.chatManager.openChat(contact, 1, 1);
                                        this.display.setCurrent(this);
                                }
                                break;
                        }
                        case 43: {
                                // Closing a notice restores the menu state saved in its returnState.
                                this.menuState = this.noticeMenu.returnState;
                                break;
                        }
                        // Second pass of a two-step form. The list closes and Next runs again on
                        // the canvas, where the form branch sees purpose 45 or 46 and sends the
                        // final request.
                        case 45:
                        case 46: {
                                this.menuState = 0;
                                this.commandAction(this.nextCommand, this);
                                break;
                        }
                        }
                        this.repaint();
                        return;
                }
                // Next or Send in a text box, decided by purpose.
                if (this.display.getCurrent() == this.inputBox) {
                        switch (MainCanvas.inputPurpose) {
                        case 0:
                        // New group (0) or rename (10). Empty input leaves the box open.
                        case 10: {
                                if (this.inputBox.getString() != null
                                                && this.inputBox.getString().length() > 0) {
                                        if (MainCanvas.inputPurpose == 0) {
                                                this.showConnectScreen("Добавить группу", 0,
                                                                "Обработка...");
                                                this.connection.addGroup(this.inputBox.getString());
                                                return;
                                        }
                                        if (MainCanvas.inputPurpose == 10) {
                                                this.showConnectScreen("Обновить", 0,
                                                                "Обработка...");
                                                this.connection.renameGroup(this.inputBox.getString(),
                                                                this.selectedGroup.groupId);
                                        }
                                }
                                return;
                        }
                        // SMS text step: the text is kept in targetNumber, and the number is asked
                        // for, prefilled from the contact's mobile number.
                        case 1: {
                                MainCanvas.targetNumber = this.inputBox.getString();
                                MainCanvas.inputPurpose = 2;
                                this.showTextBox(
                                                "Номер мобильного",
                                                (this.selectedContact != null && this.selectedContact.mobileNumber != null) ? this.selectedContact.mobileNumber
                                                                : "",
                                                320, 3);
                                return;
                        }
                        // SMS number step: sends with the number from the box and the text from
                        // targetNumber.
                        case 2: {
                                if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
                                        this.trimInput();
                                        this.showConnectScreen("SMS", 0, "Отправка SMS...");
                                        this.connection.sendMessageTo((short) 2, this.inputBox.getString(), -1, MainCanvas.targetNumber);
                                }
                                return;
                        }
                        // Add-by-phone number: it is kept in targetNumber, then the name is asked
                        // for. Empty input leaves the box open.
                        case 4: {
                                if (this.inputBox.getString().length() > 0) {
                                        this.trimInput();
                                        MainCanvas.targetNumber = this.inputBox.getString();
                                        MainCanvas.inputPurpose = 5;
                                        this.showTextBox(
                                                        "Отображаемое имя",
                                                        "", 320, 0);
                                }
                                return;
                        }
                        // Add-by-phone name: with more than one group the picker opens and Done
                        // finishes. Otherwise the request goes out with the first group's id.
                        case 5: {
                                if (this.showGroupPicker("Добавить в группу",
                                                this.menuState) > 1) {
                                        this.menuState = 8;
                                        break;
                                }
                                this.showConnectScreen("Добавить контакт", 0,
                                                "Обработка...");
                                this.connection.sendContactAction(this.inputBox.getString(),
                                                MainCanvas.targetNumber, null, null, null, null,
                                                this.groupPicker.getCode(0), false);
                                return;
                        }
                        // Field edits put the text into the selected item. A box titled "Имя
                        // пользователя" is stored in lower case; any other box first loses a
                        // trailing NUL.
                        case 6:
                        case 8:
                        case 9:
                        case 11:
                        case 15:
                        case 24:
                        case 25:
                        case 27: {
                                if (this.inputBox
                                                .getTitle()
                                                .equals("Имя пользователя")) {
                                        this.currentForm
                                                        .setItemText(
                                                                        this.currentForm.selected,
                                                                        this.inputBox
                                                                                        .getString().toLowerCase());
                                        break;
                                }
                                this.trimInput();
                                this.currentForm
                                                .setItemText(
                                                                this.currentForm.selected,
                                                                this.inputBox
                                                                                .getString());
                                break;
                        }
                        // Chat message: the trimmed text is added to the session as from
                        // credentials[0], then sent by chatId if there is one. Otherwise it goes
                        // by contact id with the address for the protocol (1 username, 4 MSN name,
                        // 5 AIM name, 6 Yahoo! id), else by username. Blank text leaves the editor
                        // open.
                        case 7: {
                                final String message = this.inputBox.getString().trim();
                                if (message.length() > 0) {
                                        synchronized (this.chatManager) {
                                                final Session session = this.chatManager
                                                                .getSession(this.chatManager.current);
                                                session.addMessage(0, ConnectionThread.credentials[0], message);
                                                if (session.chatId != null) {
                                                        this.connection.sendChatMessage((short) session.protocol,
                                                                        session.chatId, message, session.type);
                                                } else if (session.getContactId() != -1) {
                                                        String address = null;
                                                        switch (session.protocol) {
                                                        case 1: {
                                                                address = session.getUsername();
                                                                break;
                                                        }
                                                        case 4: {
                                                                address = session.getMsnName();
                                                                break;
                                                        }
                                                        case 5: {
                                                                address = session.getAimName();
                                                                break;
                                                        }
                                                        case 6: {
                                                                address = session.getYahooId();
                                                                break;
                                                        }
                                                        }
                                                        this.connection.sendMessageTo((short) session.protocol,
                                                                        address, session.getContactId(), message);
                                                } else if (session.getUsername() != null) {
                                                        this.connection.sendMessageTo((short) session.protocol,
                                                                        session.getUsername(), -1, message);
                                                }
                                        }
                                        // After sending, the chat screen is shown again.
                                        MainCanvas.screenId = 6;
                                        break;
                                }
                                return;
                        }
                        // The activation code is sent with 204.
                        case 13: {
                                if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
                                        this.showConnectScreen("Активация аккаунта", 0, "Обработка...");
                                        this.connection.sendCommand((short) 204, this.inputBox.getString());
                                }
                                break;
                        }
                        // Add by IM id: the trimmed id goes in the fifth argument for MSN, the
                        // sixth for Yahoo! and the fourth for AIM, with group -1.
                        case 31: {
                                if (this.inputBox.getString() != null
                                                && this.inputBox.getString()
                                                                .length() > 0) {
                                        if (this.currentForm.getLabel(
                                                        this.currentForm.selected)
                                                        .equals("MSN")) {
                                                this.showConnectScreen(
                                                                "Добавить контакт",
                                                                0,
                                                                "Обработка...");
                                                this.connection
                                                                .sendContactAction(
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                this.inputBox
                                                                                                .getString()
                                                                                                .trim(),
                                                                                null,
                                                                                -1,
                                                                                false);
                                        } else if (this.currentForm
                                                        .getLabel(
                                                                        this.currentForm.selected)
                                                        .equals("Yahoo!")) {
                                                this.showConnectScreen(
                                                                "Добавить контакт",
                                                                0,
                                                                "Обработка...");
                                                this.connection
                                                                .sendContactAction(
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                this.inputBox
                                                                                                .getString()
                                                                                                .trim(),
                                                                                -1,
                                                                                false);
                                        } else if (this.currentForm
                                                        .getLabel(
                                                                        this.currentForm.selected)
                                                        .equals("AIM")) {
                                                this.showConnectScreen(
                                                                "Добавить контакт",
                                                                0,
                                                                "Обработка...");
                                                this.connection
                                                                .sendContactAction(
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                this.inputBox
                                                                                                .getString()
                                                                                                .trim(),
                                                                                null,
                                                                                null,
                                                                                -1,
                                                                                false);
                                        }
                                }
                                return;
                        }
                        // Generic edit: the two name labels are stored in lower case.
                        case 50: {
                                if (!this.currentForm.getLabel(this.currentForm.selected)
                                                .equals("Пользователь mig33")
                                                && !this.currentForm.getLabel(this.currentForm.selected)
                                                                .equals("Имя получателя")) {
                                        this.currentForm.setItemText(this.currentForm.selected,
                                                        this.inputBox.getString());
                                        break;
                                }
                                this.currentForm.setItemText(this.currentForm.selected,
                                                this.inputBox.getString().toLowerCase());
                                break;
                        }
                        }
                        // Every case that breaks ends back on the canvas.
                        this.display.setCurrent(this);
                        this.repaint();
                        return;
                }
                // Next on the canvas with no list open acts on the form.
                switch (MainCanvas.screenId) {
                case 3:
                case 4:
                case 5:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 17:
                case 22:
                case 23:
                case 25:
                case 27:
                case 29:
                case 30:
                case 34:
                case 38:
                case 40:
                case 41: {
                        // A fresh error list for each submission, so messages from an earlier
                        // attempt are gone.
                        this.errorMenu = new ScrollableList(this, 21, "Ошибка", 0);
                        // The help item's screen picks the help id: 17 gives 4, 30 gives 5, 11
                        // gives 2, 34 gives 1, 27 gives 6, 38 gives 17 and 29 gives 3.
                        if (this.currentForm.getLabel(this.currentForm.selected).compareTo("Помощь") == 0) {
                                if (MainCanvas.screenId == 17) {
                                        this.showConnectScreen("Позвонить", 0, "Обработка помощи...");
                                        this.connection.requestHelp(4);
                                } else if (MainCanvas.screenId == 30) {
                                        this.showConnectScreen("Регистрация", 0, "Обработка помощи...");
                                        this.connection.requestHelp(5);
                                } else if (MainCanvas.screenId == 11) {
                                        this.showConnectScreen("Создать комнату", 0, "Обработка помощи...");
                                        this.connection.requestHelp(2);
                                } else if (MainCanvas.screenId == 34) {
                                        this.showConnectScreen("Поиск комнаты", 0, "Обработка помощи...");
                                        this.connection.requestHelp(1);
                                } else if (MainCanvas.screenId == 27) {
                                        this.showConnectScreen("Карта предоплаты", 0, "Обработка помощи...");
                                        this.connection.requestHelp(6);
                                } else if (MainCanvas.screenId == 38) {
                                        this.showConnectScreen("Перевод балланса", 0, "Обработка помощи...");
                                        this.connection.requestHelp(17);
                                } else if (MainCanvas.screenId == 29) {
                                        this.showConnectScreen("Кредитная карта", 0, "Обработка помощи...");
                                        this.connection.requestHelp(3);
                                }
                        } else if (this.currentForm.getLabel(this.currentForm.selected).equals("mig33rus")) {
                                // An item labelled with the start-up form title opens the add form
                                // (4).
                                MainCanvas.screenId = 4;
                        } else {
                                // A type-5 mobile item starts add by phone: the number box
                                // (purpose 4), then the name box (5), then the group choice.
                                if (this.currentForm.getLabel(this.currentForm.selected).equals("Номер мобильного")
                                                && this.currentForm.getItemType(this.currentForm.selected) == 5) {
                                        MainCanvas.inputPurpose = 4;
                                        this.showTextBox("Номер мобильного", "", 320, 3);
                                        return;
                                }
                                // MSN and AIM items ask for an id to add under purpose 31; the
                                // Yahoo! item does so only on screen 3.
                                if (this.currentForm.getLabel(this.currentForm.selected).equals("MSN")) {
                                        MainCanvas.inputPurpose = 31;
                                        this.showTextBox("MSN Имя пользователя", "", 320, 0);
                                        return;
                                }
                                if (this.currentForm.getLabel(this.currentForm.selected).equals("AIM")) {
                                        MainCanvas.inputPurpose = 31;
                                        this.showTextBox("AIM Имя пользователя", "", 320, 0);
                                        return;
                                }
                                if (this.currentForm.getLabel(this.currentForm.selected).equals("Yahoo!")
                                                && MainCanvas.screenId == 3) {
                                        MainCanvas.inputPurpose = 31;
                                        this.showTextBox("Yahoo! ID", "", 320, 0);
                                        return;
                                }
                                // Opens the connection choice, which now gets the "Тип соединения"
                                // title.
                                if (this.currentForm.getLabel(this.currentForm.selected).equals("Тип соединения")) {
                                        MainCanvas.connectionTypeSet = true;
                                        MainCanvas.screenId = 42;
                                        this.repaint();
                                        return;
                                }
                                // The code box is NUMERIC (2); Next sends it with 204.
                                if (this.currentForm.getLabel(this.currentForm.selected).equals("Введите код")) {
                                        MainCanvas.inputPurpose = 13;
                                        this.showTextBox("Введите код", "", 320, 2);
                                        return;
                                }
                                if (this.currentForm.getLabel(this.currentForm.selected).equals("Отправить код")) {
                                        MainCanvas.screenId = 40;
                                } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Напомнить позже")) {
                                        // false resumes connect at stage 2, past the activation
                                        // check; true returns to the list.
                                        if (!MainCanvas.addToListFlag) {
                                                this.connect(2);
                                        } else {
                                                MainCanvas.addToListFlag = false;
                                                MainCanvas.screenId = 10;
                                        }
                                } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Забыл пароль")) {
                                        MainCanvas.screenId = 14;
                                } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Кредитная карта")) {
                                        MainCanvas.screenId = 29;
                                } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Карта предоплаты")) {
                                        MainCanvas.screenId = 27;
                                } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Зарегистрировать")) {
                                        MainCanvas.screenId = 30;
                                } else if (!this.currentForm.getLabel(this.currentForm.selected).equals("Отправить деньги")) {
                                        // Values read from the form by label. Each stays null when
                                        // its field is missing, or optional and empty.
                                        boolean success = true;
                                        boolean sharePhone = false;
                                        String username = null;
                                        String password = null;
                                        String mobile = null;
                                        String toNumber = null;
                                        String fromNumber = null;
                                        String cardNumber = null;
                                        String expiry = null;
                                        String cvn = null;
                                        String newPass = null;
                                        String roomName = null;
                                        String mig33Id = null;
                                        String displayName = null;
                                        String msnId = null;
                                        String cardCode = null;
                                        String amount = null;
                                        String yahooId = null;
                                        String server = null;
                                        String port = null;
                                        String aimId = null;
                                        // The first required field found empty adds "<label>
                                        // необходимо указать." and stops the scan, so each pass
                                        // adds one message at most. On contact info (9) the user,
                                        // amount, receipt-number and mobile fields may be left
                                        // empty.
                                        for (int i = 0; i < this.currentForm.getItemCount(); ++i) {
                                                final String label = this.currentForm.getLabel(i);
                                                final String text = this.currentForm.getText(i);
                                                final boolean hasText = text != null
                                                                && text.length() > 0;
                                                if (this.currentForm.getItemType(i) == 0) {
                                                        if (label.equals("Имя пользователя")
                                                                        || label.equals("Имя получателя")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                username = text;
                                                                // On login (15) the user name is also the login id.
                                                                if (MainCanvas.screenId == 15) {
                                                                        mig33Id = text;
                                                                }
                                                        } else if (label.equals("Отображаемое имя") || label.equals("Имя на карте") || label.equals("Ваше имя")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                displayName = text;
                                                        } else if (label.equals("Пользователь mig33")) {
                                                                if (hasText) {
                                                                        mig33Id = text;
                                                                } else if (MainCanvas.screenId != 9) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                        } else if (label.equals(MainCanvas.amountLabel)) {
                                                                if (hasText) {
                                                                        amount = text;
                                                                } else if (MainCanvas.screenId != 9) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                        } else if (label.equals("Номер получения")) {
                                                                if (hasText) {
                                                                        cardCode = text;
                                                                } else if (MainCanvas.screenId != 9) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                        } else if (label.equals("MSN Имя пользователя")) {
                                                                if (hasText) {
                                                                        msnId = text;
                                                                }
                                                        } else if (label.equals("AIM Имя пользователя")) {
                                                                if (hasText) {
                                                                        aimId = text;
                                                                }
                                                        } else if (label.equals("Yahoo! ID")) {
                                                                if (hasText) {
                                                                        yahooId = text;
                                                                }
                                                        } else if (label.equals("Пароль")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                password = text;
                                                        } else if (label.equals("Номер мобильного")) {
                                                                if (hasText) {
                                                                        mobile = text;
                                                                } else if (MainCanvas.screenId != 9) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                        } else if (label.equals("На номер")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                toNumber = text;
                                                        } else if (label.equals("С номера")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                fromNumber = text;
                                                        } else if (label.equals("Номер кредитной карты")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                cardNumber = text;
                                                        } else if (label.equals("Срок действия (ММГГ)")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                expiry = text;
                                                        } else if (label.equals("Номер верификации (CVN)")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                cvn = text;
                                                        } else if (label.equals("Новый пароль")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                newPass = text;
                                                        } else if (label.equals("Имя комнаты") || label.equals("Имя новой комнаты")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                roomName = text;
                                                        } else if (label.equals("Номер")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                cardCode = text;
                                                        } else if (label.equals("Сервер")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                server = text;
                                                        } else if (label.equals("Порт")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                port = text;
                                                        }
                                                } else if (this.currentForm.getItemType(i) == 1) {
                                                        if (label.equals("Пароль")) {
                                                                if (!hasText) {
                                                                        success = false;
                                                                        this.errorMenu.addText(new StringBuffer(String.valueOf(label)).append(" необходимо указать.").toString());
                                                                        break;
                                                                }
                                                                password = text;
                                                        }
                                                } else if (this.currentForm.getItemType(i) == 6) {
                                                        // The terms box must be checked.
                                                        if (text.equals("TC")) {
                                                                if (!this.currentForm.isChecked(i)) {
                                                                        success = false;
                                                                        this.errorMenu.addText("Вы должны согласится с условиями.");
                                                                        break;
                                                                }
                                                        } else if (text.equals("Передать номер мобильного")) {
                                                                sharePhone = this.currentForm.isChecked(i);
                                                        } else if (text.equals("Сохр. пароль")) {
                                                                MainCanvas.saveSetting(1, this.currentForm.isChecked(i) ? 1 : 0);
                                                                this.settingsMenu.setItem(0, -1, "Сохр. пароль", (byte) 1, (MainCanvas.loadSetting(1) == 1) ? "ВКЛ" : "ВЫКЛ", -1);
                                                        } else {
                                                                // Any other box saves a setting by its label: "MSN"
                                                                // 4, "Yahoo!" 5, "AIM" 7, and anything else 6, the
                                                                // show-offline store.
                                                                MainCanvas.saveSetting(label.equals("MSN") ? 4
                                                                                : label.equals("Yahoo!") ? 5 : label.equals("AIM") ? 7 : 6,
                                                                                this.currentForm.isChecked(i) ? 1 : 0);
                                                                if (label.equals("Показывать отключённых")) {
                                                                        MainCanvas.showOffline = this.currentForm.isChecked(i);
                                                                }
                                                        }
                                                }
                                        }
                                        if (success) {
                                                switch (MainCanvas.screenId) {
                                                // Add by user id: the id and the share-phone flag
                                                // are parked for Done. With more than one group the
                                                // picker opens; otherwise the request goes out with
                                                // the first group.
                                                case 4: {
                                                        MainCanvas.targetNumber = mig33Id;
                                                        MainCanvas.addToListFlag = sharePhone;
                                                        if (this.showGroupPicker("Добавить в группу", this.menuState) > 1) {
                                                                this.menuState = 8;
                                                                this.repaint();
                                                                break;
                                                        }
                                                        this.showConnectScreen("Добавить контакт", 0, "Обработка...");
                                                        this.connection.sendContactAction(null, null, mig33Id, null, null, null, this.groupPicker.getCode(0), sharePhone);
                                                        break;
                                                }
                                                // Changes the password using the old and new values.
                                                case 5: {
                                                        this.showConnectScreen("Изменить пароль", 0, "Изменение пароля...");
                                                        this.connection.sendPasswordChange(password, newPass);
                                                        break;
                                                }
                                                case 9: {
                                                        this.showConnectScreen("Обновить инфу", 0, "Обработка...");
                                                        // The contact update keeps the contact's id and
                                                        // group.
                                                        this.connection.sendContactUpdate(displayName, mobile, mig33Id, msnId, yahooId, aimId, this.selectedContact.id, this.selectedContact.groupId);
                                                        break;
                                                }
                                                // Creates the room with 705.
                                                case 11: {
                                                        this.showConnectScreen("Создать комнату", 0, "Обработка...");
                                                        this.connection.sendCommand((short) 705, roomName);
                                                        break;
                                                }
                                                // Manual connection: switches to socket mode with
                                                // the typed host and port, then pings with 2;
                                                // nothing is stored here.
                                                case 13: {
                                                        Main.connectionType = Main.MODE_SOCKET;
                                                        GatewayThread.gatewayHost = server;
                                                        GatewayThread.gatewayPort = port;
                                                        this.showConnectScreen("Пинг", 0, "Проверка соединения...");
                                                        this.connection.sendSimple((short) 2);
                                                        break;
                                                }
                                                // Password recovery by mobile number.
                                                case 14: {
                                                        this.showConnectScreen("Забыл пароль", 0, "Отправляю инфу...");
                                                        this.connection.sendRecoveryRequest(mobile);
                                                        break;
                                                }
                                                // Login with the id and password read above.
                                                case 15: {
                                                        this.showConnectScreen("Вход", 0, "Соединение...");
                                                        this.connection.sendLoginRequest(mig33Id, password);
                                                        break;
                                                }
                                                // Call from the form, with last argument 1.
                                                case 17: {
                                                        this.showConnectScreen("Позвонить", 0, "Обработка инфы...");
                                                        this.connection.sendCall(fromNumber, toNumber, 1);
                                                        break;
                                                }
                                                // Saves the service's name and password, plus 0 in
                                                // the third field, into imSettings and sends it; the
                                                // progress list returns to menuState.
                                                case 22: {
                                                        if (this.imSettings == null) {
                                                                this.imSettings = new Packet((short) 906);
                                                        }
                                                        if (this.serviceId == 85) {
                                                                this.showConnectScreen("MSN Настройки", this.menuState, "Обработка...");
                                                                this.imSettings.put(new Property(15, username));
                                                                this.imSettings.put(new Property(16, password));
                                                                this.imSettings.put(new Property(17, (byte) 0));
                                                        } else if (this.serviceId == 86) {
                                                                this.showConnectScreen("Yahoo! Настройки", this.menuState, "Обработка...");
                                                                this.imSettings.put(new Property(18, username));
                                                                this.imSettings.put(new Property(19, password));
                                                                this.imSettings.put(new Property(20, (byte) 0));
                                                        } else if (this.serviceId == 87) {
                                                                this.showConnectScreen("AIM Настройки", this.menuState, "Обработка...");
                                                                this.imSettings.put(new Property(21, username));
                                                                this.imSettings.put(new Property(22, password));
                                                                this.imSettings.put(new Property(23, (byte) 0));
                                                        }
                                                        this.connection.sendImSettings();
                                                        break;
                                                }
                                                // Invites a friend by mobile number and name.
                                                case 23: {
                                                        this.showConnectScreen("Пригласить друга", 0, "Обработка...");
                                                        this.connection.sendFriendInvite(mobile, displayName);
                                                        break;
                                                }
                                                // Prepaid card: first argument 5 and the card code
                                                // only.
                                                case 27: {
                                                        this.showConnectScreen("Карта предоплаты", 0, "Обработка...");
                                                        this.connection.sendPayment(5, null, null, null, null, null, null, cardCode);
                                                        break;
                                                }
                                                case 29: {
                                                        String amountCents = "";
                                                        // amountCents is the selected option's amount times 100:
                                                        // AUD$10 gives "1000", AUD$20 gives "2000", AUD$50
                                                        // gives "5000".
                                                        if (this.currentForm.getLabel(this.currentForm.selected).equals("Пополнить на AUD$10")) {
                                                                amountCents = "1000";
                                                        } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Пополнить на AUD$20")) {
                                                                amountCents = "2000";
                                                        } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Пополнить на AUD$50")) {
                                                                amountCents = "5000";
                                                        }
                                                        // Second pass, after the confirmation dialog: the
                                                        // request goes out with the amountCents of the option that
                                                        // is still selected.
                                                        if (MainCanvas.inputPurpose == 45) {
                                                                this.showConnectScreen("Пополнить балланс", 0, "Обработка...");
                                                                this.connection.sendPayment(3, cardNumber, expiry, amountCents, cvn, displayName, null, null);
                                                                break;
                                                        }
                                                        // The first pass only asks for confirmation. The
                                                        // amount shown is amountCents / 100, e.g. "Пополнить на
                                                        // AUD$20" gives amountCents "2000" and the dialog shows
                                                        // AUD$20.
                                                        MainCanvas.inputPurpose = 45;
                                                        (this.confirmMenu = new ScrollableList(this, 22, "Подтвердить", 0))
                                                                        .setText(new StringBuffer("Вы хотите пополнить балланс на AUD$")
                                                                                        .append(Integer.parseInt(amountCents) / 100)
                                                                                        .append(" С помощью кредитной карты.")
                                                                                        .toString());
                                                        // The confirm shows Next; answering it runs the
                                                        // purpose-45 pass above.
                                                        this.menuState = 22;
                                                        break;
                                                }
                                                // Registration with user, password and mobile
                                                // number.
                                                case 30: {
                                                        this.showConnectScreen("Регистрация", 0, "Регистрация пользователя");
                                                        this.connection.sendRegistration(username, password, mobile);
                                                        break;
                                                }
                                                // Room search: currentMenu is cleared and the query
                                                // is kept for paging.
                                                case 34: {
                                                        this.currentMenu = null;
                                                        this.searchQuery = roomName;
                                                        this.showConnectScreen("Поиск комнаты", 0, "Обработка инфы...");
                                                        this.connection.sendRoomSearch(roomName, -1, null);
                                                        break;
                                                }
                                                // Transfer in two passes. The first sends amount *
                                                // 100 with last argument 1 and sets purpose 46; Next
                                                // on a later dialog replays the form and sends with
                                                // 2. An amount of "15" is sent as 1500.
                                                case 38: {
                                                        if (MainCanvas.inputPurpose == 46) {
                                                                this.showConnectScreen("Перевод балланса", 0, "Перевожу баланс...");
                                                                this.connection.sendTransfer(username, Integer.parseInt(amount) * 100, 2);
                                                                break;
                                                        }
                                                        MainCanvas.inputPurpose = 46;
                                                        this.showConnectScreen("Перевод балланса", 0, "Ожидание подтверждения...");
                                                        this.connection.sendTransfer(username, Integer.parseInt(amount) * 100, 1);
                                                        break;
                                                }
                                                // Sends code request 205 with the mobile number.
                                                case 40: {
                                                        this.showConnectScreen("Отправить код", 0, "Обработка...");
                                                        this.connection.sendCommand((short) 205, mobile);
                                                        break;
                                                }
                                                }
                                        } else {
                                                // Validation failed, so the error list opens; its
                                                // returnState 0 closes it back to the form.
                                                this.menuState = 21;
                                        }
                                } else {
                                        // Help for sending money, id 16.
                                        this.showConnectScreen("Пополнить балланс", 0, "Обработка помощи...");
                                        this.connection.requestHelp(16);
                                }
                        }
                        this.repaint();
                        return;
                }
                // Request form, held in infoForm.
                case 8: {
                        if (this.infoForm.getLabel(this.infoForm.selected).equals("Разрешить")) {
                                // Both flags start true, and each unchecked box clears its flag.
                                MainCanvas.addToListFlag = true;
                                MainCanvas.sharePhoneFlag = true;
                                for (int k = 0; k < this.infoForm.getItemCount(); ++k) {
                                        if (this.infoForm.getItemType(k) == 6) {
                                                if (this.infoForm.getText(k).equals("Добавить в список")) {
                                                        if (!this.infoForm.isChecked(k)) {
                                                                MainCanvas.addToListFlag = false;
                                                        }
                                                } else if (this.infoForm.getText(k).equals("Передать номер мобильного")
                                                                && !this.infoForm.isChecked(k)) {
                                                        MainCanvas.sharePhoneFlag = false;
                                                }
                                        }
                                }
                                // With more than one group the picker opens and Done sends;
                                // otherwise the first group is used.
                                if (this.showGroupPicker("Добавить в группу", this.menuState) > 1) {
                                        this.menuState = 8;
                                        this.display.setCurrent(this);
                                        this.repaint();
                                        return;
                                }
                                this.showConnectScreen("Принять контакт", 0, "Обработка...");
                                this.connection.sendConfirmation(
                                                this.pendingRequests.firstElement().toString(),
                                                MainCanvas.addToListFlag,
                                                MainCanvas.sharePhoneFlag,
                                                this.groupPicker.getCode(0));
                                return;
                        }
                        // Declining sends 414 with the request.
                        if (this.infoForm.getLabel(this.infoForm.selected).equals("Отклонить")) {
                                this.showConnectScreen("Запрос контакта", 0, "Обработка...");
                                this.connection.sendCommand((short) 414,
                                                this.pendingRequests.firstElement().toString());
                                return;
                        }
                        return;
                }
                // Account form: the selected label picks top-up (25) or transfer (38).
                case 20: {
                        MainCanvas.screenId = this.currentForm.getLabel(this.currentForm.selected)
                                        .equals("Пополнить балланс") ? 25 : 38;
                        this.repaint();
                        return;
                }
                case 42: {
                        // Manual entry opens screen 13.
                        if (this.currentForm.getLabel(this.currentForm.selected).equals("Вручную")) {
                                MainCanvas.screenId = 13;
                                this.repaint();
                                return;
                        }
                        // Only HTTP is stored as setting 10; any other choice switches to socket
                        // mode without storing it. A ping (2) follows either way.
                        if (this.currentForm.getLabel(this.currentForm.selected).equals("HTTP")) {
                                Main.connectionType = Main.MODE_HTTP;
                                MainCanvas.saveSetting(10, Main.connectionType);
                        } else {
                                Main.connectionType = Main.MODE_SOCKET;
                        }
                        this.showConnectScreen("Соединение", 0, "Соединение с сервером...");
                        this.connection.sendSimple((short) 2);
                        return;
                }
                // Welcome screen: login (15) or registration (30).
                case 43: {
                        if (this.currentForm.getLabel(this.currentForm.selected).equals("Вход")) {
                                MainCanvas.screenId = 15;
                        } else if (this.currentForm.getLabel(this.currentForm.selected).equals("Регистрация")) {
                                MainCanvas.screenId = 30;
                        }
                        this.repaint();
                        return;
                }
                default: {
                        return;
                }
                }
        }

        /**
         * A new TextBox each time, so earlier input is gone. The constraints are the
         * TextField ones. Next is the default command.
         */
        private void showTextBox(final String title, final String text, final int length,
                        final int constraints) {
                // Constraint values used in this class: 0 ANY, 2 NUMERIC, 3 PHONENUMBER, 65536
                // PASSWORD.
                this.inputBox = new TextBox(title, text, length, constraints);
                this.inputBox.setCommandListener(this);
                this.inputBox.removeCommand(this.changeCommand);
                this.inputBox.removeCommand(this.doneCommand);
                this.inputBox.removeCommand(this.sendCommand);
                this.inputBox.addCommand(this.nextCommand);
                this.inputBox.addCommand(this.backCommand);
                this.display.setCurrent(this.inputBox);
                this.defaultCommand = this.nextCommand;
        }

        /**
         * Maps keys through getGameAction: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. Branches that
         * break get a full repaint at the end; scroll branches repaint for themselves and return.
         */
        public final void keyPressed(final int keyCode) {
                switch (this.getGameAction(keyCode)) {
                case 1: {
                        // Up scrolls the open list first, and otherwise the screen's own content.
                        if (this.menuState > 0) {
                                this.currentMenuList().scrollUp();
                                break;
                        }
                        switch (MainCanvas.screenId) {
                        case 1:
                        case 12:
                        case 18:
                        case 26:
                        case 35:
                        case 36:
                        case 37:
                        case 28:
                        case 39: {
                                // Read-only screens scroll their text.
                                this.infoForm.scrollTextUp();
                                this.repaint();
                                return;
                        }
                        // The chat repaints the area below the header only when scrollUp returns
                        // true.
                        case 6: {
                                if (this.chatManager.getSession(this.chatManager.current)
                                                .scrollUp()) {
                                        this.repaint(0, MainCanvas.headerHeight,
                                                        MainCanvas.screenWidth,
                                                        MainCanvas.screenHeight
                                                                        - MainCanvas.headerHeight);
                                        return;
                                }
                                return;
                        }
                        case 10: {
                                // The contact list scrolls and repaints below the header.
                                this.contactList.scrollUp();
                                this.repaint(0, MainCanvas.headerHeight,
                                                MainCanvas.screenWidth,
                                                MainCanvas.screenHeight
                                                                - MainCanvas.headerHeight);
                                return;
                        }
                        // Other screens scroll the request form (8) or currentForm.
                        default: {
                                ((MainCanvas.screenId == 8) ? this.infoForm
                                                : this.currentForm).scrollUp();
                                this.repaint();
                                return;
                        }
                        }
                }
                case 2: {
                        // Left and right switch chats, with 1 and 2, only on the list or a chat
                        // with no list open.
                        if (this.menuState == 0
                                        && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6)) {
                                this.chatManager.switchChat(1);
                                break;
                        }
                        return;
                }
                case 5: {
                        if (this.menuState == 0
                                        && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6)) {
                                this.chatManager.switchChat(2);
                                break;
                        }
                        return;
                }
                case 6: {
                        // Down mirrors Up.
                        if (this.menuState > 0) {
                                this.currentMenuList().scrollDown();
                                break;
                        }
                        switch (MainCanvas.screenId) {
                        case 1:
                        case 12:
                        case 18:
                        case 26:
                        case 35:
                        case 36:
                        case 37:
                        case 28:
                        case 39: {
                                this.infoForm.scrollTextDown();
                                this.repaint();
                                return;
                        }
                        case 6: {
                                if (this.chatManager.getSession(this.chatManager.current)
                                                .scrollDown()) {
                                        this.repaint(0, MainCanvas.headerHeight,
                                                        MainCanvas.screenWidth,
                                                        MainCanvas.screenHeight
                                                                        - MainCanvas.headerHeight);
                                        return;
                                }
                                return;
                        }
                        case 10: {
                                this.contactList.scrollDown();
                                this.repaint(0, MainCanvas.headerHeight,
                                                MainCanvas.screenWidth,
                                                MainCanvas.screenHeight
                                                                - MainCanvas.headerHeight);
                                return;
                        }
                        default: {
                                ((MainCanvas.screenId == 8) ? this.infoForm
                                                : this.currentForm).scrollDown();
                                this.repaint();
                                return;
                        }
                        }
                }
                case 8: {
                        // On the bare list, FIRE opens the menu for the item's type, then runs
                        // Menu and Select in turn, so the entry Select finds selected after the
                        // reset is acted on at once. The Menu step also rewrites entry 0, as it
                        // does for the soft key.
                        if (MainCanvas.screenId == 10 && this.menuState == 0) {
                                if (ContactList.getItem(ContactList.getSelectedIndex()).type == 3) {
                                        this.menuState = 10;
                                        this.mainMenu.reset();
                                } else if (ContactList.getItem(ContactList.getSelectedIndex()).type == 1) {
                                        this.menuState = 1;
                                        this.contactMenu.reset();
                                } else if (ContactList.getItem(ContactList.getSelectedIndex()).type == 0) {
                                        this.menuState = 2;
                                        this.groupMenu.reset();
                                }
                                this.commandAction(this.menuCommand, this);
                                this.commandAction(this.selectCommand, this);
                                return;
                        }
                        // Elsewhere, FIRE runs the default command set by the last paint or text
                        // box.
                        if (this.defaultCommand != null) {
                                this.commandAction(this.defaultCommand, this);
                                return;
                        }
                        return;
                }
                default: {
                        // Digit keys on the bare list: KEY_NUM3 (51) pages up, KEY_NUM9 (57) pages
                        // down, KEY_NUM1 (49) jumps to the top and KEY_NUM7 (55) to the bottom.
                        // Any other key there only repaints.
                        if (this.menuState == 0 && MainCanvas.screenId == 10) {
                                if (keyCode == 51) {
                                        this.contactList.pageUp();
                                        break;
                                }
                                if (keyCode == 57) {
                                        this.contactList.pageDown();
                                        break;
                                }
                                if (keyCode == 49) {
                                        this.contactList.jumpTop();
                                        break;
                                }
                                if (keyCode == 55) {
                                        this.contactList.jumpBottom();
                                }
                                break;
                        }
                        return;
                }
                }
                this.repaint();
        }

        /**
         * Maps menuState to its list: 0 none, 1 contactMenu, 2 groupMenu, 3 settings, 8 picker, 10
         * mainMenu, 20 notice, 21 error, 22 confirm, 23 progress. Every other state uses
         * currentMenu, so a new state only needs its list stored there.
         */
        private ScrollableList currentMenuList() {
                if (this.menuState == 0) {
                        return null;
                }
                if (this.menuState == 3) {
                        return this.settingsMenu;
                }
                if (this.menuState == 1) {
                        return this.contactMenu;
                }
                if (this.menuState == 2) {
                        return this.groupMenu;
                }
                if (this.menuState == 8) {
                        return this.groupPicker;
                }
                if (this.menuState == 10) {
                        return this.mainMenu;
                }
                if (this.menuState == 21) {
                        return this.errorMenu;
                }
                if (this.menuState == 20) {
                        return this.noticeMenu;
                }
                if (this.menuState == 22) {
                        return this.confirmMenu;
                }
                if (this.menuState == 23) {
                        return this.progressMenu;
                }
                return this.currentMenu;
        }

        /**
         * Draws a 4-row triangle pointing up with its tip at (x, y). Rows are 2, 4, 6 and 8 pixels
         * wide, each starting one pixel further left and one lower. From (10, 0) the rows span 10
         * to 11, 9 to 12, 8 to 13 and 7 to 14.
         */
        public static void drawUpArrow(final Graphics g, int x, int y) {
                g.setColor(0, 0, 0);
                for (int i = 0; i < 4; ++i) {
                        g.drawLine(x, y, x + 1 + 2 * i, y);
                        --x;
                        ++y;
                }
        }

        /**
         * Draws the matching triangle pointing down, with its widest row first, from x to x + 7 at
         * y. Each following row starts one pixel further right and one lower: 8, 6, 4 and 2 pixels
         * wide.
         */
        public static void drawDownArrow(final Graphics g, int x, int y) {
                g.setColor(0, 0, 0);
                for (int i = 3; i >= 0; --i) {
                        g.drawLine(x, y, x + 1 + 2 * i, y);
                        ++x;
                        ++y;
                }
        }

        /**
         * Loop of the thread started in the constructor. While animating, it flips blinkOn and
         * repaints only the header strip every 750 ms. Otherwise it waits on this canvas's monitor
         * for up to 30 s, and startAnimation's notify wakes it early.
         */
        public final void run() {
                while (true) {
                        if (this.animating) {
                                this.blinkOn = !this.blinkOn;
                                this.repaint(0, 0, MainCanvas.screenWidth,
                                                MainCanvas.headerHeight);
                                try {
                                        Thread.sleep(750L);
                                } catch (Exception ex) {
                                }
                        } else {
                                synchronized (this) {
                                        try {
                                                // The timeout also makes the loop check animating
                                                // again at least every 30 s.
                                                this.wait(30000L);
                                        } catch (Exception ex) {
                                        }
                                }
                        }
                }
        }
}
