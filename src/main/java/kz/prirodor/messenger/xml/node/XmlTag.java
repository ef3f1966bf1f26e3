/*
 * Models one XML element as a kind, a name and an attribute table; Packet reads element text
 * through getName. The factory methods fix the kind, and withAttribute chains attribute setting.
 * The isStart, isEnd and isSingle methods match on both kind and name. toString renders the
 * element as markup.
 */
package kz.prirodor.messenger.xml.node;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class XmlTag {

    protected Hashtable attributes;
    protected String name;
    protected TagType type;

    protected XmlTag(TagType type, String name) {
        attributes = new Hashtable();
        this.type = type;
        this.name = name;
    }

    public static XmlTag content(String name) {
        return new XmlTag(TagType.CONTENT, name);
    }

    public static XmlTag start(String name) {
        return new XmlTag(TagType.START, name);
    }

    public static XmlTag end(String name) {
        return new XmlTag(TagType.END, name);
    }

    public static XmlTag single(String name) {
        return new XmlTag(TagType.SINGLE, name);
    }

    public String getName(){
        return name;
    }

    /**
     * Returns this for chaining. A repeated key replaces the earlier value, and Hashtable throws
     * NullPointerException for a null key or value.
     */
    public XmlTag withAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * A null name never matches.
     */
    public boolean isStart(String name) {
        return name != null && type == TagType.START && name.equals(this.name);
    }

    public boolean isEnd(String name) {
        return name != null && type == TagType.END && name.equals(this.name);
    }

    public boolean isSingle(String name) {
        return name != null && type == TagType.SINGLE && name.equals(this.name);
    }

    /**
     * & is replaced first, so the entities added by later replacements are not escaped again; for
     * example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Examples: end("k") gives "</k>", and single("q") with id 7 gives <q id="7"/>. Attribute
     * order follows Hashtable iteration, not insertion, and CONTENT renders like START.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        if (type == TagType.END) sb.append('/');
        sb.append(name);

        if (type != TagType.END) {
            for (Iterator entries = attributes.entrySet().iterator(); entries.hasNext(); ) {
                Map.Entry<String, String> pair = (Map.Entry) entries.next();
                sb.append(' ');
                sb.append(pair.getKey());
                sb.append("=\"");
                sb.append(escape(pair.getValue()));
                sb.append('"');
            }
        }
        if (type == TagType.SINGLE) sb.append('/');
        sb.append('>');
        return sb.toString();
    }
}
