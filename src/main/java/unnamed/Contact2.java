package unnamed;

/**
 * Chat session of a contact; held by Contact.chatSession and JabberForm's pending table.
 */
public final class Contact2 {
}
