package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reading end of a pipe: PipeOutputStream writes into it and a reader takes the bytes in the
 * order written, waiting until data comes or the pipe is closed.
 */
public final class PipeBuffer extends InputStream {
    /**
     * Index of the first unread byte, -1 while the buffer is empty.
     */
    public int mark = -1;
    /**
     * Number of unread bytes.
     */
    public int count = 0;
    public boolean connected = false;
    private boolean closed = false;
    private byte[] buffer = new byte[1024];

    public final synchronized void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public final synchronized void write(byte[] data, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Pipe closed");
        }
        if (mark == -1) {
            mark = 0;
        }
        // Unread bytes are moved to the front, and the buffer grows when they still do not fit.
        if (mark + count + len > buffer.length) {
            byte[] target = buffer;
            if (count + len > buffer.length) {
                target = new byte[Math.max(buffer.length * 2, count + len)];
            }
            System.arraycopy(buffer, mark, target, 0, count);
            buffer = target;
            mark = 0;
        }
        System.arraycopy(data, off, buffer, mark + count, len);
        count += len;
        notifyAll();
    }

    public final synchronized int available() {
        return count;
    }

    public final synchronized int read() throws IOException {
        byte[] one = new byte[1];
        if (read(one, 0, 1) == -1) {
            return -1;
        }
        return one[0] & 0xff;
    }

    /**
     * Waits for data; returns -1 once the pipe is closed and empty.
     */
    public final synchronized int read(byte[] data, int off, int len) throws IOException {
        while (count == 0 && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("Interrupted");
            }
        }
        if (count == 0) {
            return -1;
        }
        if (len > count) {
            len = count;
        }
        System.arraycopy(buffer, mark, data, off, len);
        mark += len;
        count -= len;
        if (count == 0) {
            mark = -1;
        }
        return len;
    }

    public final synchronized void close() {
        closed = true;
        notifyAll();
    }
}
