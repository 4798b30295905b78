/*
 * JUnit tests, run in name order, drive one logged-in Phone through a call, the balance screen,
 * declined top-ups by prepaid and credit card, the send-money info page, a refused balance
 * transfer, a friend invitation by SMS and a scrolling help page. Every test starts from the home
 * screen and returns there with home(), because all of them share the static phone. The
 * credit-card test sets JVM-wide HTTPS proxy and trust-store properties. It then checks the
 * default TLS client session cache to confirm that the payment reached the gateway's HTTPS host.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Calls, balance, top-ups, transfers, inviting a friend and help pages, against the unpaid billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallAndMoneyTest {
    /**
     * Logged in once for the whole class and never reset, so a test that fails before its home()
     * call can leave the next test on the wrong screen.
     */
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        // The mobile given here is the number that j38 expects to find already filled in as the
        // caller on the call form.
        p = Phone.loggedIn("vera", "pw1", "61400333444");
    }

    /**
     * Opens the main menu, then "Мой аккаунт", then the named entry; the balance and top-up tests
     * all reach their screens through it.
     */
    static void account(String entry) {
        p.menu();
        p.pick("Мой аккаунт");
        p.pick(entry);
    }

    @Test
    public void j38_callQuoteConfirmConnect() throws Exception {
        p.menu();
        p.pick("Позвонить");
        p.waitScreen(17);
        assertTrue(Phone.text(p.canvas.currentForm), Phone.text(p.canvas.currentForm).contains("С номера=61400333444"));
        p.fill("На номер", "61400999888");
        p.press("Звонить");
        // The first menu quotes the price; nextCommand accepts it, and only then does menu 20
        // report the connection.
        p.waitMenu(22);
        assertTrue(p.shown(), p.shown().contains("0.20 AUD$"));
        p.command("nextCommand");
        p.waitMenu(20);
        assertTrue(p.shown(), p.shown().contains("Соединяю"));
        // The gateway's outbox must hold the call request with the caller and callee numbers in
        // that order.
        assertTrue(Phone.gateway.outbox().contains("CALL 61400333444 -> 61400999888: connecting"));
        p.home();
    }

    @Test
    public void j39_balance() throws Exception {
        account("Мой балланс");
        p.waitScreen(20);
        assertEquals("Мой балланс", p.canvas.currentForm.title);
        // The balance is 0.00 here, and it stays at 0.00 because both top-ups below are declined;
        // j43 relies on that amount.
        assertTrue(Phone.text(p.canvas.currentForm), Phone.text(p.canvas.currentForm).contains("Баланс: 0.00 AUD$"));
        p.home();
    }

    @Test
    public void j40_prepaidCardDeclined() throws Exception {
        account("Пополнить балланс");
        p.waitScreen(25);
        p.press("Карта предоплаты");
        p.waitScreen(27);
        p.fill("Номер", "7777-1234");
        p.press("Пополнить балланс");
        p.waitMenu(21);
        assertEquals("Карта предоплаты 7777-1234 не принята.", p.shown());
        p.home();
    }

    @Test
    public void j41_creditCardDeclinedOverHttps() throws Exception {
        // These settings send HTTPS through the gateway's port and trust its keystore. They are
        // System properties, so they stay in force for every later test in this JVM.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(Phone.gateway.httpPort()));
        System.setProperty("javax.net.ssl.trustStore", Phone.gateway.keystore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", gateway.Gateway.KEYSTORE_PASSWORD);
        account("Пополнить балланс");
        p.waitScreen(25);
        p.press("Кредитная карта");
        p.waitScreen(29);
        p.fill("Имя на карте", "VERA K");
        p.fill("Номер кредитной карты", "4111111111111111");
        p.fill("Срок действия (ММГГ)", "1229");
        p.fill("Номер верификации (CVN)", "123");
        // The button carries the fixed amount, which the confirmation menu repeats; nextCommand
        // confirms it before the refusal appears.
        p.press("Пополнить на AUD$20");
        p.waitMenu(22);
        assertTrue(p.shown(), p.shown().contains("AUD$20"));
        p.command("nextCommand");
        p.waitMenu(21);
        assertEquals("Платёж 20.00 AUD$ по карте отклонён.", p.shown());
        // The default SSLContext's client session cache lists every TLS session opened in this
        // JVM, and each session's peer host is compared with HTTPS_HOST.
        SSLSessionContext tls = SSLContext.getDefault().getClientSessionContext();
        boolean https = false;
        for (Enumeration<byte[]> e = tls.getIds(); e.hasMoreElements();) {
            // The |= means that one matching session among all the cached ones is enough to pass.
            https |= gateway.Gateway.HTTPS_HOST.equals(tls.getSession(e.nextElement()).getPeerHost());
        }
        assertTrue("the payment went by HTTPS to its own host", https);
        p.home();
    }

    @Test
    public void j42_sendMoneyInfo() throws Exception {
        account("Пополнить балланс");
        p.waitScreen(25);
        p.press("Отправить деньги");
        p.waitScreen(37);
        assertTrue(Phone.text(p.canvas.infoForm), Phone.text(p.canvas.infoForm).startsWith("Отправка денег"));
        p.command("closeCommand");
        p.waitScreen(25);
        p.home();
    }

    @Test
    public void j43_transferRefused() throws Exception {
        // olga is created as a Peer so that the recipient exists, which leaves the 0.00 balance as
        // the only reason for the refusal.
        new Peer("olga", "pw2", "61400555666");
        account("Мой балланс");
        p.waitScreen(20);
        p.press("Перевод балланса");
        p.waitScreen(38);
        p.fill("Имя получателя", "olga");
        p.fill("Сумма (AUD$)", "5");
        p.press("Отправить");
        p.waitMenu(21);
        assertEquals("Недостаточно средств: на счёте 0.00 AUD$.", p.shown());
        p.home();
    }

    @Test
    public void j45_inviteFriendBySms() throws Exception {
        p.menu();
        p.pick("Пригласить друга");
        p.waitScreen(23);
        p.fill("Номер мобильного", "61400777888");
        p.fill("Ваше имя", "Вера");
        p.press("Пригласить друга");
        p.waitMenu(20);
        assertTrue(p.shown(), p.shown().contains("61400777888"));
        // The null check covers the case where no SMS was recorded for that number; the text must
        // contain the given name followed by the username in brackets.
        String sms = Phone.sms("61400777888");
        assertTrue(sms, sms != null && sms.contains("Вера (vera) приглашает"));
        p.home();
    }

    /**
     * Paints the canvas and copies it into one int per pixel, row by row with a scanlength equal
     * to the width, so two paints can be compared with Arrays.equals.
     */
    static int[] pixels() {
        Image i = p.paint();
        int[] rgb = new int[i.getWidth() * i.getHeight()];
        i.getRGB(rgb, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
        return rgb;
    }

    @Test
    public void j57_prepaidHelpScrolls() throws Exception {
        account("Пополнить балланс");
        p.waitScreen(25);
        p.press("Карта предоплаты");
        p.waitScreen(27);
        p.press("Помощь");
        p.waitScreen(28);
        assertTrue(Phone.text(p.canvas.infoForm), Phone.text(p.canvas.infoForm).startsWith("Карта предоплаты:"));
        // DOWN must change the picture, and UP must restore it pixel for pixel, so scrolling back
        // leaves no trace anywhere on the screen.
        int[] top = pixels();
        p.down();
        assertFalse("Down scrolls the help page", Arrays.equals(top, pixels()));
        p.up();
        assertArrayEquals("Up scrolls it back", top, pixels());
        p.command("closeCommand");
        p.waitScreen(27);
        p.home();
    }
}
