package alnomex;

import org.junit.Test;

/**
 * Job 2 without an answer (no servers at all): the Warning alert, then Close gives the start screen.
 */
public class NoUpdateServerTest {
    @Test
    public void noAnswerWarnsThenShowsTheStartScreen() throws Exception {
        Phone.start();
        Phone.agreeTo("The connection to server was not successfull");
        Phone.await("Warning");
        Phone.command(Phone.mobile.closeCommand);
        Phone.await("Choose \"Connect\" from menu to start.");
    }
}
