package alnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.ChatPeer;
import unnamed.JabberForm;

/**
 * Job 3 auto-login after 11 idle seconds, job 8 vibration on a message, job 15 the automatic mail
 * check following the account's Check GMail option.
 */
public class StartupTest {
    /**
     * The options screen, fetched by reflection, whose private commands fire() triggers by field
     * name.
     */
    private Object options;

    @Test
    public void autoLoginVibrationAndMailCheck() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
        options = Phone.field(Phone.mobile, "optionsScreen");
        Form account = (Form) Phone.mobile.screens.getCurrent();
        ((TextField) account.get(1)).setString("alice@localhost");
        ((TextField) account.get(3)).setString("alicepass");
        // Ok saves the login and password typed into fields 1 and 3 of the account form. Close
        // then leaves the options for the start screen, where talkClient is still null because
        // nothing has connected yet.
        fire("okCommand");
        Phone.await(List.class);
        fire("closeCommand");
        Phone.await("AlnoMexMobile (beta)");
        assertNull(Phone.mobile.talkClient);
        // (a) left alone, the start screen connects by itself after 11 s
        long end = System.currentTimeMillis() + 12000;
        while (!(Phone.mobile.screens.getCurrent() instanceof unnamed.Roster) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The loop also ends at its deadline, so the check is made on the screen text rather than
        // on how the loop ended.
        assertTrue("no auto-login after 12 s:\n" + Phone.text(), Phone.text().indexOf("On mobile using") != -1);

        // (b) an incoming message vibrates the phone
        ChatPeer bob = new ChatPeer("127.0.0.1", Phone.XMPP_PORT, "bob", "bobpass");
        Phone.await("Bob is online");
        Phone.await("Bob - Available");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        // Copies console output both to the real console and to a buffer, so that the line printed
        // by the vibrator call can be searched for. The finally block restores System.out even
        // when the wait fails.
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true));
        try {
            bob.sendMessage("alice@localhost", "hi alice");
            Phone.await("hi alice");
            // Waits up to 3 s after the message appears, because the vibration may be reported
            // after the chat text is shown.
            for (end = System.currentTimeMillis() + 3000; out.toString().indexOf("Vibrator:") == -1 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(console);
        }
        assertTrue("no vibration reported", out.toString().indexOf("Vibrator:") != -1);
        // Hides the chat and returns to the contact list.
        Phone.command("hideCommand");
        Phone.await("Bob - Available");

        // (c) the automatic mail check, with Check GMail ticked, then unticked
        JabberForm client = Phone.mobile.talkClient;
        mail("1.eml");
        // Moves the last activity back by 360000 ms (6 minutes), so that the next stanza the
        // client reads makes it run the mail check.
        client.lastActivity -= 360000;
        bob.sendRaw("<presence><status>one</status></presence>");
        Phone.await("You have new mail");
        Phone.command("messageOkCommand");
        // Confirming the mail notice leads back to the list, where Bob's new status shows that the
        // presence was handled.
        Phone.await("Bob - one");

        Phone.command("optionsCommand");
        Phone.await("Account...");
        ((List) Phone.mobile.screens.getCurrent()).setSelectedIndex(0, true);
        Phone.command(List.SELECT_COMMAND);
        Phone.await("Check GMail");
        Form form = (Form) Phone.mobile.screens.getCurrent();
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, false);
        fire("okCommand");
        Phone.await(List.class);
        fire("closeCommand");
        Phone.await("Bob - one");
        assertFalse(Phone.mobile.settings.checkGmail);

        long lastMailTime = Phone.mobile.settings.lastMailTime;
        mail("2.eml");
        client.lastActivity -= 360000;
        bob.sendRaw("<presence><status>two</status></presence>");
        Phone.await("Bob - two");
        Thread.sleep(1000);
        // With the option off, the same aged activity and a new stanza leave lastMailTime
        // unchanged and show no mail notice, even after waiting 1 s.
        assertEquals(lastMailTime, Phone.mobile.settings.lastMailTime);
        assertFalse(Phone.text().indexOf("new mail") != -1);
        bob.close();
    }

    private void fire(String name) throws Exception {
        Phone.command((Command) Phone.field(options, name));
    }

    /**
     * Writes a minimal unread message file into alice's mail folder under the test state
     * directory. The caller picks a new file name for each mail.
     */
    private static void mail(String name) throws Exception {
        FileOutputStream f = new FileOutputStream(new File(Phone.state, "mail/alice/" + name));
        f.write("Subject: hello\n\nunread\n".getBytes());
        f.close();
    }
}
