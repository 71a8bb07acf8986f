package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * A socket connection carried in HTTP requests through the HTTP tunnel at tunnelUrl: "open"
 * connects the tunnel to the socket address, "send" posts what was written at each flush, and a
 * thread of its own asks "recv" for what the server sent and hands it to the input pipe.
 */
public final class SecureConnection implements StreamConnection, Runnable {
    public static String tunnelUrl;

    private String url;
    private String id = null;
    /**
     * 1 while logging in: the tunnel is asked again every half second. 0 after: each request
     * waits up to ten seconds for data.
     */
    private int phase = 1;
    private PipeBuffer input = new PipeBuffer();
    private PipeOutputStream pipe;
    private DataOutputStream output;

    /**
     * Connects the tunnel to the socket address; an IOException means it could not.
     */
    public SecureConnection(String address) throws IOException {
        url = tunnelUrl;
        id = new String(request("open&target=" + address.substring(address.indexOf("://") + 3), null));
    }

    /**
     * Sets the phase and starts reading what the server sends.
     */
    public final void open(int phase) throws IOException {
        this.phase = phase;
        pipe = new PipeOutputStream(input);
        output = new DataOutputStream(new OutputStream() {
            private ByteArrayOutputStream pending = new ByteArrayOutputStream();

            public void write(int b) {
                pending.write(b);
            }

            public void flush() throws IOException {
                if (pending.size() > 0) {
                    byte[] data = pending.toByteArray();
                    pending.reset();
                    request("send&id=" + id, data);
                }
            }
        });
        new Thread(this).start();
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * Sends one request to the tunnel, with data as its body when given, and returns the body of
     * the answer; an answer other than 200 throws IOException.
     */
    private byte[] request(String query, byte[] data) throws IOException {
        HttpConnection con = null;
        InputStream in = null;
        try {
            con = (HttpConnection) Connector.open(url + "?op=" + query, Connector.READ_WRITE, true);
            if (data != null) {
                con.setRequestMethod(HttpConnection.POST);
                OutputStream out = con.openOutputStream();
                out.write(data);
                out.close();
            } else {
                con.setRequestMethod(HttpConnection.GET);
            }
            if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP tunnel: " + con.getResponseCode());
            }
            in = con.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            return body.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Hands what the server sends to the input pipe until the tunnel or the connection closes.
     */
    public final void run() {
        try {
            while (id != null) {
                byte[] data = request("recv&id=" + id + "&wait=" + (phase == 1 ? 500 : 10000), null);
                if (data.length > 0 && id != null) {
                    pipe.write(data, 0, data.length);
                    pipe.flush();
                }
            }
        } catch (IOException e) {
        }
        input.close();
    }

    public final InputStream openInputStream() throws IOException {
        if (id == null) {
            throw new IOException("Not connected");
        }
        return input;
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public final OutputStream openOutputStream() throws IOException {
        return openDataOutputStream();
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        if (id == null) {
            throw new IOException("Not connected");
        }
        return output;
    }

    public final void close() throws IOException {
        String closing = id;
        id = null;
        input.close();
        if (closing != null) {
            request("close&id=" + closing, null);
        }
    }
}
