/*
 * Writing end of a PipeBuffer. Bytes written here go straight into the shared buffer, flush wakes
 * threads waiting on that buffer's monitor, and close closes the buffer. Without a connected
 * buffer, every write throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PipeOutputStream extends OutputStream {
    private PipeBuffer pipe;

    public PipeOutputStream(PipeBuffer pipeBuf) throws IOException {
        this.connect(pipeBuf);
    }

    public PipeOutputStream() {}

    private synchronized void connect(PipeBuffer pipeBuf) throws IOException {
         if (pipeBuf == null) {
            throw new NullPointerException();
		}
		// A buffer accepts only one writer. Connecting resets its mark to -1 and its count to 0
		// and marks it connected, and a second attempt throws.
		if (this.pipe == null && !pipeBuf.connected) {
            this.pipe = pipeBuf;
            pipeBuf.mark = -1;
            pipeBuf.count = 0;
            pipeBuf.connected = true;
			return;
		}
		throw new IOException("Already connected");
	}

	public final void write(int b) throws IOException {
 		if (this.pipe != null) {
			this.pipe.write(b);
 			return;
		}
 		throw new IOException("Pipe not connected");
	}

    public final void write( byte[] data, int off, int count) throws IOException {
        if (this.pipe != null) {
            if (data == null) {
            	throw new NullPointerException();
        	}
            // The off + count < 0 test catches int overflow when both values are large.
            if (off < 0 || off > data.length || count < 0 || off + count > data.length || off + count < 0) {
                throw new IndexOutOfBoundsException();
            }
            // A zero-length write returns before touching the buffer.
            if (count == 0) {
                return;
            }
            this.pipe.write(data, off, count);
            return;
        }
        throw new IOException("Pipe not connected");
    }

    public final synchronized void flush() throws IOException {
    	if (this.pipe == null) {
    		return;
    	}
        // Tell any readers waiting for data that they can
        // wake up and return the data.
       synchronized (this.pipe) {
            this.pipe.notifyAll();
        }
    }

	public final void close() throws IOException {
		// Closing an unconnected stream does nothing.
		if (this.pipe != null) {
			this.pipe.close();
			return;
		}
	}
}
