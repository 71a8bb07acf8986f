package unnamed;

import javax.microedition.lcdui.Form;

/**
 * The open conversation with one contact.
 */
public final class ChatForm extends Form {
    public ChatForm(String title) {
        super(title);
    }
}
