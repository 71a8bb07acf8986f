package unnamed;

import alnomex.AlnoMexMobile;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The contact list: the user's own status text as title, then each contact with the icon of its
 * presence, available contacts first. The contacts are kept apart from the screen, so that they
 * can outlive it (close) or be dropped with it (closeAll).
 */
public final class Roster extends List {
    public static final Command selectCommand = new Command("Select", Command.ITEM, 0);

    /**
     * All contacts, each before the ones it does not sort before; shown from last to first.
     */
    private static Vector contacts = new Vector();

    /**
     * The contacts in the order of the list's rows.
     */
    private Vector shown = new Vector();
    private Image[] statusIcons;

    public Roster(String statusText, Image[] statusIcons) {
        super(statusText, List.IMPLICIT);
        this.statusIcons = statusIcons;
        setSelectCommand(selectCommand);
        refresh();
    }

    public final void setStatus(String text) {
        setTitle(text);
    }

    private static Contact find(String jid) {
        String searchName = Contact.stripResource(jid);
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.searchName.equals(searchName)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Puts the contact back in its place after its presence or name changed.
     */
    private static void place(Contact contact) {
        contacts.removeElement(contact);
        int i = 0;
        while (i < contacts.size() && !contact.sortsBefore((Contact) contacts.elementAt(i))) {
            i++;
        }
        contacts.insertElementAt(contact, i);
    }

    /**
     * Redraws the list; offline contacts are left out unless the settings show them.
     */
    public final synchronized void refresh() {
        String selected = getSelectedJid();
        boolean showOffline = AlnoMexMobile.instance.settings.showOffline;
        deleteAll();
        shown.removeAllElements();
        for (int i = contacts.size() - 1; i >= 0; i--) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.presence == 0 && !showOffline) {
                continue;
            }
            StringBuffer label = new StringBuffer(contact.displayName);
            if (contact.statusMessage != null && contact.statusMessage.length() > 0) {
                label.append(" - ").append(contact.statusMessage);
            }
            append(label.toString(), statusIcons[contact.presence]);
            shown.addElement(contact);
            if (contact.searchName.equals(selected)) {
                setSelectedIndex(shown.size() - 1, true);
            }
        }
    }

    public final void update() {
        refresh();
    }

    /**
     * A roster result starts to arrive: the contacts it lists replace the ones held.
     */
    public final synchronized void reload() {
        contacts.removeAllElements();
        refresh();
    }

    public final synchronized void addItem(String name, String jid) {
        place(new Contact(name, jid));
        refresh();
    }

    public final synchronized void updateItem(String name, String jid) {
        Contact contact = find(jid);
        contact.displayName = name;
        place(contact);
        refresh();
    }

    public final synchronized void remove(String jid) {
        contacts.removeElement(find(jid));
        refresh();
    }

    public final synchronized String getNickname(String jid) {
        Contact contact = find(jid);
        return contact == null ? null : contact.displayName;
    }

    public final synchronized String getSelectedJid() {
        int index = getSelectedIndex();
        if (index < 0 || index >= shown.size()) {
            return null;
        }
        return ((Contact) shown.elementAt(index)).searchName;
    }

    /**
     * Records the presence of one resource of the contact; the contact is offline once none of
     * its resources is left. Returns false for a jid that is not on the list.
     */
    public final synchronized boolean accept(String from, int presence) {
        Contact contact = find(from);
        if (contact == null) {
            return false;
        }
        int slash = from.indexOf('/');
        String resource = slash == -1 ? "" : from.substring(slash + 1);
        if (presence > 0) {
            contact.addResource(resource);
            contact.presence = presence;
        } else {
            contact.removeResource(resource);
            if (contact.resourceCount == 0) {
                contact.presence = 0;
            }
        }
        place(contact);
        return true;
    }

    public final synchronized int getPresenceCode(String jid) {
        Contact contact = find(jid);
        return contact == null ? 0 : contact.presence;
    }

    /**
     * The contact's presence, or -1 for a jid that is not on the list.
     */
    public final synchronized int presenceIndexOf(String jid) {
        Contact contact = find(jid);
        return contact == null ? -1 : contact.presence;
    }

    /**
     * Stores the contact's status text.
     */
    public final synchronized void setContactStatus(String jid, String text) {
        Contact contact = find(jid);
        if (contact != null) {
            contact.statusMessage = text;
            refresh();
        }
    }

    public final synchronized String getStatusLabel(String jid) {
        Contact contact = find(jid);
        return contact == null ? null : contact.statusMessage;
    }

    /**
     * Whether contacts are held from an earlier roster result.
     */
    public final boolean isReady() {
        return contacts.size() > 0;
    }

    /**
     * Leaves the screen: the contacts are kept, all offline until their presence comes again.
     */
    public final synchronized void close() {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            contact.resources.removeAllElements();
            contact.resourceCount = 0;
            contact.presence = 0;
        }
        deleteAll();
        shown.removeAllElements();
    }

    /**
     * Drops the contacts.
     */
    public static void closeAll() {
        contacts.removeAllElements();
    }
}
