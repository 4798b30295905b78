package unnamed;

import org.junit.Test;

/** The login hash is made from the lower-cased password, so its case as typed does not matter. */
public class LoginHashTest {
    @Test
    public void aPasswordTypedInAnotherCaseStillLogsIn() throws Exception {
        Phone phone = Phone.start().connect().register("olga", "Tiger7", "61400555666");
        phone.login("olga", "tIGER7");
        phone.waitScreen(41);
    }
}
