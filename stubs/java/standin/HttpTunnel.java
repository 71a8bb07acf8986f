// Stands in for the maker's HTTP tunnel: carries one TCP connection per session in HTTP requests (op=open/send/recv/close).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class HttpTunnel implements HttpHandler {
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final AtomicInteger lastId = new AtomicInteger();

    /** One tunnelled socket; a reader thread pumps what it receives into buffer. */
    static class Session implements Runnable {
        final Socket socket;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean eof;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            byte[] buf = new byte[4096];
            try {
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(buf)) != -1; ) {
                    synchronized (this) {
                        buffer.write(buf, 0, n);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // a closed socket ends the session like EOF
            }
            synchronized (this) {
                eof = true;
                notifyAll();
            }
        }

        /** What arrived so far, waiting up to waitMs for something; null when the peer closed and nothing is left. */
        synchronized byte[] receive(long waitMs) throws InterruptedException {
            long end = System.currentTimeMillis() + waitMs;
            for (long left = waitMs; buffer.size() == 0 && !eof && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
            if (buffer.size() == 0 && eof) {
                return null;
            }
            byte[] data = buffer.toByteArray();
            buffer.reset();
            return data;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String op = String.valueOf(q.get("op"));
        String id = q.get("id");
        Session s = id == null ? null : sessions.get(id);
        try {
            if (op.equals("open")) {
                String target = String.valueOf(q.get("target"));
                int colon = target.lastIndexOf(':');
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(target.substring(0, colon),
                            Integer.parseInt(target.substring(colon + 1))), 10000);
                } catch (Exception e) {
                    socket.close();
                    StandInServer.reply(ex, 502, new byte[0]);
                    return;
                }
                Session session = new Session(socket);
                String newId = "s" + lastId.incrementAndGet();
                sessions.put(newId, session);
                Thread reader = new Thread(session, "tunnel-" + newId);
                reader.setDaemon(true);
                reader.start();
                StandInServer.reply(ex, 200, newId.getBytes("US-ASCII"));
            } else if (op.equals("close")) {
                Session gone = id == null ? null : sessions.remove(id);
                if (gone != null) {
                    gone.close();
                }
                StandInServer.reply(ex, 200, new byte[0]);
            } else if (s == null) {
                StandInServer.reply(ex, 404, new byte[0]);
            } else if (op.equals("send")) {
                byte[] data = StandInServer.readAll(ex.getRequestBody());
                try {
                    s.socket.getOutputStream().write(data);
                    s.socket.getOutputStream().flush();
                } catch (IOException e) {
                    StandInServer.reply(ex, 410, new byte[0]);
                    return;
                }
                StandInServer.reply(ex, 200, new byte[0]);
            } else if (op.equals("recv")) {
                String wait = q.get("wait");
                byte[] data = s.receive(wait == null ? 0 : Long.parseLong(wait));
                StandInServer.reply(ex, data == null ? 410 : 200, data == null ? new byte[0] : data);
            } else {
                StandInServer.reply(ex, 400, new byte[0]);
            }
        } catch (InterruptedException e) {
            StandInServer.reply(ex, 503, new byte[0]);
        } catch (RuntimeException e) {
            StandInServer.reply(ex, 400, new byte[0]);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
