package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 over HTTP: the connection type chosen on the first screen carries the whole session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpTest {
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start();
    }

    /** J1: "HTTP" on the first screen pings the gateway over HTTP and the welcome screen follows. */
    @Test
    public void s1_chooseHttp() throws Exception {
        p.press("HTTP");
        p.waitScreen(43);
        assertTrue(Phone.text(p.canvas.currentForm).contains("HTTP"));
    }

    /** J1, J4: register, log in and activate over HTTP; the contact list loads. */
    @Test
    public void s2_loginOverHttp() throws Exception {
        p.register("gleb", "birch3", "61400555101").login("gleb", "birch3");
        p.activate("61400555101");
        assertEquals("[Комнаты, Друзья]", AccountTest.rows(p).toString());
    }
}
