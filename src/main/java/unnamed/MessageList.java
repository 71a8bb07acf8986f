/*
 * Keeps a short history of messages, oldest first.
 */
package unnamed;

import java.util.Vector;

public final class MessageList {
    public Vector messages = new Vector(11);

    public MessageList() {}
    public MessageList(Message message) {
        this();
        this.messages.addElement(message);
    }

    public final synchronized void addMessage(Message message) {
        // Drops the oldest entry once more than ten are held: with 11 stored, adding one removes
        // index 0 and then appends, leaving 11.
        if (this.messages.size() > 10) {
            this.messages.removeElementAt(0);
        }

        this.messages.addElement(message);
    }

    public final Message getMessage(int index) {
    	// Out-of-range indexes return null instead of throwing.
    	if (index >= this.messages.size() || index < 0) {
    		return null;
    	}
        return (Message) this.messages.elementAt(index);
    }

    public final int getCount() {
        return this.messages.size();
    }
}
