/*
 * Carries one chat message: the sender, a bare address derived from it, text, creation time and
 * optional media fields such as content type and raw image bytes. getTypeLabel and getImage read
 * those media fields to label and decode an attachment.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Message {
    public String from;
    public long timestamp;
    public String text;
    public int kind = 0;
    public int imageState = 0;
    public byte[] imageData = null;
    public String contentType;
    public String caption = null;
    public int dataLength = 0;
	public String subject = null;
    public Image image = null;
    public String bareJid;

    public Message(String from) {
        this.from = new String(from);
        this.bareJid = Contact.stripResource(from);
        this.text = "";
        this.timestamp = System.currentTimeMillis();
    }

    public final void setText(String text) {
    	this.text = new String(text);
    }

    /**
     * Matches only the MIME type prefix: "image/png" gives "Photo", and a null or unmatched type
     * gives "unknown".
     */
    public final String getTypeLabel() {
    	return
	    	this.contentType == null ?
	        "unknown"
	    	:
		    	this.contentType.startsWith("image/") ?
					"Photo"
				:
		    	this.contentType.startsWith("audio/") ?
					"Audio message"
				:
		    	this.contentType.startsWith("binary/postcard") ?
					"Postcard"
				:
					"unknown"
	        ;
	}

    public final Image getImage() {
    	// Decodes only when image bytes are present and imageState is 1. The image is built fresh
    	// on each call, and any decode failure returns null.
    	if (this.imageData != null && this.imageData.length != 0 && this.imageState == 1) {
	    	try {
	    		return Image.createImage(this.imageData, 0, this.imageData.length);
	    	} catch (Throwable e) {
	        }
    	}
    	return null;
    }

    public final boolean equals( Object obj) {
        if (obj == null || !(obj instanceof Message)) {
        	return false;
    	}
        // Besides identity, two messages match when text, timestamp, sender and kind agree and
        // both refer to the same imageData array, not merely equal contents.
        if (super.equals(obj) ||
        		this.text.equals(((Message)obj).text) &&
        		this.timestamp == ((Message)obj).timestamp &&
        		this.from.equals(((Message)obj).from) &&
        		this.kind == ((Message)obj).kind &&
        		this.imageData == ((Message)obj).imageData) {
        		return true;
    		}
    	return false;
    }

    public final String toString() {
        return (new StringBuffer())
                .append("MSG: txt=").append(this.text)
                .toString();
    }
}
