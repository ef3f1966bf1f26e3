/*
 * String-keyed packet values backed by a LinkedHashMap, so keys iterate in insertion order; that
 * order is the order Packet writes k entries. Typed getters return the given default when a key is
 * missing or holds another type. Typed putters ignore null, while put stores any value, null
 * included.
 */
package kz.prirodor.messenger.xml.packet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PacketMap {

    private final Map values;

    public PacketMap() {
        values = new LinkedHashMap();
    }

    /**
     * The type must match exactly: a key holding Integer 3 makes getLong(key, 0L) return 0L.
     */
    public Integer getInteger(String key, Integer defaultValue) {
        return values.containsKey(key) && values.get(key) instanceof Integer ? (Integer) values.get(key) : defaultValue;
    }

    public Long getLong(String key, Long defaultValue) {
        return values.containsKey(key) && values.get(key) instanceof Long ? (Long) values.get(key) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return values.containsKey(key) && values.get(key) instanceof String ? (String) values.get(key) : defaultValue;
    }

    public PacketList getList(String key, PacketList defaultValue) {
        return values.containsKey(key) && values.get(key) instanceof PacketList ? (PacketList) values.get(key) : defaultValue;
    }

    /**
     * Replacing an existing key keeps that key's original iteration position.
     */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Returns null both for a missing key and for a stored null.
     */
    public Object get(String key) {
        return values.containsKey(key) ? values.get(key) : null;
    }

    public Iterator keys() {
        return values.keySet().iterator();
    }

    public void putInteger(String key, Integer value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public void putLong(String key, Long value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public void putString(String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public void putList(String key, PacketList value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public Integer getInteger(String key) {
        return getInteger(key, null);
    }

    public PacketList getList(String key) {
        return getList(key, null);
    }

    public boolean isString(String key) {
        return values.containsKey(key) && values.get(key) instanceof String;
    }
}
