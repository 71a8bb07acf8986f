/*
 * Holds one roster entry: display name, lowercased search name, presence level and the set of
 * connected resources, plus ordering and bare-address helpers.
 */
package unnamed;

import java.util.Vector;

public final class Contact {
    /**
     * Indexed by presence, which starts at 0 (Offline).
     */
    public static final String[] presenceLabels = new String[] {
            "Offline",      // 0
            "Idle",         // 1
            "Idle",         // 2
            "Busy",         // 3
            "Available",    // 4
    };

    public String displayName;
    public String statusMessage = null;
    public String searchName;
    public int presence;
    public Vector resources;
    public int resourceCount = 0;
    public Contact2 chatSession = null;

    public Contact(String displayName, String searchName) {
        this.displayName = displayName;
        this.searchName = searchName.toLowerCase();
        this.presence = 0;
        this.resources = new Vector();
    }

    /**
     * Lower presence sorts first. On a tie, the name that compares greater sorts first, so "Bob"
     * comes before "Alice".
     */
    public final boolean sortsBefore(Contact other) {
        if (this.presence != other.presence) {
            if (this.presence < other.presence) {
                return true;
            } else {
               return false;
            }
        }

        return displayName.compareTo(other.displayName) > 0;
    }

    public final void addResource( String resource) {
        if (!this.resources.contains(resource)) {
            this.resources.addElement(resource);
            // resourceCount mirrors the vector size after every add or remove, and duplicate
            // resources are ignored.
            this.resourceCount = this.resources.size();
        }
    }

    public final void removeResource( String resource) {
        this.resources.removeElement(resource);
        this.resourceCount = this.resources.size();
    }

    /**
     * Cuts at the first slash and lowercases: "Ann@Host/Phone" gives "ann@host", and a string
     * without a slash is only lowercased.
     */
    public static String stripResource(String from) {
        int slash = from.indexOf("/");
        return
            (
                slash != -1 ?
                from.substring(0, slash).toLowerCase()
                :
                from.toLowerCase()
            );
    }
}
