/*
 * Opens the session's network connection and returns it with its streams as {connection,
 * DataOutputStream, InputStream}. Addresses come from the shared settings, which are seeded with
 * two default pairs when the socket list is empty. Direct sockets are tried first unless useHttp
 * is set. The HTTP tunnel path runs only when no direct socket opened. The mode bits set at
 * construction decide which socket entries are eligible.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionOpener {
    public int mode = 1;

    public ConnectionOpener(String address, int mode) {
        // The mode must set at least one of the low three bits, and bits 2 and 4 together are
        // rejected: 1 and 5 pass, 8 fails the first check, and 6 and 7 fail the second.
        if ((mode & 7) == 0) {
            throw new IllegalArgumentException("Invalid mode");
        }
        if ((mode & 6) == 6) {
            throw new IllegalArgumentException("Not yet supported");
        }
        this.mode = mode;
    }

    public final Object[] openConnection() throws IOException {
    	StreamConnection stream = null;
    	boolean secure = (this.mode & 4) == 4;
        
    	if (AlnoMexMobile.instance.settings.socketAddresses.size() == 0) {
    		AlnoMexMobile.instance.settings.socketAddresses.addElement("203.0.113.1:5224");
    		AlnoMexMobile.instance.settings.socketAddresses.addElement("203.0.113.2:5224");
    		AlnoMexMobile.instance.settings.httpAddresses.addElement("http://203.0.113.1/httptunnel/httpserver");
    		AlnoMexMobile.instance.settings.httpAddresses.addElement("http://203.0.113.2/httptunnel/httpserver");
    	}
        if (!AlnoMexMobile.instance.settings.useHttp) {
        	for (int i = 0; i < AlnoMexMobile.instance.settings.socketAddresses.size() && stream == null; i++) {
	    		String addr = (String)AlnoMexMobile.instance.settings.socketAddresses.elementAt(i);
	    		if (addr.startsWith("sio://")) {
	        		if (!secure)
	        			continue;
	    			addr = addr.substring("sio://".length());
	    		}
	    		else if (secure)
	    			continue;
	    		
	            StringBuffer url = new StringBuffer("socket://").append(addr);
		        try {
		            stream = (StreamConnection)Connector.open(url.toString());
		            // socketFailureCount lives in the settings, so it carries across calls. A
		            // success resets it, and once it exceeds 2 the direct loop stops and control
		            // falls to the tunnel path.
		            AlnoMexMobile.instance.settings.socketFailureCount = 0;
		            break;
		        } catch (Throwable t) {
		        	System.err.println(new StringBuffer()
		                    .append("Error using socket: ").append(t.getMessage()).toString());
		            AlnoMexMobile.instance.settings.socketFailureCount++;
		            if (AlnoMexMobile.instance.settings.socketFailureCount > 2)
		            	break;
		        }
        	}
        }
        if (stream == null) {
			// Connect through the HTTP tunnels
        	for (int i = 0; i < AlnoMexMobile.instance.settings.httpAddresses.size() && stream == null; i++) {
    			// The tunnel URL is static, so it is set before each attempt; the target behind it
    			// is the socket address at the same index.
    			SecureConnection.tunnelUrl = (String)AlnoMexMobile.instance.settings.httpAddresses.elementAt(i);
    			String addr = (String)AlnoMexMobile.instance.settings.socketAddresses.elementAt(i);
                StringBuffer url = new StringBuffer("socket://").append(addr);
                try {
		            stream = new SecureConnection(url.toString());
		            ((SecureConnection) stream).open(1);
		            break;
	            } catch (IOException e) {
		        	System.err.println(new StringBuffer()
		                    .append("Error using HTTPsocket: ").append(e.getMessage()).toString());
		            // If the paired target fails, every other socket address is tried through the
		            // same tunnel URL before the next tunnel is used.
		            for (int j = 0; j < AlnoMexMobile.instance.settings.socketAddresses.size() && stream == null; j++) {
		            	if (i != j) {
		            		addr = (String)AlnoMexMobile.instance.settings.socketAddresses.elementAt(j);
			            	url = new StringBuffer("socket://").append(addr);
			            	try {
					            stream = new SecureConnection(url.toString());
					            ((SecureConnection) stream).open(1);
					            break;
			            	} catch (IOException e2) {
			    	        	System.err.println(new StringBuffer()
			    	                    .append("Error using socket: ").append(e2.getMessage()).toString());
			            	}
		            	}
		            }
	            }
        	}
        }
        DataOutputStream output = stream.openDataOutputStream();
    	InputStream input = stream.openInputStream();
        return new Object[] { stream, output, input };
    }
}
