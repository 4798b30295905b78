// Stands in for the messenger service behind the gateway: accounts and login, contact lists,
// presence, messages, chat rooms, group chats, the ignore list and help texts. All state lives in
// memory while the stand-in runs; every reply is computed from it. Test support, not MIDlet code.
package gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Packet;
import unnamed.Property;

final class Messenger {
    static final byte OFFLINE = 99;

    /** One client connection: a socket, or an HTTP session found by its path. */
    static final class Session {
        final OutputStream sock;
        final List<Packet> queue = new ArrayList<Packet>();
        String path, challenge;
        Account acc, candidate;
        short sequence;
        long seen = System.currentTimeMillis();
        boolean dropped;

        Session(OutputStream sock) { this.sock = sock; }

        /** Sequence for a packet the client did not ask for: positive, and not its last request's. */
        short pushSequence() { return sequence > 1 ? (short) (sequence - 1) : 32767; }

        synchronized void send(Packet p) {
            if (sock == null) { queue.add(p); return; }
            try { p.write(sock); } catch (IOException e) { /* the reader thread ends the session */ }
        }
    }

    static final class Account {
        String name, password, mobile, code;
        boolean active;
        byte status = OFFLINE;
        Session session;
        long balance;
        final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();  // id -> name
        final List<Contact> contacts = new ArrayList<Contact>();
        final Set<String> ignored = new LinkedHashSet<String>();
        final Map<String, Boolean> requests = new LinkedHashMap<String, Boolean>(); // from -> shares phone
        final Map<Integer, String> im = new HashMap<Integer, String>();  // 906/907 keys
        final Set<Integer> imOn = new LinkedHashSet<Integer>();          // services logged in
    }

    static final class Contact {
        int id, group;
        String display, mobile, user, im2, im3, im4;  // im2..im4: ids on the outside networks 2, 3, 4
        boolean accepted;
    }

    static final class Room {
        final String id;
        final boolean groupChat;
        int capacity = 25;
        final Set<String> members = new LinkedHashSet<String>(), admins = new LinkedHashSet<String>();
        Room(String id, boolean groupChat) { this.id = id; this.groupChat = groupChat; }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    static final String[] PUBLIC_ROOMS = {"Знакомства", "Музыка", "Кино", "Спорт"};
    final Map<String, Session> http = new HashMap<String, Session>();
    final Map<Integer, String> help = new HashMap<Integer, String>();
    final Outside outside;
    final SecureRandom rnd = new SecureRandom();
    int ids, chats;
    String notice;  // sent with every 203 as key 3 while set

    // Per request: the session being served, its replies, and packets for itself after them.
    private Session cur;
    private List<Packet> later;

    Messenger(Outside outside, String helpFile) {
        this.outside = outside;
        for (String name : PUBLIC_ROOMS) rooms.put(name, new Room(name, false));
        try {
            // "[topic]" starts a section; "#" lines are comments.
            Integer topic = null;
            for (String line : Files.readAllLines(Paths.get(helpFile), StandardCharsets.UTF_8)) {
                if (line.startsWith("#")) continue;
                if (line.startsWith("[")) { topic = Integer.valueOf(line.substring(1, line.indexOf(']'))); continue; }
                if (topic == null) continue;
                String t = help.get(topic);
                help.put(topic, t == null ? line : t + "\n" + line);
            }
        } catch (IOException e) {
            System.err.println("gateway: no help file " + helpFile);
        }
    }

    static Packet pk(int type, Object... kv) {
        Packet p = new Packet((short) type);
        for (int i = 0; i < kv.length; i += 2) {
            int k = (Integer) kv[i];
            Object v = kv[i + 1];
            if (v instanceof String) p.put(new Property(k, (String) v));
            else if (v instanceof Integer) p.put(new Property(k, ((Integer) v).intValue()));
            else if (v instanceof Byte) p.put(new Property(k, ((Byte) v).byteValue()));
        }
        return p;
    }

    static Packet err(String text) { return pk(0, 2, text); }

    void push(Session to, Packet p) {
        if (to == null) return;
        p.sequence = to.pushSequence();
        if (to == cur) later.add(p); else to.send(p);
    }

    void push(String user, Packet p) {
        Account a = accounts.get(user);
        if (a != null) push(a.session, p);
    }

    /** Serves one request; returns the packets written back (a socket session has them sent already). */
    synchronized List<Packet> request(Session s, Packet q) {
        List<Packet> out = new ArrayList<Packet>();
        cur = s;
        later = new ArrayList<Packet>();
        s.sequence = q.sequence;
        s.seen = System.currentTimeMillis();
        try {
            handle(s, q, out);
        } catch (RuntimeException e) {  // a missing key, say
            out.clear();
            out.add(err("Неверный запрос " + q.type + ": " + e));
        }
        for (Packet p : out) p.sequence = q.sequence;
        out.addAll(later);
        cur = null;
        if (s.sock != null) for (Packet p : out) s.send(p);
        return out;
    }

    private void handle(Session s, Packet q, List<Packet> out) {
        Account me = s.acc;
        switch (q.type) {
            case 2: out.add(pk(3)); return;
            case 7: {
                String t = help.get(q.getInt(1));
                out.add(t != null ? pk(6, 1, t) : err("Нет справки по этой теме."));
                return;
            }
            case 100: register(q, out); return;
            case 200: {
                Account a = accounts.get(q.getString(5));
                if (a == null) { out.add(err("Пользователь " + q.getString(5) + " не найден.")); return; }
                s.candidate = a;
                s.challenge = String.valueOf(100000 + rnd.nextInt(900000));
                out.add(pk(201, 1, s.challenge, 2, s.path));
                return;
            }
            case 202: login(s, q, out); return;
            case 904: {
                int n = 0;
                for (Account a : accounts.values())
                    if (a.mobile.equals(q.getString(2))) { outside.sms(a.mobile, "Пароль для " + a.name + ": " + a.password); n++; }
                out.add(n > 0 ? pk(1) : err("Номер " + q.getString(2) + " не зарегистрирован."));
                return;
            }
            case 903: outside.handle(accounts.get(q.getString(1)), q, out); return;  // may come by HTTPS, without a session
            default:
        }
        if (me == null) { out.add(err("Вход не выполнен.")); return; }
        switch (q.type) {
            case 300: out.add(pk(1)); gone(s); return;
            case 204:
                if (!q.getString(1).trim().equals(me.code)) { out.add(err("Неверный код активации.")); return; }
                me.active = true;
                out.add(pk(1, 1, "Учётная запись активирована."));
                return;
            case 205:
                if (q.getString(1).length() > 0) me.mobile = q.getString(1);
                outside.sms(me.mobile, "Код активации: " + me.code);
                out.add(pk(1, 1, "Код активации отправлен на " + me.mobile));
                return;
            case 908:
                if (!me.password.equalsIgnoreCase(q.getString(1))) { out.add(err("Неверный старый пароль.")); return; }
                if (q.getString(2).length() == 0) { out.add(err("Пустой пароль.")); return; }
                me.password = q.getString(2);
                out.add(pk(1));
                return;
            case 400: {
                for (Map.Entry<Integer, String> g : me.groups.entrySet()) out.add(pk(401, 1, g.getKey(), 2, g.getValue()));
                for (Contact c : me.contacts) out.add(contactPacket(c));
                out.add(pk(403));
                for (String from : me.requests.keySet()) push(s, pk(412, 1, from));
                return;
            }
            case 405: addContact(me, q, out); return;
            case 406: {
                Contact c = contact(me, q.getInt(1));
                if (c == null) { out.add(err("Контакт не найден.")); return; }
                me.contacts.remove(c);
                out.add(pk(1));
                return;
            }
            case 407: {
                Contact c = contact(me, q.getInt(1));
                if (c == null) { out.add(err("Контакт не найден.")); return; }
                if (me.groups.containsKey(q.getInt(2))) c.group = q.getInt(2);
                fill(c, q);
                out.add(contactPacket(c));
                return;
            }
            case 408: {
                int id = ++ids;
                me.groups.put(id, q.getString(2));
                out.add(pk(401, 1, id, 2, q.getString(2)));
                return;
            }
            case 409: {
                int id = q.getInt(1);
                for (Contact c : me.contacts) if (c.group == id) { out.add(err("Группа не пуста.")); return; }
                out.add(me.groups.remove(id) != null ? pk(1) : err("Группа не найдена."));
                return;
            }
            case 410:
                if (!me.groups.containsKey(q.getInt(1))) { out.add(err("Группа не найдена.")); return; }
                me.groups.put(q.getInt(1), q.getString(2));
                out.add(pk(1));
                return;
            case 411: {
                Contact c = contact(me, q.getInt(1));
                if (c == null || !me.groups.containsKey(q.getInt(2))) { out.add(err("Контакт или группа не найдены.")); return; }
                c.group = q.getInt(2);
                out.add(pk(1));
                return;
            }
            case 413: accept(me, q, out); return;
            case 414: me.requests.remove(q.getString(1)); out.add(pk(1)); return;
            case 415: {
                StringBuilder b = new StringBuilder();
                for (String n : me.ignored) b.append(n).append(';');
                out.add(pk(416, 2, b.toString()));
                return;
            }
            case 417:
                if (q.getByte(2) == 2) me.ignored.add(q.getString(1)); else me.ignored.remove(q.getString(1));
                out.add(pk(1));
                return;
            case 500: message(me, q, out); return;
            case 600:
                me.status = q.getByte(1);
                presence(me);
                out.add(pk(1));
                return;
            case 700: listRooms(q, out); return;
            case 703: case 705: joinRoom(me, q.getString(1), q.type == 705, out); return;
            case 704: case 753: leave(me, rooms.get(q.getString(1)), me.name + " выходит."); out.add(pk(1)); return;
            case 706: {
                Room r = rooms.get(q.getString(1));
                String who = q.getString(2);
                if (r == null || !r.admins.contains(me.name)) { out.add(err("Вы не администратор этой комнаты.")); return; }
                if (!r.members.contains(who)) { out.add(err(who + " нет в комнате.")); return; }
                push(who, pk(500, 1, (byte) 1, 2, me.name, 3, (byte) 3, 4, r.id, 8, "Вас выкинули из комнаты."));
                leave(accounts.get(who), r, who + " выкинут(а) пользователем " + me.name + ".");
                out.add(pk(1));
                return;
            }
            case 707: case 754: {
                Room r = rooms.get(q.getString(1));
                if (r == null) { out.add(err("Чат не найден.")); return; }
                StringBuilder b = new StringBuilder();
                for (String n : r.members) b.append(n).append(';');
                out.add(pk(q.type + 1, 2, b.toString(), 3, String.join(";", r.admins)));
                return;
            }
            case 751: case 752: invite(me, q, out); return;
            case 900:
                outside.sms(q.getString(1), q.getString(2) + " (" + me.name + ") приглашает вас в чат. Ваш друг: " + me.mobile);
                out.add(pk(1, 1, "Приглашение отправлено на " + q.getString(1)));
                return;
            default: outside.handle(this, me, q, out);
        }
    }

    private void register(Packet q, List<Packet> out) {
        String name = q.getString(2), pw = q.getString(3), mobile = q.getString(4);
        if (name == null || name.trim().length() == 0 || name.indexOf(';') >= 0) { out.add(err("Недопустимое имя пользователя.")); return; }
        if (accounts.containsKey(name)) { out.add(err("Имя " + name + " уже занято.")); return; }
        if (pw == null || pw.length() == 0) { out.add(err("Пустой пароль.")); return; }
        Account a = new Account();
        a.name = name;
        a.password = pw;
        a.mobile = mobile == null ? "" : mobile;
        a.code = String.valueOf(100000 + rnd.nextInt(900000));
        int g = ++ids;
        a.groups.put(g, "Друзья");
        accounts.put(name, a);
        outside.sms(a.mobile, "Код активации: " + a.code);
        out.add(pk(1, 1, "Пользователь " + name + " зарегистрирован. Код активации отправлен на " + a.mobile + "."));
    }

    private void login(Session s, Packet q, List<Packet> out) {
        Account a = s.candidate;
        if (a == null || s.challenge == null) { out.add(err("Вход не начат.")); return; }
        if (q.getInt(1) != (s.challenge + a.password.toLowerCase()).hashCode()) { out.add(err("Неверный пароль.")); return; }
        s.candidate = null;
        if (s.acc != null && s.acc != a) gone(s);
        if (a.session != null && a.session != s) drop(a.session, "Выполнен вход с другого устройства.");
        s.acc = a;
        a.session = s;
        a.status = 1;
        a.imOn.clear();
        out.add(pk(203, 1, a.mobile, 2, (byte) (a.active ? 1 : 0), 6, outside.imState(a, 2), 7, outside.imState(a, 3),
                8, outside.imState(a, 4), 11, Outside.CURRENCY, 3, notice));
        presence(a);
    }

    /** Ends a session's login: offline, out of rooms and group chats, services off. */
    void gone(Session s) {
        Account a = s.acc;
        s.acc = null;
        if (a == null || a.session != s) return;
        a.session = null;
        a.status = OFFLINE;
        a.imOn.clear();
        presence(a);
        for (Room r : new ArrayList<Room>(rooms.values())) if (r.members.contains(a.name)) leave(a, r, a.name + " отключается.");
    }

    /** Drops a client: 301, then it is logged out here. */
    void drop(Session s, String why) {
        Packet p = pk(301, 1, why);
        p.sequence = s.pushSequence();
        s.send(p);
        s.dropped = true;
        gone(s);
    }

    private Contact contact(Account me, Integer id) {
        for (Contact c : me.contacts) if (id != null && c.id == id) return c;
        return null;
    }

    private static void fill(Contact c, Packet q) {
        if (q.getString(3) != null) c.display = q.getString(3);
        if (q.getString(8) != null) c.mobile = q.getString(8);
        if (q.getString(12) != null) c.user = q.getString(12);
        if (q.getString(14) != null) c.im2 = q.getString(14);
        if (q.getString(16) != null) c.im3 = q.getString(16);
        if (q.getString(18) != null) c.im4 = q.getString(18);
    }

    private byte statusOf(Contact c) {
        Account a = c.user == null ? null : accounts.get(c.user);
        return a == null || !c.accepted ? OFFLINE : a.status;
    }

    private Packet contactPacket(Contact c) {
        return pk(402, 1, c.id, 2, c.group, 3, c.display, 8, c.mobile, 12, c.user, 13, c.user == null ? null : statusOf(c),
                14, c.im2, 16, c.im3, 18, c.im4);
    }

    private Contact newContact(Account owner, Integer group) {
        Contact c = new Contact();
        c.id = ++ids;
        c.group = group != null && owner.groups.containsKey(group) ? group : owner.groups.isEmpty() ? 0 : owner.groups.keySet().iterator().next();
        owner.contacts.add(c);
        return c;
    }

    private void addContact(Account me, Packet q, List<Packet> out) {
        String user = q.getString(12);
        Account x = user == null ? null : accounts.get(user);
        if (user != null && (x == null || x == me)) { out.add(err("Пользователь " + user + " не найден.")); return; }
        Contact c = newContact(me, q.getInt(2));
        fill(c, q);
        if (c.display == null) c.display = user != null ? user : c.mobile != null ? c.mobile : c.im2 != null ? c.im2 : c.im4 != null ? c.im4 : c.im3;
        if (x != null) {
            boolean share = q.getByte(24) != null && q.getByte(24) == 1;
            if (!x.requests.containsKey(me.name)) push(x.session, pk(412, 1, me.name));
            x.requests.put(me.name, share);
        }
        out.add(contactPacket(c));
    }

    /** 413: me accepts a request from q's key 1; the requester now sees my presence. */
    private void accept(Account me, Packet q, List<Packet> out) {
        String from = q.getString(1);
        Boolean shared = me.requests.remove(from);
        Account r = accounts.get(from);
        if (r == null) { out.add(err("Пользователь " + from + " не найден.")); return; }
        boolean sharePhone = q.getByte(4) != null && q.getByte(4) == 1;
        for (Contact c : r.contacts) {
            if (!me.name.equals(c.user)) continue;
            c.accepted = true;
            if (sharePhone && c.mobile == null) c.mobile = me.mobile;
            push(r.session, contactPacket(c));
        }
        if (q.getByte(2) == 1) {
            Contact c = newContact(me, q.getInt(3));
            c.user = c.display = from;
            c.accepted = true;
            if (shared != null && shared) c.mobile = r.mobile;
            out.add(contactPacket(c));
        } else {
            out.add(pk(1));
        }
    }

    /** Sends my status to everyone whose list holds me and whom I let see it. */
    void presence(Account me) {
        for (Account a : accounts.values()) {
            if (a.session == null) continue;
            for (Contact c : a.contacts)
                if (me.name.equals(c.user) && c.accepted) push(a.session, pk(404, 1, c.id, 2, me.status));
        }
    }

    private void message(Account me, Packet q, List<Packet> out) {
        byte protocol = q.getByte(1), dest = q.getByte(3);
        String to = q.getString(4), text = q.getString(8);
        if (protocol == 2) {
            if (!me.active) { out.add(err("Учётная запись не активирована.")); return; }
            outside.sms(to, q.getString(2) + " (" + me.name + "): " + text);
            out.add(pk(1, 1, "SMS отправлено."));
            return;
        }
        if (protocol != 1) { outside.im(me, protocol, to, text, out); return; }
        if (dest == 1) {
            Account a = accounts.get(to);
            if (a == null) { out.add(err("Пользователь " + to + " не найден.")); return; }
            if (a.session == null) { out.add(err(to + " не в сети.")); return; }
            if (!a.ignored.contains(me.name)) {
                Integer cid = null;
                for (Contact c : a.contacts) if (me.name.equals(c.user)) cid = c.id;
                push(a.session, pk(500, 1, (byte) 1, 2, me.name, 3, (byte) 1, 5, cid, 8, text));
            }
            out.add(pk(1));
            return;
        }
        Room r = rooms.get(to);
        if (r == null || !r.members.contains(me.name)) { out.add(err("Вы не участник чата " + to + ".")); return; }
        for (String m : r.members) {
            Account a = accounts.get(m);
            if (a != me && !a.ignored.contains(me.name)) push(a.session, pk(500, 1, (byte) 1, 2, me.name, 3, dest, 4, r.id, 8, text));
        }
        out.add(pk(1));
    }

    private void say(Room r, String from, String text) {
        for (String m : r.members)
            push(m, pk(500, 1, (byte) 1, 2, from, 3, (byte) (r.groupChat ? 2 : 3), 4, r.id, 8, text));
    }

    private void listRooms(Packet q, List<Packet> out) {
        List<Room> found = new ArrayList<Room>();
        String recent = q.getString(3), query = q.getString(1);
        if (recent != null) {
            for (String n : recent.split(";")) if (rooms.containsKey(n) && !rooms.get(n).groupChat) found.add(rooms.get(n));
        }
        if (found.isEmpty()) {  // no recent rooms yet: the public ones, as the client lists rooms first
            for (Room r : rooms.values())
                if (!r.groupChat && (query == null || r.id.toLowerCase().contains(query.toLowerCase()))) found.add(r);
        }
        int size = 5, pages = Math.max(1, (found.size() + size - 1) / size), page = q.getByte(2) == null ? 1 : q.getByte(2);
        int from = recent != null ? 0 : (page - 1) * size, to = recent != null ? found.size() : Math.min(found.size(), from + size);
        for (int i = Math.max(0, from); i < to; i++) {
            Room r = found.get(i);
            out.add(pk(701, 1, r.id, 3, r.capacity, 4, r.members.size()));
        }
        out.add(pk(702, 1, (byte) pages));
    }

    private void joinRoom(Account me, String name, boolean create, List<Packet> out) {
        Room r = rooms.get(name);
        if (create) {
            if (name == null || name.trim().length() == 0 || name.indexOf(';') >= 0) { out.add(err("Недопустимое имя комнаты.")); return; }
            if (r != null) { out.add(err("Комната " + name + " уже есть.")); return; }
            rooms.put(name, r = new Room(name, false));
            r.admins.add(me.name);
        } else if (r == null || r.groupChat) {
            out.add(err("Комната " + name + " не найдена."));
            return;
        } else if (r.members.contains(me.name)) {
            out.add(pk(1));
            push(me.session, pk(500, 1, (byte) 1, 2, me.name, 3, (byte) 3, 4, r.id, 8, "Вы уже в комнате."));
            return;
        } else if (r.members.size() >= r.capacity) {
            out.add(err("Комната " + name + " заполнена."));
            return;
        }
        r.members.add(me.name);
        out.add(pk(1));
        say(r, me.name, me.name + (create ? " создаёт комнату." : " входит в комнату."));
    }

    private void leave(Account a, Room r, String note) {
        if (r == null || a == null || !r.members.remove(a.name)) return;
        say(r, a.name, note);
        if (r.groupChat && r.members.isEmpty()) rooms.remove(r.id);
    }

    /** 751 makes a group chat of a private chat and an invitee; 752 adds an invitee to one. */
    private void invite(Account me, Packet q, List<Packet> out) {
        Account invitee = accounts.get(q.getString(2));
        if (invitee == null || invitee.session == null) { out.add(err(q.getString(2) + " не в сети.")); return; }
        Room r;
        if (q.type == 751) {
            Account partner = accounts.get(q.getString(1));
            if (partner == null) { out.add(err("Пользователь " + q.getString(1) + " не найден.")); return; }
            r = new Room("Групповой чат " + ++chats, true);
            rooms.put(r.id, r);
            r.admins.add(me.name);
            r.members.add(me.name);
            r.members.add(partner.name);
            out.add(pk(750, 1, r.id));
            push(partner.session, pk(750, 1, r.id, 2, me.name + " приглашает вас в групповой чат."));
        } else {
            r = rooms.get(q.getString(1));
            if (r == null || !r.groupChat || !r.members.contains(me.name)) { out.add(err("Групповой чат не найден.")); return; }
            out.add(pk(1));
        }
        if (r.members.add(invitee.name)) {
            push(invitee.session, pk(750, 1, r.id, 2, me.name + " приглашает вас в групповой чат."));
            say(r, me.name, invitee.name + " добавлен(а) в чат.");
        }
    }
}
