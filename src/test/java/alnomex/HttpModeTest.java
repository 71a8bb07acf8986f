package alnomex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.ChatPeer;
import unnamed.SecureConnection;

/**
 * Job 6: login past an address the tunnel cannot reach, presence, a message each way and Disconnect in HTTP (WAP) mode, through the tunnel.
 */
public class HttpModeTest {
    @Test
    public void chatsThroughTheHttpTunnel() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
        Object options = Phone.field(Phone.mobile, "optionsScreen");
        Form account = (Form) Phone.mobile.screens.getCurrent();
        ((TextField) account.get(1)).setString("alice@localhost");
        ((TextField) account.get(3)).setString("alicepass");
        Phone.command((Command) Phone.field(options, "okCommand"));
        List list = (List) Phone.await(List.class);
        // Row 2 of the options list opens the form whose first item is the connection mode choice.
        list.setSelectedIndex(2, true);
        Phone.command(List.SELECT_COMMAND);
        Form network = (Form) Phone.await(Form.class);
        Phone.await("Connection mode");
        ((ChoiceGroup) network.get(0)).setSelectedIndex(1, true);
        Phone.command((Command) Phone.field(options, "okCommand"));
        Phone.await(List.class);
        Phone.command((Command) Phone.field(options, "closeCommand"));
        Phone.await("AlnoMexMobile (beta)");
        // an address the tunnel cannot reach comes first: the next one is tried
        Phone.mobile.settings.insertHost("127.0.0.1:1", 0);

        Phone.command("connectCommand");
        Phone.await("On mobile using");
        assertTrue(Phone.field(Phone.mobile.talkClient, "connection") instanceof SecureConnection);
        // The timeout is longer than the socket test's 5 s, since every byte travels in tunnel
        // requests and each recv can wait up to ten seconds.
        ChatPeer bob = Phone.chatWithBob(15000);

        Phone.command("hideCommand");
        Phone.await("Bob - Available");
        Phone.command("disconnectCommand");
        Phone.await("AlnoMexMobile (beta)");
        // Bob must receive alice's unavailable presence once the connection closes.
        assertNotNull(bob.await("type='unavailable'", 15000));
        Map sessions = (Map) Phone.field(Phone.field(Phone.standIn, "tunnel"), "sessions");
        for (long end = System.currentTimeMillis() + 5000; !sessions.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue("tunnel session left open", sessions.isEmpty());
        bob.close();
    }
}
