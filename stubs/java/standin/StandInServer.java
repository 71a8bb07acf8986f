// Stands in for the maker's HTTP services: the update check, the feedback form and the HTTP tunnel.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpTunnel tunnel = new HttpTunnel();

    private StandInServer(int httpPort, final int xmppPort, final String lastVersion, final String feedbackLog)
            throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        final int port = http.getAddress().getPort();
        http.createContext("/update", ex -> {
            System.out.println("update: X-version=" + ex.getRequestHeaders().getFirst("X-version")
                    + " X-phone-model=" + ex.getRequestHeaders().getFirst("X-phone-model"));
            ex.getResponseHeaders().set("X-mainserver", "127.0.0.1");
            ex.getResponseHeaders().set("X-mainport", String.valueOf(xmppPort));
            ex.getResponseHeaders().set("X-httpserver", "http://127.0.0.1:" + port + "/httptunnel/httpserver");
            ex.getResponseHeaders().set("X-lastversion", lastVersion);
            reply(ex, 200, new byte[0]);
        });
        http.createContext("/feedback", ex -> {
            // The raw body on one line: line breaks become spaces, bytes are kept as they came.
            String body = new String(readAll(ex.getRequestBody()), "ISO-8859-1").replace('\r', ' ').replace('\n', ' ');
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + body + "\n";
            System.out.print("feedback: " + line);
            synchronized (this) {
                try (FileOutputStream out = new FileOutputStream(feedbackLog, true)) {
                    out.write(line.getBytes("ISO-8859-1"));
                }
            }
            reply(ex, 200, new byte[0]);
        });
        http.createContext("/httptunnel/httpserver", tunnel);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1. */
    public static StandInServer start(int httpPort, int xmppPort, String lastVersion, String feedbackLog)
            throws IOException {
        return new StandInServer(httpPort, xmppPort, lastVersion, feedbackLog);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers with a Content-Length always: an empty body is sent as length -1, which the JDK sends as 0. */
    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        readAll(ex.getRequestBody());
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: StandInServer HTTP_PORT XMPP_PORT LAST_VERSION FEEDBACK_LOG");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("StandInServer listening on 127.0.0.1:" + args[0]);
    }
}
