package alnomex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1 to 3: the licence, the update check and the start screen.
 */
public class StartTest {
    @Test
    public void agreeLeadsThroughTheUpdateCheckToTheStartScreen() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
        assertTrue(Phone.mobile.settings.soundEnabled);
        assertTrue(Phone.mobile.settings.socketAddresses.contains("127.0.0.1:5322"));
    }
}
