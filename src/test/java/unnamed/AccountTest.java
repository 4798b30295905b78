package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class AccountTest {
    @Test
    public void registerActivateLogIn() throws Exception {
        Phone p = Phone.start();
        assertEquals(42, MainCanvas.screenId);
        p.connect();
        p.register("anna", "secret", "61400111222");
        String sms = Phone.sms("61400111222");
        assertNotNull(sms);
        p.login("anna", "secret");
        p.waitScreen(41);
        p.press("Введите код");
        p.type(sms.substring(sms.lastIndexOf(' ') + 1));
        p.waitFor("list", () -> MainCanvas.screenId == 10);
        p.shot("list");
    }
}
