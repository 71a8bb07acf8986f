// Stands in for a second person's XMPP client ("bob"): legacy login over a raw socket, then chat.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

public class ChatPeer {
    private final Socket socket;
    private final OutputStream out;
    private final StringBuilder received = new StringBuilder();
    private int unread; // start of the text not yet returned by await
    private boolean closed;
    private boolean echo; // main: print what arrives

    /** Connects and logs in with jabber:iq:auth (resource "peer"), then sends presence; IOException when rejected. */
    public ChatPeer(String host, int port, String user, String password) throws IOException {
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read();
            }
        }, "ChatPeer-" + user);
        reader.setDaemon(true);
        reader.start();
        sendRaw("<stream:stream to=\"localhost\" xmlns=\"jabber:client\""
                + " xmlns:stream=\"http://etherx.jabber.org/streams\">\n");
        sendRaw("<iq id=\"logon\" type=\"set\"><query xmlns=\"jabber:iq:auth\"><username>" + escape(user)
                + "</username><password>" + escape(password) + "</password><resource>peer</resource></query></iq>");
        String answer = await("id='logon'", 10000);
        if (answer == null || !answer.substring(answer.lastIndexOf("<iq")).contains("type='result'")) {
            close();
            throw new IOException("login rejected for " + user + ": " + answer);
        }
        sendRaw("<presence/>");
    }

    private void read() {
        char[] buf = new char[4096];
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
            for (int n; (n = in.read(buf)) != -1; ) {
                String text = new String(buf, 0, n);
                synchronized (this) {
                    if (echo) {
                        System.out.println(text);
                    }
                    received.append(text);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // socket closed
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    public synchronized void sendRaw(String xml) throws IOException {
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    public void sendMessage(String to, String body) throws IOException {
        sendRaw("<message type=\"chat\" to=\"" + escape(to) + "\"><body>" + escape(body) + "</body></message>");
    }

    /**
     * Waits until the text received since the previous successful await contains needle; returns that
     * text up to the end of the stanza holding needle (the rest stays unread), or null on timeout.
     */
    public synchronized String await(String needle, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            int at = received.indexOf(needle, unread);
            if (at >= 0) {
                int stop = stanzaEnd(at + needle.length());
                String text = received.substring(unread, stop);
                unread = stop;
                return text;
            }
            long left = end - System.currentTimeMillis();
            if (closed || left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** Where the first stanza ending after position from ends (or the end of what arrived so far). */
    private int stanzaEnd(int from) {
        int depth = 0;
        for (int i = received.indexOf("<", unread); i >= 0; i = received.indexOf("<", i + 1)) {
            int gt = received.indexOf(">", i);
            if (gt < 0) {
                break;
            }
            String tag = received.substring(i, gt + 1);
            if (tag.startsWith("<?") || tag.startsWith("<stream:stream") || tag.startsWith("</stream:stream")) {
                continue; // the stream's own tags are not stanzas
            } else if (tag.startsWith("</")) {
                depth--;
            } else if (!tag.endsWith("/>")) {
                depth++;
            }
            if (depth <= 0 && gt + 1 >= from) {
                return gt + 1;
            }
        }
        return received.length();
    }

    public void close() {
        try {
            sendRaw("</stream:stream>");
        } catch (IOException e) {
            // already gone
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** main(host, port, user, password, peerJid): prints what arrives, sends each stdin line to peerJid. */
    public static void main(String[] args) throws IOException {
        ChatPeer peer = new ChatPeer(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        synchronized (peer) {
            System.out.println(peer.received);
            peer.echo = true;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            peer.sendMessage(args[4], line);
        }
        peer.close();
    }
}
