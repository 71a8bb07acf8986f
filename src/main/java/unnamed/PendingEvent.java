/*
 * Records a pending conversation event keyed by bare address and direction, with an optional
 * message and a creation time used for timeouts.
 */
package unnamed;

public final class PendingEvent {
    public String jid;
    public Message message;
    public long timestamp;
    public boolean outgoing = false;
    /**
     * With the default Long.MAX_VALUE, isTimedOut stays false until a smaller timeout is set.
     */
    public long timeoutMillis = Long.MAX_VALUE;

    public PendingEvent(Message message) {
        this(message.from);
        this.message = message;
    }

    public PendingEvent(String jid) {
        this.jid = Contact.stripResource(jid);
        this.timestamp = System.currentTimeMillis();
    }

    public final boolean equals(Object object) {
        if (object == this) {
        	return true;
    	}
        if (object == null) {
        	return false;
    	}
        if (!(object instanceof PendingEvent)) {
        	return false;
    	}

        // Message and timestamp are ignored, so an incoming and an outgoing event for the same
        // bare address compare as distinct.
        if (this.jid.equals(((PendingEvent)object).jid) && this.outgoing == ((PendingEvent)object).outgoing) {
        	return true;
    	}
        	return false;
    }

    public final int hashCode() {
        // The sign encodes direction to match equals: a jid hash of 42 gives -42 when outgoing and
        // 42 otherwise.
        return (this.outgoing ? -1 : 1) * this.jid.hashCode();
    }

    public final boolean isTimedOut() {
        return this.outgoing && System.currentTimeMillis() - this.timestamp >= this.timeoutMillis;
    }

    public final String toString() {
        return (new StringBuffer())
                .append("Event: JID=").append(this.jid)
                .append(this.message == null ? "msg=null" : this.message.toString())
                .toString();
    }
}
