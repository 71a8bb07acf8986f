package alnomex;

import static org.junit.Assert.assertEquals;

import java.io.File;


import org.junit.Test;

import standin.StandInServer;

/**
 * Job 5: an unreachable server (the update server names a closed XMPP port, the tunnel cannot
 * reach it either) gives the connection error screen.
 */
public class UnreachableTest {
    @Test
    public void closedXmppPortGivesTheConnectionError() throws Exception {
        StandInServer.start(8321, 1, "3.2.2", new File("target/unreachable-feedback.log").getPath());
        Phone.start();
        Phone.agreeTo("Account settings");
        // Only the closed port is listed, so the client never falls back to its built-in servers.
        assertEquals("[127.0.0.1:1]", Phone.mobile.settings.socketAddresses.toString());
        Phone.connect("alicepass");
        Phone.await("Cannot connect to server");
    }
}
