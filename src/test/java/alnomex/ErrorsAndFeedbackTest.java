/*
 * Starts the servers and the MIDlet and agrees to the licence once for both tests. Name order runs
 * the feedback test first, from the account options that Agree opens. That test ends on the start
 * screen, and the wrong-password test's Connect begins there.
 */
package alnomex;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16, feedback from the start screen, then job 5's wrong password and Disconnect (which
 * starts and ends at the start screen).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ErrorsAndFeedbackTest {
    @BeforeClass
    public static void agree() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneWarns() throws Exception {
        // Agree left the account options open, so they are left first.
        Phone.toStartScreen();

        Phone.command("feedbackMenuCommand");
        Phone.await("Your message");
        // The text field is still empty here, so this send must give the warning.
        Phone.command("feedbackSendCommand");
        Phone.await("You did not write anything");
        Phone.command(Phone.mobile.closeCommand);
        Phone.await("Your message");
        // Writing takes longer than the warning's 3 s timer, which was left running by Close.
        Thread.sleep(3500);
        ((TextField) Phone.field(Phone.mobile, "feedbackTextField")).setString("lists are slow");
        Phone.command("feedbackSendCommand");
        Phone.await("Thank you");
        File log = new File(Phone.state, "feedback.log");
        long end = System.currentTimeMillis() + 5000;
        // The line can reach the feedback log after "Thank you" shows, so the file is polled every
        // 50 ms; past 5 s, assertTrue fails and names the file.
        while (!log.exists() || new String(Files.readAllBytes(log.toPath())).indexOf("lists are slow") == -1) {
            assertTrue("no feedback line in " + log, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Phone.command(Phone.mobile.closeCommand);
        Phone.await("Choose \"Connect\" from menu to start.");
    }

    @Test
    public void wrongPasswordGivesTheLoginErrorAndDisconnectTheStartScreen() throws Exception {
        Phone.command("connectCommand");
        Phone.await("Account settings");
        // Uses the login form that Connect opened, with alice and a wrong password.
        Phone.connect("wrongpass");
        Phone.await("unable to log in");
        Phone.command("disconnectCommand");
        Phone.await("Choose \"Connect\" from menu to start.");
    }
}
