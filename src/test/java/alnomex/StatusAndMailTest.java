/*
 * Exercises three jobs in one connected session. A contact list option is saved before connecting,
 * and the session then connects with a login that was typed in but cancelled. The user's status is
 * set to Busy, and the test checks both the presence bob receives and the saved settings. Mail
 * checks run by hand and automatically, with each check moving settings.lastMailTime so that only
 * files that appear later count as new.
 */
package alnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.ChatPeer;
import unnamed.AppSettings;
import unnamed.OptionsScreen;
import unnamed.Roster;

/**
 * Jobs 4 (contact list option before connecting), 10 (my status) and 15 (check new mail).
 */
public class StatusAndMailTest {
    @Test
    public void contactOptionsStatusAndMail() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
        // The options screen is reached by reflection so that its private fields and commands can
        // be driven directly.
        OptionsScreen options = (OptionsScreen) Phone.field(Phone.mobile, "optionsScreen");
        Command ok = (Command) Phone.field(options, "okCommand");
        ((TextField) Phone.field(options, "loginField")).setString("alice@localhost");
        ((TextField) Phone.field(options, "passwordField")).setString("alicepass");
        Phone.command((Command) Phone.field(options, "cancelCommand")); // kept for Connect, not saved
        Phone.await("Network...");

        // Options > Contact list > Ok, not connected yet
        options.optionsList.setSelectedIndex(1, true);
        // Index 1 of the options list opens the contact list settings; choice 0 there is the
        // show-offline option.
        Phone.command(List.SELECT_COMMAND);
        Phone.await("Contact list settings");
        ((ChoiceGroup) Phone.field(options, "contactsChoice")).setSelectedIndex(0, true);
        Phone.command(ok);
        Phone.await("Network...");
        // A freshly loaded AppSettings already has showOffline on, so Ok saves even without a
        // connection.
        assertTrue(new AppSettings().showOffline);

        options.optionsList.setSelectedIndex(0, true);
        Phone.command(List.SELECT_COMMAND);
        Phone.await("Account settings");
        // Connects with the login and password that were cancelled above, which shows they remain
        // on the form for Connect.
        Phone.command((Command) Phone.field(options, "connectCommand"));
        Phone.await("On mobile using");
        ChatPeer bob = new ChatPeer("127.0.0.1", Phone.XMPP_PORT, "bob", "bobpass");
        Phone.await("Bob is online");
        Phone.command("closeCommand");
        Phone.await("Bob - Available");

        // My status: Busy with a text
        Phone.command("myStatusCommand");
        Phone.await("Change my status");
        ((TextField) Phone.field(Phone.mobile, "statusTextField")).setString("In a meeting");
        ((ChoiceGroup) Phone.field(Phone.mobile, "statusChoice")).setSelectedIndex(1, true);
        Phone.command("statusOkCommand");
        String presence = bob.await("In a meeting", 5000);
        assertNotNull(presence);
        // Looks only at the last presence stanza in the text returned, because await returns
        // everything received since the previous await, up to the end of the stanza holding the
        // needle.
        assertTrue(presence, presence.substring(presence.lastIndexOf("<presence")).contains(">dnd</show>"));
        Phone.await("In a meeting");
        Phone.mobile.settings.save();
        AppSettings next = new AppSettings();
        assertEquals(1, next.statusIndex);
        assertEquals("In a meeting", next.statusMessage);

        // Check new mail, then the automatic check, then again by hand
        assertTrue(new File(Phone.state, "mail/alice/1.eml").createNewFile());
        Phone.command("checkMailCommand");
        Phone.await("You have new mail: 1");
        Phone.command("messageOkCommand");
        Roster roster = (Roster) Phone.await(Roster.class);
        long lastCheck = Phone.mobile.settings.lastMailTime;
        // Putting the last activity 6 minutes back makes the client due for an automatic check.
        Phone.mobile.talkClient.lastActivity = System.currentTimeMillis() - 360000;
        bob.sendRaw("<presence/>"); // something to read, after which the client checks
        for (long end = System.currentTimeMillis() + 5000; Phone.mobile.settings.lastMailTime == lastCheck
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // The automatic check is seen only through lastMailTime changing. The screen check 300 ms
        // later shows it found nothing new and put up no notice over the roster.
        assertTrue("no automatic check", Phone.mobile.settings.lastMailTime != lastCheck);
        Thread.sleep(300);
        assertSame(Phone.text(), roster, Phone.mobile.screens.getCurrent());

        Phone.command("checkMailCommand");
        Phone.await("You have no new mail.");
        Phone.command("messageOkCommand");
        Phone.await(Roster.class);
        // A mail that comes after the last check is new again
        Thread.sleep(1100);
        assertTrue(new File(Phone.state, "mail/alice/2.eml").createNewFile());
        Phone.command("checkMailCommand");
        Phone.await("You have new mail: 2");
        Phone.command("messageOkCommand");
        Phone.await(Roster.class);
        bob.close();
    }
}
