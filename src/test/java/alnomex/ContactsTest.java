/*
 * Drives the MIDlet through the Phone harness in one sequence of contact jobs, each step starting
 * from the screen the one before left. Alice logs in with bob online, renames him, then removes
 * and blocks him. She adds him back, which bob must receive as a subscribe presence. Finally she
 * answers Yes to his own subscribe request, which he must see as subscribed. The helpers find
 * roster rows by label, reach the MIDlet's fields by reflection and poll the roster, because its
 * changes can land after a command returns.
 */
package alnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.ChatPeer;
import unnamed.Roster;

/**
 * Jobs 11 to 14: rename, remove & block, add new friend, and Yes to another user's request.
 */
public class ContactsTest {
    @Test
    public void renamesRemovesAddsAndAcceptsContacts() throws Exception {
        // The roster must show bob's row before select can find it.
        ChatPeer bob = loginWithBob();

        select("Bob");
        Phone.command("renameContactCommand");
        Phone.await("Rename contact");
        text("renameField").setString("Bobby");
        Phone.command("renameOkCommand");
        // The row now starts with the new name, which the next select depends on.
        Phone.await("Bobby - Available");

        select("Bobby");
        Phone.command("removeBlockCommand");
        Phone.await("Remove & block contact: Bobby?");
        Phone.command("removeCommand");
        // Removal can land after the command returns, so nickname polls until getNickname gives
        // null.
        assertEquals(null, nickname("bob@localhost", null));

        Phone.await(Roster.class);
        Phone.command("addFriendCommand");
        Phone.await("Add friend");
        text("jidField").setString("bob@localhost");
        text("contactNameField").setString("Bob");
        Phone.command("inviteCommand");
        // A null from bob.await would mean no subscribe presence reached him within 5 s.
        assertNotNull(bob.await("type='subscribe'", 5000));
        assertEquals("Bob", nickname("bob@localhost", "Bob"));

        Phone.await(Roster.class);
        bob.sendRaw("<presence to='alice@localhost' type='subscribe'/>");
        Phone.await("bob@localhost wants to add you as a friend");
        Phone.command("yesCommand");
        assertNotNull(bob.await("type='subscribed'", 5000));
        bob.close();
    }

    /**
     * Alice connects through Options' Connect; bob comes online and asks for his roster, so that
     * Prosody hands him subscription answers.
     */
    static ChatPeer loginWithBob() throws Exception {
        Phone.loginAsAlice();
        ChatPeer bob = new ChatPeer("127.0.0.1", Phone.XMPP_PORT, "bob", "bobpass");
        bob.sendRaw("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
        Phone.await("Bob is online");
        // Close leaves the online notice so that the roster with bob's row is current.
        Phone.command("closeCommand");
        Phone.await("Bob - Available");
        return bob;
    }

    private static TextField text(String name) throws Exception {
        return (TextField) Phone.field(Phone.mobile, name);
    }

    private static void select(String label) {
        List roster = Phone.mobile.roster;
        for (int i = 0; i < roster.size(); i++) {
            // The label plus a space keeps "Bob" from matching "Bobby - Available"; if several
            // rows match, the last one stays selected.
            if (roster.getString(i).startsWith(label + " ")) {
                roster.setSelectedIndex(i, true);
            }
        }
    }

    /**
     * The contact's name once it is the one expected (or what it is after 5 s).
     */
    private static String nickname(String jid, String expected) throws Exception {
        String name = null;
        // Checks every 50 ms until the 5 s deadline, then returns whatever was read last.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            name = Phone.mobile.roster.getNickname(jid);
            // A null expected waits for the contact to be gone; otherwise it waits for that exact
            // name.
            if (expected == null ? name == null : expected.equals(name)) {
                break;
            }
        }
        return name;
    }
}
