package alnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ChatPeer;

/**
 * Jobs 5, 7, 8, 9 and 18 over a socket: login, contact list with presence, a message each way,
 * the server's requests.
 */
public class LoginTest {
    @Test
    public void logsInAndChatsWithBob() throws Exception {
        Phone.loginAsAlice();
        ChatPeer bob = Phone.chatWithBob(5000);
        assertEquals(4, Phone.mobile.roster.getPresenceCode("bob@localhost"));

        // Job 18: the server's settings and lookup requests are answered; one report reaches the
        // settings stand-in, whose bounce would otherwise start the next request
        final java.io.OutputStream output = (java.io.OutputStream) Phone.field(Phone.mobile.talkClient, "output");
        final StringBuffer sent = new StringBuffer();
        java.lang.reflect.Field f = unnamed.JabberForm.class.getDeclaredField("output");
        f.setAccessible(true);
        f.set(Phone.mobile.talkClient, new java.io.FilterOutputStream(output) {
            public void write(int b) throws java.io.IOException {
                sent.append((char) b);
                output.write(b);
            }
        });
        String to = "alice@localhost/" + Phone.mobile.settings.resource;
        bob.sendRaw("<iq type='get' id='settings' to='" + to + "'><settings/></iq>"
                + "<iq type='get' id='lookup' to='" + to + "'><query/></iq>");
        for (long end = System.currentTimeMillis() + 5000; sent.indexOf("id='lookup'") == -1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(sent.toString(), sent.indexOf("<iq type='result' id='lookup'>") != -1);
        Thread.sleep(3000);
        String reports = new String(java.nio.file.Files.readAllBytes(new java.io.File(Phone.state, "settings.log").toPath()));
        assertTrue(reports, reports.startsWith("alice@localhost ") && reports.indexOf('\n') == reports.length() - 1);

        // A file offer, a vCard and a file id end with their iq, so the message after them arrives,
        // its character beyond 0xFFFF whole
        Phone.command("hideCommand");
        Phone.await("Bob - Available");
        bob.sendRaw("<iq type='set' id='receivefile' to='" + to + "'><query xmlns='x:file'><file id='f1' size='3'/>"
                + "<description>a file</description></query></iq>"
                + "<iq type='result' id='getvcard' to='" + to + "'><vCard xmlns='vcard-temp'/></iq>"
                + "<iq type='result' id='sendfile' to='" + to + "'><query xmlns='x:file'><id>7</id></query></iq>");
        bob.sendMessage("alice@localhost", "smile \uD83D\uDE00");
        Phone.await("smile \uD83D\uDE00");
        bob.close();
    }
}
