/*
 * Walks the first start of the application. Agreeing to the licence when the update server reports
 * 3.2.2 leads straight to the account settings. The update command shows where to get the
 * application, and Exit saves the settings. Fresh AppSettings objects read back what was stored.
 */
package alnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import unnamed.AppSettings;

/**
 * Jobs 1 to 3 and 17: the licence, the update check, the start screen, Exit.
 */
public class StartTest {
    @Test
    public void agreeLeadsThroughTheUpdateCheckToTheStartScreenAndExitSaves() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
        // A freshly loaded AppSettings has sound on, and the live settings already list the local
        // XMPP address at port 5322.
        assertTrue(new AppSettings().soundEnabled);
        assertTrue(Phone.mobile.settings.socketAddresses.contains("127.0.0.1:5322"));

        Phone.toStartScreen();
        Phone.command("updateCommand");
        Phone.await("Please visit wap site");
        Phone.command(Phone.mobile.closeCommand);
        Phone.await("Choose \"Connect\" from menu to start.");

        // Changed only in memory; the reload after Exit finding it proves that Exit saves the
        // settings.
        Phone.mobile.settings.statusMessage = "saved at exit";
        Phone.command("exitCommand");
        Phone.awaitExit();
        assertEquals("saved at exit", new AppSettings().statusMessage);
    }
}
