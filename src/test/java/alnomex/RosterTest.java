/*
 * Checks how the contact list orders, hides and re-shows contacts. The first test drives a Roster
 * object directly with presence values. The second test goes through the phone's menus against the
 * local servers, with a second client logging in and out. Both tests change the shared
 * Phone.mobile.settings.showOffline flag. The first test sets it back to false when it finishes,
 * so the other test is not affected by the value it leaves.
 */
package alnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.ChatPeer;
import unnamed.Roster;

/**
 * Job 9 and the contact list options of job 4: order, offline contacts, presence per resource.
 */
public class RosterTest {
    /**
     * Runs once for the class: it starts the local servers, announcing version 3.2.2, and the
     * phone, then agrees to the licence until the account settings appear.
     */
    @BeforeClass
    public static void agree() throws Exception {
        Phone.startServers("3.2.2");
        Phone.start();
        Phone.agreeTo("Account settings");
    }

    /**
     * Joins the list's visible rows with commas, for example "Ann,Cid,Bob", so that a whole
     * ordering can be compared in one assertEquals.
     */
    private static String rows(List list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(list.getString(i));
        }
        return sb.toString();
    }

    @Test
    public void listKeepsOrderOfflineAndResources() throws Exception {
        // Offline contacts are hidden here, so the first refresh shows only contacts whose
        // presence is above zero.
        Phone.mobile.settings.showOffline = false;
        Roster r = new Roster("me", Phone.mobile.statusIcons);
        r.addItem("Cid", "cid@host");
        r.addItem("Bob", "bob@host");
        r.addItem("Ann", "ann@host");
        // A JID that was never added gives index -1 and a null nickname, and accept returns false
        // for it.
        assertEquals(-1, r.presenceIndexOf("zed@host"));
        assertNull(r.getNickname("zed@host"));
        assertFalse(r.accept("zed@host/a", 4));
        r.accept("bob@host/a", 3);
        r.accept("cid@host/a", 4);
        // This mixed-case JID is stored under Ann, as the later lookup of "ann@host/phone"
        // returning 4 shows.
        r.accept("Ann@Host/phone", 4);
        r.accept("ann@host/pc", 4);
        r.refresh();
        // The two contacts at presence 4 come before Bob at 3. Ann comes before Cid even though
        // Cid was added first, so ties are not kept in insertion order.
        assertEquals("Ann,Cid,Bob", rows(r));

        // Presence is kept per resource: going offline on "pc" leaves "phone" at 4. Only when the
        // last resource drops does the bare JID read 0.
        r.accept("ann@host/pc", 0);
        assertEquals(4, r.presenceIndexOf("ann@host/phone"));
        r.accept("ann@host/phone", 0);
        assertEquals(0, r.presenceIndexOf("ann@host"));
        r.refresh();
        assertEquals("Cid,Bob", rows(r));
        Phone.mobile.settings.showOffline = true;
        r.refresh();
        // With showOffline on, the offline Ann is added back after the online contacts rather than
        // in her earlier place.
        assertEquals("Cid,Bob,Ann", rows(r));

        // close() keeps the contacts and their presence. Roster.closeAll() is what clears them,
        // after which isReady is false and lookups give null.
        r.close();
        assertTrue(r.isReady());
        assertEquals(0, r.presenceIndexOf("cid@host"));
        assertEquals("Cid", r.getNickname("cid@host"));
        Roster.closeAll();
        assertFalse(r.isReady());
        assertNull(r.getNickname("cid@host"));
        Phone.mobile.settings.showOffline = false;
    }

    @Test
    public void offlineBobIsShownOnlyWithShowOffline() throws Exception {
        // Fetched by reflection so that the options screen's private Ok and Close commands can be
        // fired later.
        Object options = Phone.field(Phone.mobile, "optionsScreen");
        Phone.connect("alicepass");
        Phone.await("On mobile using");
        ChatPeer bob = new ChatPeer("127.0.0.1", Phone.XMPP_PORT, "bob", "bobpass");
        Phone.await("Bob - Available");
        bob.close();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the roster is showing again and Bob has gone from it, which
        // proves offline contacts are hidden before the option is changed.
        while (Phone.mobile.screens.getCurrent() != Phone.mobile.roster || Phone.text().indexOf("Bob") != -1) {
            assertTrue("Bob stays on the list:\n" + Phone.text(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }

        Phone.command("optionsCommand");
        Phone.await("Contact list...");
        ((List) Phone.mobile.screens.getCurrent()).setSelectedIndex(1, true);
        // Index 1 of the options list is "Contact list...", which opens the form whose first
        // choice is Show/hide offline.
        Phone.command(List.SELECT_COMMAND);
        Form form = (Form) Phone.await(Form.class);
        Phone.await("Show/hide offline");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        Phone.command((Command) Phone.field(options, "okCommand"));
        Phone.await("Contact list...");
        Phone.command((Command) Phone.field(options, "closeCommand"));
        // After Close, Bob is listed again with the Offline label, and the setting is now on in
        // memory.
        Phone.await("Bob - Offline");
        assertTrue(Phone.mobile.settings.showOffline);

        Phone.command("disconnectCommand");
        Phone.await("Choose \"Connect\" from menu to start.");
    }
}
