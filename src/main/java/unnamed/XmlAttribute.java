/*
 * Holds one attribute's name and value, each stored as a new String copy.
 */
package unnamed;

public final class XmlAttribute {
	public XmlAttribute(String name, String value) {
        this.name = new String(name);
        this.value = new String(value);
	}

    public String name;
    public String value;
}
