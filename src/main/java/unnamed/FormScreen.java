/*
 * Builds and draws a scrollable on-screen form as a flat list of items: wrapped text lines,
 * labelled input fields, separators, buttons and multi-line check items, chosen by a numeric mode
 * in the constructor. The constructor fills the list for its mode, measures which items fit below
 * the header and puts the focus on the first item that mode allows. scrollDown and scrollUp move
 * the focus between focusable items and rebuild the visible window, while scrollTextDown and
 * scrollTextUp shift the window one item at a time. drawMode, set by these methods, decides
 * whether paint lays items out downward from firstVisible or upward from lastVisible. measureItem
 * and the paint helpers step by the same per-type heights, so the window bounds match what is
 * drawn.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every public method locks this instance, so changes to the item list, focus or window made from
 * another thread cannot interleave with paint or with each other.
 */
public final class FormScreen {

    /**
     * The five font-based heights are static and are overwritten by each constructor from
     * MainCanvas.measureGraphics, so they hold the values computed for whichever form was built
     * last.
     */
    public static int headerHeight;
    public static int buttonHeight;
    /**
     * Fixed sizes: a separator item takes 3 pixels, and margin is the left inset of labels and
     * fields, while buttons and check lines start at margin+2.
     */
    public static int separatorHeight = 3;
    public static int labelHeight;
    public static int fieldHeight;
    public static int lineHeight;
    public static int margin = 4;

    /**
     * Both widths are fixed when the instance is created: on a 176-pixel screen textWidth is 170
     * and fieldWidth 150. wrapText breaks lines at textWidth, and fields are drawn fieldWidth
     * wide.
     */
    private int textWidth= MainCanvas.screenWidth-6;
    private int fieldWidth=textWidth-20;
    private MainCanvas canvas;
    // item types: 0 text field, 1 password field, 2 label, 4 separator, 5 button, 6 check item
    private Vector items=new Vector();
    public String title;
    /**
     * mode picks the item layout in the constructor and the starting focus rule, and in paint it
     * decides whether the logo is drawn.
     */
    public int mode;
    /**
     * Index of the focused item in items; paint highlights the item at this index.
     */
    public int selected=0;
    /**
     * firstVisible and lastVisible bound the item window, and lastVisible may name an item that
     * only partly fits. drawMode 0 paints downward from firstVisible, and 1 paints upward from
     * lastVisible so the last item sits on the bottom edge.
     */
    private int firstVisible=0;
    private int lastVisible=0;
    private int drawMode=0;

    public FormScreen(MainCanvas canvas,String title,int mode,String data) {
        this.canvas=canvas;
        this.title=title;
        this.mode=mode;
        // Each height is the font height plus padding: with a 12-pixel font, lines, fields, labels
        // and the header get 14 and buttons 16.
        int fontHeight= MainCanvas.measureGraphics.getFont().getHeight();
        lineHeight=fontHeight+2;
        fieldHeight=fontHeight+2;
        labelHeight=fontHeight+2;
        headerHeight=fontHeight+2;
        buttonHeight= MainCanvas.measureGraphics.getFont().getHeight()+4;
        // Each case appends items in display order. Indices matter, because focus, scrolling,
        // getText and setChecked all address items by position.
        switch(this.mode) {
        case 1:
            wrapText("Верификация:"+Main.verification);
            wrapText("Web: www.chat.example");
            wrapText("Wap: wap.chat.example");
            items.addElement(new FormItem(this,false,null,4,null));
            wrapText("Copyright 2006 Sample Studio Pty Ltd."+
                     "RUS BY Translator."+
                     "По всем вопросам и предложениям по переводу прог или "+
                     "изменению графики стучите в асю:000000000.");
            break;
        case 3:
            wrapText("Тип контакта:");
            items.addElement(new FormItem(this,false,null,5,"mig33rus"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Номер мобильного"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"MSN"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Yahoo!"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"AIM"));
            break;
        case 4:
            addFieldRow("Пользователь mig33",data);
            wrapLinkText("Передать номер мобильного",false,"Передать номер мобильного");
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Продолжить"));
            break;
        case 5:
            wrapText("Имя пользователя");
            wrapText(ConnectionThread.credentials[0]);
            items.addElement(new FormItem(this,false,null,4,null));
            wrapText("Текущий пароль");
            items.addElement(new FormItem(this,false,null,0,"Пароль"));
            items.addElement(new FormItem(this,false,null,4,null));
            addFieldRow("Новый пароль",null);
            items.addElement(new FormItem(this,false,null,5,"Обновить"));
            break;
        case 8:
            wrapText(data+" добавляет тебя в свой список.");
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Разрешить"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Отклонить"));
            items.addElement(new FormItem(this,false,null,4,null));
            wrapLinkText("Добавить "+data+" в мой список",true,"Добавить в список");
            wrapLinkText("Передать мой номер мобильного с "+data,false,"Передать номер мобильного");
            break;
        case 9:
            addFieldRow("Отображаемое имя",null);
            addFieldRow("Пользователь mig33",null);
            addFieldRow("Номер мобильного",null);
            addFieldRow("MSN Имя пользователя",null);
            addFieldRow("Yahoo! ID",null);
            addFieldRow("AIM Имя пользователя",null);
            items.addElement(new FormItem(this,false,null,5,"Обновить"));
            break;
        case 11:
            addFieldRow("Имя новой комнаты",null);
            items.addElement(new FormItem(this,false,null,5,"Создать"));
            items.addElement(new FormItem(this,false,null,5,"Помощь"));
            break;
        case 12:
        case 18:
        case 26:
        case 28:
        case 35:
        case 36:
        case 37:
        case 39:
            // data is split on newlines. Each non-empty line is word-wrapped into labels, and each
            // empty line becomes a separator. Text after the last newline is wrapped by the break,
            // and a trailing newline adds nothing. Example: "a\n\nb" gives a label for a, a
            // separator, then a label for b. These modes need a non-null data.
            int pos=0;
            int npos=0;
            while(pos<data.length()) {
                if((npos=data.indexOf("\n",pos))==-1) {
                    wrapText(data.substring(pos,data.length()));
                    break;
                }
                if(data.substring(pos,npos)==null||
                   data.substring(pos,npos).length()==0) {
                    items.addElement(new FormItem(this,false,null,4,null));
                }else{
                    wrapText(data.substring(pos,npos));
                }
                pos=npos+1;
            }
            break;
        case 13:
            addFieldRow("Сервер",GatewayThread.gatewayHost);
            addFieldRow("Порт",GatewayThread.gatewayPort);
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Соединение"));
            break;
        case 14:
            wrapText("Пароль и имя пользователя будут отправлены в смс на твой мобильный телефон.");
            items.addElement(new FormItem(this,false,null,4,null));
            addFieldRow("Номер мобильного",MainCanvas.phoneNumber);
            items.addElement(new FormItem(this,false,null,5,"Продолжить"));
            break;
        case 15:
            addFieldRow("Имя пользователя",null);
            // The password row is built by hand because it needs a password field (type 1), which
            // addFieldRow never creates.
            items.addElement(new FormItem(this,false,null,2,"Пароль"));
            items.addElement(new FormItem(this,false,null,1,"Пароль"));
            // Check states start from stored settings: a box starts ticked only when
            // MainCanvas.loadSetting returns 1 for its key.
            wrapLinkText("Сохранить пароль",MainCanvas.loadSetting(1)==1,"Сохр. пароль");
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Вход"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Зарегистрировать"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Забыл пароль"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Тип соединения"));
            items.addElement(new FormItem(this,false,null,4,null));
            wrapText("Соединение с:");
            wrapLinkText("MSN",MainCanvas.loadSetting(4)==1,"MSN");
            wrapLinkText("Yahoo!",MainCanvas.loadSetting(5)==1,"Yahoo!");
            wrapLinkText("AIM",MainCanvas.loadSetting(7)==1,"AIM");
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,4,null));
            wrapLinkText("Показывать отключённых",MainCanvas.loadSetting(6)==1,"Показывать отключённых");
            break;
        case 17:
            addFieldRow("На номер",null);
            addFieldRow("С номера",null);
            items.addElement(new FormItem(this,false,null,5,"Звонить"));
            items.addElement(new FormItem(this,false,null,5,"Помощь"));
            break;
        case 20:
            wrapText(MainCanvas.balanceText);
            items.addElement(new FormItem(this,false,null,5,"Пополнить балланс"));
            items.addElement(new FormItem(this,false,null,5,"Перевод балланса"));
            break;
        case 22:
            items.addElement(new FormItem(this,false,null,2,"Имя пользователя"));
            // data must be non-null here; only one specific value adds an extra hint line between
            // the label and its field.
            if (data.equals("MSN"))
                wrapText("(напр.: user@mail.com)");
            items.addElement(new FormItem(this,false,null,0,"Имя пользователя"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,2,"Пароль"));
            items.addElement(new FormItem(this,false,null,1,"Пароль"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Сохранить"));
            break;
        case 23:
            wrapText("Приглашение друзей в mig33. Ты получишь бонус, когда они активируют свой аккаунт.");
            items.addElement(new FormItem(this,false,null,4,null));
            addFieldRow("Номер мобильного",null);
            addFieldRow("Ваше имя",null);
            items.addElement(new FormItem(this,false,null,5,"Пригласить друга"));
            break;
        case 25:
            wrapText("Пополнить с помощью:");
            items.addElement(new FormItem(this,false,null,5,"Кредитная карта"));
            items.addElement(new FormItem(this,false,null,5,"Карта предоплаты"));
            items.addElement(new FormItem(this,false,null,5,"Отправить деньги"));
            break;
        case 27:
            addFieldRow("Номер",null);
            items.addElement(new FormItem(this,false,null,5,"Пополнить балланс"));
            items.addElement(new FormItem(this,false,null,5,"Помощь"));
            break;
        case 29:
            addFieldRow("Имя на карте",null);
            addFieldRow("Номер кредитной карты",null);
            addFieldRow("Срок действия (ММГГ)",null);
            addFieldRow("Номер верификации (CVN)",null);
            items.addElement(new FormItem(this,false,null,5,"Пополнить на AUD$10"));
            items.addElement(new FormItem(this,false,null,5,"Пополнить на AUD$20"));
            items.addElement(new FormItem(this,false,null,5,"Пополнить на AUD$50"));
            // The note line is added only when MainCanvas.paymentNote is set.
            if(MainCanvas.paymentNote!=null)
                wrapText(MainCanvas.paymentNote);
            items.addElement(new FormItem(this,false,null,5,"Помощь"));
            break;
        case 30:
            addFieldRow("Имя пользователя",null);
            addFieldRow("Пароль",null);
            items.addElement(new FormItem(this,false,null,2,"Номер мобильного"));
            items.addElement(new FormItem(this,false,null,2,"(вкл. код страны)"));
            items.addElement(new FormItem(this,false,null,0,"Номер мобильного"));
            items.addElement(new FormItem(this,false,null,4,null));
            wrapLinkText("Я согласен с условиями (смотреть на www.chat.example)",true,"TC");
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Отправить"));
            items.addElement(new FormItem(this,false,null,5,"Помощь"));
            break;
        case 34:
            addFieldRow("Имя комнаты",data);
            items.addElement(new FormItem(this,false,null,5,"Поиск"));
            items.addElement(new FormItem(this,false,null,5,"Помощь"));
            break;
        case 38:
            addFieldRow("Имя получателя",null);
            addFieldRow(MainCanvas.amountLabel,null);
            if(MainCanvas.paymentNote!=null)
                wrapText(MainCanvas.paymentNote);
            items.addElement(new FormItem(this,false,null,5,"Отправить"));
            items.addElement(new FormItem(this,false,null,5,"Помощь"));
            break;
        case 40:
            wrapText("Это номер твого мобильного. Проверь, все ли в порядке.");
            items.addElement(new FormItem(this,false,null,4,null));
            addFieldRow("Номер мобильного",MainCanvas.phoneNumber);
            items.addElement(new FormItem(this,false,null,5,"Продолжить"));
            break;
        case 41:
            wrapText("Введите ваш код активации для получения возможности звонков, отправки SMS и получения $ на счет.");
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Введите код"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Отправить код"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Напомнить позже"));
            break;
        case 42:
            wrapText("Пожалуйста выберите ниже ваш тип связи. Если вы не уверены пробуйте сначала TCP.");
            items.addElement(new FormItem(this,false,null,5,"TCP"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"HTTP"));
            items.addElement(new FormItem(this,false,null,4,null));
            items.addElement(new FormItem(this,false,null,5,"Вручную"));
            break;
        case 43:
            wrapText("Тест соединения "+(Main.connectionType==Main.MODE_SOCKET ? "TCP" : "HTTP")+" выполнен успешно. Выберите:");
            items.addElement(new FormItem(this,false,null,5,"Вход"));
            wrapText("или");
            items.addElement(new FormItem(this,false,null,5,"Регистрация"));
            items.addElement(new FormItem(this,false,null,4,null));
            break;
        }
        // Find the last item in the window by subtracting item heights from the space below the
        // header. If an item overflows, the loop stops on it, and it becomes lastVisible though
        // only partly shown. If all items fit, n ends at the size, and lastVisible is the last
        // index. Example: on a 208-pixel screen with a 12-pixel font, mode 9 rows take 15+16+3=34
        // each. Five rows leave 24, the sixth label leaves 9 and its field goes to -7, so
        // lastVisible is 16.
        firstVisible=0;
        int avail=MainCanvas.screenHeight-headerHeight;
        int n;
        for(n=0;n<items.size()&&(avail=measureItem(n,avail))>=0;n++) {
        }
        lastVisible=avail<0 ? n : n-1;
        // Initial focus: pure text modes focus the first visible item. Modes 15 and 40 focus the
        // first button, passing over fields before it. All others focus the first text field,
        // password field or button.
        int focus=0;
        switch(this.mode) {
        case 1:
        case 12:
        case 18:
        case 26:
        case 28:
        case 35:
        case 36:
        case 37:
        case 39:
            focus=firstVisible;
            break;
        case 15:
        case 40:
            while(getItemType(focus) != 5)
                focus++;
            break;
        default :
            while(getItemType(focus) != 5 && getItemType(focus) != 0 && getItemType(focus) != 1 && focus < items.size())
                focus++;
            break;
        }
        // select also moves the window down a step when the focus lies past lastVisible.
        select(focus);
    }

    /**
     * Adds a label, an input field and a separator as one row. The field carries the same label
     * text, and updateCredentials finds fields by that label.
     */
    private void addFieldRow(String label,String value) {
        items.addElement(new FormItem(this,false,null,2,label));
        items.addElement(new FormItem(this,false,value,0,label));
        items.addElement(new FormItem(this,false,null,4,null));
    }

    /**
     * Shifts the window down one item for plain text. The overflow test counts every item as a
     * label line (labelHeight+1). With labelHeight 14 under a 14-pixel header on 208 pixels, 13 or
     * more items (195 pixels) scroll. drawMode 1 anchors lastVisible to the bottom edge, and it is
     * set even when lastVisible is already the last item.
     */
    public final void scrollTextDown() {
        synchronized(this) {
            if(lastVisible<=getItemCount()-1) {
                int avail=MainCanvas.screenHeight-headerHeight-(getItemCount())*(labelHeight+1);
                if(avail<0) {
                    if(lastVisible!=getItemCount()-1) {
                        lastVisible++;
                        firstVisible++;
                    }
                    drawMode=1;
                }
            }
        }
    }

    /**
     * Moves the focus to the next focusable item: a text or password field, a button, or the first
     * line of a check item. If none lies below, nothing changes.
     */
    public final void scrollDown() {
        synchronized(this) {
            if(selected<getItemCount()-1) {
                int n;
                // skip everything that cannot take the focus
                for(n=selected+1;n<=getItemCount()-1&&getItemType(n)!=0&&getItemType(n)!=1&&getItemType(n)!=5&&(getItemType(n)!=6||getItemType(n)==6&&!isFirstLine(n));n++) {
                }
                if(n>getItemCount()-1)
                    return;
                // When the target is at or past the window's bottom, the window is rebuilt to end
                // at it; this replaces the single step made by select.
                if(n>=lastVisible) {
                    select(n);
                    // For a check item, extend to its last continuation line so the whole group
                    // ends up on screen.
                    if(getItemType(n) == 6)
                        while(n+1<=getItemCount()-1 &&
                              getItemType(n+1) == 6 &&
                              !isFirstLine(n+1))
                            n++;
                    lastVisible=n;
                    // Walk back from lastVisible, subtracting heights, to find how far up the
                    // window reaches.
                    int avail=MainCanvas.screenHeight-headerHeight;
                    for(n=lastVisible;n>=0&&(avail=measureItem(n,avail))>=0;n--) {
                    }
                    // n reaches -1 only when everything up to lastVisible fits; the space is then
                    // left over, firstVisible becomes 0 and paint goes downward. Otherwise n is
                    // the item that overflowed; it becomes firstVisible, partly hidden, and paint
                    // goes upward so lastVisible stays whole.
                    if(avail>0) {
                        n++;
                        firstVisible=n;
                        drawMode=0;
                    }else{
                        firstVisible=n;
                        drawMode=1;
                    }
                }else
                    select(n);
            }
        }
    }

    /**
     * Shifts the window up one item, but only when the whole list, measured from item 0 with the
     * real heights, is taller than the area below the header. At firstVisible 0 only drawMode
     * changes, back to painting downward from the top.
     */
    public final void scrollTextUp() {
        synchronized(this) {
            if(firstVisible>=0) {
                int avail=MainCanvas.screenHeight-headerHeight;
                for(int n=0;n<getItemCount()&&(avail=measureItem(n,avail))>=0;n++) {
                }
                if(avail<0) {
                    if(firstVisible>0) {
                        lastVisible--;
                        firstVisible--;
                    }
                    drawMode=0;
                }
            }
        }
    }

    /**
     * Moves the focus to the previous focusable item, passing over separators, labels and
     * continuation lines of check items. The search stops at index 0, and only a target above 0 is
     * selected.
     */
    public final void scrollUp() {
        synchronized(this) {
            if(selected>0) {
                int n=selected-1;
                while(n>0&&(getItemType(n)==4||getItemType(n)==2||(getItemType(n)==6&&!isFirstLine(n))))
                    n--;
                if(n>0) {
                    select(n);
                    // Step back over the labels and separators above the target, so a field's
                    // label comes into view with it.
                    while(n-1>=0 && (getItemType(n-1)==4 || getItemType(n-1)==2))
                        n--;
                    // If that point is at or above the window's top, the window is rebuilt from
                    // it. Walking forward and subtracting heights, the first item that does not
                    // fit, or the item count when all fit, becomes lastVisible.
                    if(n<=firstVisible) {
                        firstVisible=n;
                        int avail=MainCanvas.screenHeight-headerHeight;
                        for(n=firstVisible;n<getItemCount()&&(avail=measureItem(n,avail))>=0;n++) {
                        }
                        lastVisible=n;
                        drawMode=0;
                    }
                }
            }
        }
    }

    /**
     * Returns the space left after item n. Check lines, labels, fields, buttons and separators use
     * the same heights their paint methods advance by. A type with no case returns 0 instead of
     * subtracting.
     */
    private int measureItem(int n,int avail) {
        switch(getItemType(n)) {
        case 6:
            return avail-(lineHeight+2);
        case 2:
            return avail-(labelHeight+1);
        case 1:
        case 0:
            return avail-(fieldHeight+2);
        case 5:
            return avail-(buttonHeight+2);
        case 4:
            return avail-separatorHeight;
        }
        return 0;
    }

    /**
     * Replaces each text or password field carrying one of the two credential labels with a new
     * item that holds nick or password. The first is rebuilt as a text field and the second as a
     * password field, whatever type they had. A blank name is always recorded as the target, and a
     * blank password only when nothing blank came before it; null counts as blank. Each button
     * after that selects the target, the same one each time. If no button follows, the focus stays
     * where it was.
     */
    public final synchronized void updateCredentials(String nick,String password) {
        int blankField=-1;
        for(int n=0;n<getItemCount();n++) {
            if(getItemType(n) == 0 || getItemType(n) == 1) {
                if(getLabel(n).equals("Имя пользователя")) {
                    items.setElementAt(new FormItem(this,false,nick,0,"Имя пользователя"),n);
                    if(nick==null||nick.length()==0)
                        blankField=n;
                }else if(getLabel(n).equals("Пароль")) {
                    items.setElementAt(new FormItem(this,false,password,1,"Пароль"),n);
                    if((password==null||password.length()==0)&&blankField==-1)
                        blankField=n;
                }
            }else if(getItemType(n) == 5 && blankField!=-1)
                select(blankField);
        }
    }

    public final synchronized int getItemCount() {
        return items.size();
    }

    /**
     * The index must lie in 0..size-1, or Vector.elementAt throws.
     */
    public final synchronized int getItemType(int n) {
        return ((FormItem)items.elementAt(n)).type;
    }

    /**
     * Every caller checks for type 6 first, so the flag is only read on check-item lines.
     */
    private synchronized boolean isFirstLine(int n) {
        return ((FormItem)items.elementAt(n)).firstLine;
    }

    public final synchronized boolean isChecked(int n) {
        return ((FormItem)items.elementAt(n)).checked;
    }

    /**
     * Sets item n, then each following continuation line of the same check item, and stops at the
     * next first line or non-check item. All lines of a group then report the same state. Pass the
     * first line's index: starting mid-group updates only that line and the ones below it.
     */
    public final synchronized void setChecked(int n,boolean checked) {
        do
            ((FormItem)items.elementAt(n++)).checked=checked;
        while(n<items.size()&&getItemType(n)==6&&!isFirstLine(n));
    }

    /**
     * Changes only the text, so the item keeps its type, label and position.
     */
    public final synchronized void setItemText(int n,String text) {
        ((FormItem)items.elementAt(n)).text=text;
    }

    public final synchronized String getText(int n) {
        return ((FormItem)items.elementAt(n)).text;
    }

    public final synchronized String getLabel(int n) {
        return ((FormItem)items.elementAt(n)).label;
    }

    /**
     * Clears the screen to white with the small proportional font before drawing. Mode 42 draws
     * icon 40 centred in the area under the header before the items, so items paint over it.
     * Example: a 208-pixel screen, 14-pixel header and 50-pixel-tall image give (208-14+1-50)/2 =
     * 72, plus 15, so the image top is at 87.
     */
    public final synchronized void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.fillRect(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
        if(mode==42) {
            Image logo=MainCanvas.loadIcon(40);
            g.drawImage(logo,(MainCanvas.screenWidth-logo.getWidth())/2,(MainCanvas.screenHeight-headerHeight+1-logo.getHeight())/2+headerHeight+1,Graphics.TOP|Graphics.LEFT);
        }
        if(drawMode==0)
            paintFromTop(g);
        else
            paintFromBottom(g);
    }

    /**
     * Draws from firstVisible downward; each helper returns the height it used, so y advances by
     * what measureItem subtracts. The header is drawn after the items so its band and frame stay
     * on top. The down arrow shows when y has passed the bottom, meaning the last drawn item ran
     * off the screen.
     */
    private void paintFromTop(Graphics g) {
        int y=headerHeight;
        for(int n=firstVisible;y<=MainCanvas.screenHeight&&n<=getItemCount()-1;n++) {
            g.setStrokeStyle(Graphics.SOLID);
            switch((((FormItem)items.elementAt(n)).type)) {
            case 1:
                y+=paintFieldItem(g,((FormItem)items.elementAt(n)).text,y,n==selected,true);
                break;
            case 0:
                y+=paintFieldItem(g,((FormItem)items.elementAt(n)).text,y,n==selected,false);
                break;
            case 2:
                y+=paintLabelItem(g,((FormItem)items.elementAt(n)).label,y);
                break;
            case 4:
                y+=separatorHeight;
                break;
            case 5:
                y+=paintButtonItem(g,((FormItem)items.elementAt(n)).label,margin+2,y,n==selected);
                break;
            case 6:
                y+=paintTextItem(g,((FormItem)items.elementAt(n)).label,margin+2,y,n==selected,((FormItem)items.elementAt(n)).firstLine,((FormItem)items.elementAt(n)).checked);
                break;
            }
        }
        paintHeader(g);
        if(firstVisible > 0)
            MainCanvas.drawUpArrow(g,MainCanvas.screenWidth-7,headerHeight+4);
        if(y>MainCanvas.screenHeight)
            MainCanvas.drawDownArrow(g,MainCanvas.screenWidth-10,MainCanvas.screenHeight-7);
    }

    private void paintFromBottom(Graphics g) {
        // y is the bottom of the next item up, and each item is drawn its own height above it. A
        // button as the last item ends above the frame: with buttonHeight 18 on a 208-pixel screen
        // it spans 186 to 204.
        int y=MainCanvas.screenHeight-2;
        // Each item is placed at y minus its own height and gap, and y drops by the returned
        // height, so these offsets must agree with the helpers' return values.
        for(int n=lastVisible;y>=0&&n>=0;n--) {
            switch((((FormItem)items.elementAt(n)).type)) {
            case 1:
                y-=paintFieldItem(g,((FormItem)items.elementAt(n)).text,y-fieldHeight-2,n==selected,true);
                break;
            case 0:
                y-=paintFieldItem(g,((FormItem)items.elementAt(n)).text,y-fieldHeight-2,n==selected,false);
                break;
            case 2:
                y-=paintLabelItem(g,((FormItem)items.elementAt(n)).label,y-labelHeight-1);
                break;
            case 4:
                y-=separatorHeight;
                break;
            case 5:
                y-=paintButtonItem(g,((FormItem)items.elementAt(n)).label,margin+2,y-buttonHeight-2,n==selected);
                break;
            case 6:
                y-=paintTextItem(g,((FormItem)items.elementAt(n)).label,margin+2,y-lineHeight-2,n==selected,((FormItem)items.elementAt(n)).firstLine,((FormItem)items.elementAt(n)).checked);
                break;
            }
        }
        // Drawing the header last covers any items that ran up into its band.
        paintHeader(g);
        // Arrows appear only when drawing reached above the top of the screen, that is, when the
        // window holds more than fits.
        if(y<0) {
            if(firstVisible>=0)
                MainCanvas.drawUpArrow(g,MainCanvas.screenWidth-7,headerHeight+4);
            if(lastVisible!=getItemCount()-1)
                MainCanvas.drawDownArrow(g,MainCanvas.screenWidth-10,MainCanvas.screenHeight-7);
        }
    }

    /**
     * Centres the text in the label height: with labelHeight 14 and a 12-pixel font it is drawn 1
     * pixel below y. The returned labelHeight+1 is the step measureItem uses for labels.
     */
    private static int paintLabelItem(Graphics g,String text,int y) {
        g.setColor(0x000000);
        g.drawString(text,margin,y+labelHeight/2-MainCanvas.fontHeight(g)/2,Graphics.TOP|Graphics.LEFT);
        return labelHeight+1;
    }

    /**
     * The selected field gets a black frame with coloured inner lines; others get a grey frame. A
     * password value is shown as one asterisk per character. MainCanvas.truncateText fits the text
     * to fieldWidth-6, and it is drawn 4 pixels in; an empty or null value draws no text. The
     * return of fieldHeight+2 matches measureItem.
     */
    private int paintFieldItem(Graphics g,String s,int y,boolean selected,boolean password) {
        int x=margin;
        if(selected) {
            g.setColor(0,0,0);
            g.drawRect(x,y,fieldWidth,fieldHeight);
            g.setColor(0xe59700);
            g.drawLine(x+1,y+1,x+fieldWidth-1,y+1);
            g.setColor(0xf8b330);
            g.drawLine(x+1,y+2,x+fieldWidth-1,y+2);
            g.setColor(0xfbca6a);
            g.drawRect(x+1,y+2,1,fieldHeight-3);
            g.drawRect(x+fieldWidth-2,y+2,1,fieldHeight-3);
            g.setColor(0xfdd889);
            g.drawLine(x+1,y+fieldHeight-2,x+fieldWidth-1,y+fieldHeight-2);
            g.setColor(0xfff0cf);
            g.drawLine(x+1,y+fieldHeight-1,x+fieldWidth-1,y+fieldHeight-1);
        }else{
            g.setColor(60,60,60);
            g.drawRect(x,y,fieldWidth,fieldHeight);
        }
        if(s!=null&&s.length()>0) {
            if(password) {
                StringBuffer buffer=new StringBuffer();
                for (int n=0; n<s.length(); n++)
                    buffer.append('*');
                s=buffer.toString();
            }
            g.setColor(0,0,0);
            g.drawString(MainCanvas.truncateText(s,fieldWidth-6,g),x+4,y+fieldHeight/2-MainCanvas.fontHeight(g)/2,Graphics.TOP|Graphics.LEFT);
        }
        return fieldHeight+2;
    }

    /**
     * The button is 10 pixels wider than its label: a 40-pixel label gives a 50-pixel button from
     * x to x2. The four edge lines leave the corners open. The body is filled row by row from
     * ChatManager.gradientColors, given two RGB triples, the row and its first and last row; the
     * three values it returns colour that row. A selected button adds coloured lines at its top,
     * sides and bottom.
     */
    private int paintButtonItem(Graphics g,String s,int x,int y,boolean selected) {
        int x2=x+g.getFont().stringWidth(s)+10;
        int y2=y+buttonHeight;
        g.setColor(0x9495a2);
        g.drawLine(x,y2-1,x,y+1);
        g.drawLine(x+1,y,x2-1,y);
        g.setColor(0x5a5b64);
        g.drawLine(x2,y+1,x2,y2-1);
        g.drawLine(x2-1,y2,x+1,y2);
        for(int n=y+1;n<=y2-1;n++) {
            int c[]=ChatManager.gradientColors(255,255,255,188,212,246,n,y+1,y2-1);
            g.setColor(c[0],c[1],c[2]);
            g.drawLine(x+1,n,x2-1,n);
        }
        if(selected) {
            g.setColor(0xfff0cf);
            g.drawLine(x+1,y+1,x2-1,y+1);
            g.setColor(0xfdd889);
            g.drawLine(x+1,y+2,x2-1,y+2);
            g.setColor(0xfbca6a);
            g.drawRect(x+1,y+2,1,y2-y-3);
            g.drawRect(x2-2,y+2,1,y2-y-3);
            g.setColor(0xf8b330);
            g.drawLine(x+1,y2-2,x2-1,y2-2);
            g.setColor(0xe59700);
            g.drawLine(x+1,y2-1,x2-1,y2-1);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.setColor(0,0,0);
        // The label starts 6 pixels in and is centred vertically: (buttonHeight minus font
        // height)/2 is 2 when buttonHeight is the font height plus 4.
        g.drawString(s,x+6,y+(y2-y-MainCanvas.fontHeight(g))/2,Graphics.TOP|Graphics.LEFT);
        return buttonHeight+2;
    }

    /**
     * Fills the header band, centres the title in it, then outlines the header and the whole
     * screen; callers draw it last so it stays on top.
     */
    private void paintHeader(Graphics g) {
        g.setColor(0xaaccee);
        g.fillRect(2,2,MainCanvas.screenWidth-3,headerHeight-1);
        g.setColor(0,0,0);
        g.drawString(title,MainCanvas.screenWidth/2,(headerHeight+2)/2-MainCanvas.fontHeight(g)/2,Graphics.HCENTER|Graphics.TOP);
        g.drawRect(0,0,MainCanvas.screenWidth-1,headerHeight+1);
        g.drawRect(0,0,MainCanvas.screenWidth-1,MainCanvas.screenHeight-1);
    }

    /**
     * Text is indented margin+12 past x so it clears the icon: at x 6 it starts at 22.
     * Continuation lines draw no icon but keep the indent, so a wrapped check item's lines line
     * up. The return of lineHeight+2 matches measureItem.
     */
    private static int paintTextItem(Graphics g,String s,int x,int y,boolean selected,boolean firstLine,boolean checked) {
        g.setColor(0,0,0);
        // Only first lines draw an icon: 1 or 2 when not selected, 3 or 4 when
        // selected, the higher one when checked.
        if(firstLine)
            g.drawImage(selected ? MainCanvas.loadIcon(checked ? 4 : 3) :
                        MainCanvas.loadIcon(checked ? 2 : 1),x,y+2,Graphics.TOP|Graphics.LEFT);
        g.drawString(s,x+margin+12,y+lineHeight/2-MainCanvas.fontHeight(g)/2,Graphics.TOP|Graphics.LEFT);
        return lineHeight+2;
    }

    /**
     * Moves the window at most one step. Past lastVisible, firstVisible rises by one and
     * lastVisible becomes index. Before firstVisible, firstVisible becomes index and lastVisible
     * drops by one. scrollDown and scrollUp recompute both bounds themselves when their target
     * leaves the window.
     */
    public final synchronized void select(int index) {
        if(index>lastVisible) {
            firstVisible+=1;
            lastVisible=index;
        }else if(index<firstVisible) {
            firstVisible=index;
            lastVisible-=1;
        }
        selected=index;
    }

    /**
     * Word-wraps text into label items (type 2), at most textWidth wide by the measuring font,
     * filling each line greedily. Words are split on single spaces, so two spaces in a row give an
     * empty word. A word wider than textWidth goes unbroken on a line of its own. Empty text adds
     * nothing.
     */
    private synchronized void wrapText(String text) {
        int wordCount=0;
        int ptr=0;
        String word= null;
        String line="";
        // number of words = number of spaces + 1
        if(text.length()>0)
            do {
                wordCount++;
                // indexOf returns -1 after the last space, and ++ptr turns that into 0, which ends
                // the loop: "a b c" counts 3.
                ptr=text.indexOf(" ",ptr);
            } while (++ptr>0);
        ptr=0;
        for(int n=0;n<wordCount;n++) {
            // Every word but the last ends at the next space; the last one runs to the end of the
            // text.
            if(n<wordCount-1) {
                word=text.substring(ptr,text.indexOf(" ",ptr));
                ptr=text.indexOf(" ",ptr)+1;
            }else{
                word=text.substring(ptr,text.length());
            }
            // Example with textWidth 170: two 60-pixel words with a 4-pixel space make 124 and
            // share a line; a third would reach 188, so it starts a new line.
            if(line.length()>0&&MainCanvas.measureGraphics.getFont().
               stringWidth(line+" "+word)<=textWidth)
                line=line.concat(" "+word);
            else if(line.length()==0&&MainCanvas.measureGraphics.getFont().stringWidth(word)<=textWidth)
                line=line.concat(word);
            else {
                if(line.length()>0)
                    items.addElement(new FormItem(this,false,null,2,line));
                line=word;
            }
            // The last word always flushes the current line, so the final partial line is never
            // lost.
            if(n+1==wordCount)
                items.addElement(new FormItem(this,false,null,2,line));
        }
    }

    /**
     * Wraps like wrapText, but into check-item lines (type 6), and it gives up 19+margin pixels
     * for the icon: 147 when textWidth is 170. Every line shares isChecked and command. Only the
     * first line is flagged as first, which makes the group a single focus stop and lets
     * setChecked update all of it.
     */
    private synchronized void wrapLinkText(String text,boolean isChecked,String command) {
        boolean firstLine=true;
        int wordCount=0;
        int ptr=0;
        String word= null;
        String line="";
        // number of words = number of spaces + 1
        if(text.length()>0)
            do {
                wordCount++;
                ptr=text.indexOf(" ",ptr);
            } while (++ptr>0);
        ptr=0;
        for(int n=0;n<wordCount;n++) {
            if(n<wordCount-1) {
                word=text.substring(ptr,text.indexOf(" ",ptr));
                ptr=text.indexOf(" ",ptr)+1;
            }else{
                word=text.substring(ptr,text.length());
            }
            if(line.length()>0&&MainCanvas.measureGraphics.getFont().
               stringWidth(line+" "+word)<=textWidth-19-margin)
                line=line.concat(" "+word);
            else if(line.length()==0&&MainCanvas.measureGraphics.getFont().stringWidth(word)<=textWidth-19-margin)
                line=line.concat(word);
            else {
                if(line.length()>0) {
                    // Clearing firstLine after the first emitted line marks every later line as a
                    // continuation.
                    items.addElement(new FormItem(this,firstLine,isChecked,command,6,line));
                    firstLine=false;
                }
                line=word;
            }
            if(n+1==wordCount) {
                items.addElement(new FormItem(this, firstLine, isChecked, command, 6,line));
                firstLine=false;
            }

        }
    }

}
