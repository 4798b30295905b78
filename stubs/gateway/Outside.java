// Stands in for the services the messenger gateway only hands work to: the SMS gateway (an outbox,
// which is this stand-in's log of what reached a phone), the telephone callback, the gateways to the
// three outside instant-messaging networks (services 2, 3 and 4), and billing, which answers as for
// an unpaid account: no funds, top-ups declined, transfers refused. Test support, not MIDlet code.
package gateway;

import java.util.ArrayList;
import java.util.List;

import unnamed.Packet;

final class Outside {
    static final String CURRENCY = "AUD$";
    static final int CALL_RATE = 20;  // cents a minute, for the callback's quote

    final List<String> outbox = new ArrayList<String>();

    synchronized void log(String line) {
        outbox.add(line);
        System.out.println("gateway outbox: " + line);
    }

    synchronized List<String> outbox() { return new ArrayList<String>(outbox); }

    void sms(String to, String text) { log("SMS " + to + ": " + text); }

    static String money(long cents) { return cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100; }

    /** The 906/907 key holding a service's user name; the password key follows it. */
    static int userKey(int svc) { return svc == 2 ? 15 : svc == 4 ? 18 : 21; }

    /** As in 203: 0 not set up, 1 set up, 2 logged in. */
    byte imState(Messenger.Account a, int svc) {
        String user = a.im.get(userKey(svc));
        return (byte) (user == null ? 0 : a.imOn.contains(svc) ? 2 : 1);
    }

    /** A 500 for an outside network (protocol 4, 5 or 6 = service 2, 3 or 4). */
    void im(Messenger.Account a, int protocol, String to, String text, List<Packet> out) {
        int svc = protocol == 4 ? 2 : protocol == 5 ? 3 : 4;
        if (protocol < 4 || protocol > 6 || !a.imOn.contains(svc)) { out.add(Messenger.err("Сеть не подключена.")); return; }
        log("IM " + svc + " " + a.im.get(userKey(svc)) + " -> " + to + ": " + text);
        out.add(Messenger.pk(1));
    }

    /** 903, which the credit-card form sends by HTTPS with no session: the user is its key 1. */
    void handle(Messenger.Account a, Packet q, List<Packet> out) {
        byte action = q.getByte(2);
        if (a == null) out.add(Messenger.err("Пользователь " + q.getString(1) + " не найден."));
        else if (action == 5) out.add(Messenger.err("Карта предоплаты " + q.getString(9) + " не принята."));
        else if (action == 3) out.add(Messenger.err("Платёж " + money(q.getInt(10)) + " " + CURRENCY + " по карте отклонён."));
        else out.add(Messenger.err("Пополнение недоступно."));
    }

    void handle(Messenger m, Messenger.Account a, Packet q, List<Packet> out) {
        switch (q.type) {
            case 206: case 302: {
                int svc = q.getByte(1);
                if (q.type == 206) {
                    if (imState(a, svc) == 0) { out.add(Messenger.err("Учётная запись сети не задана.")); return; }
                    a.imOn.add(svc);
                    m.push(a.session, Messenger.pk(207, 1, (byte) svc, 2, (byte) 1, 3, "Вход в сеть выполнен."));
                } else if (a.imOn.remove(svc)) {
                    m.push(a.session, Messenger.pk(207, 1, (byte) svc, 2, (byte) 0, 3, "Выход из сети выполнен."));
                }
                out.add(Messenger.pk(1));
                return;
            }
            case 905: {
                Packet p = new Packet((short) 906);
                for (int k : new int[] {15, 16, 18, 19, 21, 22}) if (a.im.containsKey(k)) p.put(new unnamed.Property(k, a.im.get(k)));
                out.add(p);
                return;
            }
            case 907:
                for (int k : new int[] {15, 16, 18, 19, 21, 22}) {
                    String v = q.getString(k);
                    if (v != null && v.length() == 0) a.im.remove(k); else if (v != null) a.im.put(k, v);
                }
                for (int svc = 2; svc <= 4; svc++) if (!a.im.containsKey(userKey(svc))) a.imOn.remove(svc);
                out.add(Messenger.pk(1));
                return;
            case 800: {
                String from = q.getString(1), to = q.getString(2);
                if (!a.active) { out.add(Messenger.err("Учётная запись не активирована.")); return; }
                if (q.getByte(4) == 1) {
                    log("CALL " + from + " -> " + to + ": quote " + money(CALL_RATE) + " " + CURRENCY + "/min");
                    out.add(Messenger.pk(1, 1, "Звонок с " + from + " на " + to + ": " + money(CALL_RATE) + " " + CURRENCY + " в минуту. Соединить?"));
                } else {
                    log("CALL " + from + " -> " + to + ": connecting");
                    out.add(Messenger.pk(1, 1, "Соединяю. Ждите звонка на " + from + "."));
                }
                return;
            }
            case 901: {
                String text = "Баланс: " + money(a.balance) + " " + CURRENCY;
                out.add(Messenger.pk(5, 2, text));
                out.add(Messenger.pk(902, 1, text));
                return;
            }
            case 909: {
                String to = q.getString(1);
                if (!m.accounts.containsKey(to)) out.add(Messenger.err("Пользователь " + to + " не найден."));
                else if (q.getInt(2) > a.balance) out.add(Messenger.err("Недостаточно средств: на счёте " + money(a.balance) + " " + CURRENCY + "."));
                else out.add(Messenger.err("Перевод отклонён."));
                return;
            }
            default: out.add(Messenger.err("Неизвестный запрос " + q.type + "."));
        }
    }
}
