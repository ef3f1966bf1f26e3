/*
 * Ordered packet values backed by an ArrayList. The typed getters return null when the element has
 * another type, and an index out of range throws. toArray returns an array that Packet.writeValue
 * iterates.
 */
package kz.prirodor.messenger.xml.packet;

import java.util.ArrayList;
import java.util.List;

public class PacketList {
    private final List values;

    public PacketList() {
        values = new ArrayList();
    }

    public int size() {
        return values.size();
    }

    public Object get(int index) {
        return values.get(index);
    }

    public void add(Object value) {
        values.add(value);
    }

    public void addString(String value) {
        values.add(value);
    }

    public void addMap(PacketMap value) {
        values.add(value);
    }

    public Object[] toArray() {
        return values.toArray();
    }

    public String getString(int i) {
        Object value = values.get(i);
        return value instanceof String ? (String) value : null;
    }

    public PacketMap getMap(int i) {
        Object value = values.get(i);
        return value instanceof PacketMap ? (PacketMap) value : null;
    }}
