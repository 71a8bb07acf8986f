package alnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import standin.ChatPeer;

/**
 * Jobs 5, 7, 8 and 9 over a socket: login, contact list with presence, a message each way.
 */
public class LoginTest {
    @Test
    public void logsInAndChatsWithBob() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
        Phone.mobile.settings.account = "alice@localhost";
        Phone.mobile.settings.password = "alicepass";
        Phone.command("connectCommand");
        Phone.await("On mobile using");
        ChatPeer bob = new ChatPeer("127.0.0.1", Phone.XMPP_PORT, "bob", "bobpass");
        Phone.await("Bob is online");
        Phone.await("Bob - Available");
        assertEquals(4, Phone.mobile.roster.getPresenceCode("bob@localhost"));

        Phone.command(unnamed.Roster.selectCommand);
        ((TextBox) Phone.await(TextBox.class)).setString("hello bob");
        Phone.command("composeOkCommand");
        assertNotNull(bob.await("hello bob", 5000));

        Phone.await("hello bob");
        Phone.command("hideCommand");
        Phone.await("Bob - Available");
        bob.sendMessage("alice@localhost", "hi alice");
        Phone.await("hi alice");
        bob.close();
    }
}
