/*
 * Represents one protocol message as a q element with an id, an optional cmd and error, and a
 * payload tree. Payload values are String (s), Integer (i), Date (dt), PacketMap (d with k
 * entries) and PacketList (l). parse rebuilds a packet from a reader positioned after the opening
 * q tag, recursing through readValue. toXml writes the packet back through writeValue. Replies
 * share the original packet id.
 */
package kz.prirodor.messenger.xml.packet;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import kz.prirodor.messenger.listeners.StreamException;
import kz.prirodor.messenger.xml.XmlStreamReader;
import kz.prirodor.messenger.xml.node.XmlTag;

import org.xmlpull.v1.XmlPullParserException;

public class Packet {

    /**
     * Only dateTimeFormat is used here; the UK locale keeps the digits and separators fixed.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.UK);
    private static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

    /**
     * May be "feature:name"; isCommandFrom and getCommandName split it at the first colon.
     */
    private String command = null;
    /**
     * Zero means success, and toXml then omits the error attribute.
     */
    private int error = 0;
    private String packetId;

    private PacketMap data = new PacketMap();



    public Packet(String command) {
        this.command = command;
    }

    public Packet(String command, String packetId){
        this(command);
        this.packetId = packetId;
    }


    public Packet() {
    }

    /**
     * tag is the already-read opening q, and its id is mandatory. A non-numeric error attribute
     * makes Integer.valueOf throw. Unless the tag is self-closing, exactly one value is read and
     * then </q> must follow. An unrecognised top-level tag yields null, which becomes an empty
     * map.
     */
    public static Packet parse(XmlTag tag, XmlStreamReader parser) throws IOException, ParseException, StreamException, XmlPullParserException {
        String packetId = tag.getAttribute("id");
        if (packetId == null)
            throw new IOException("Packet malformed: id not given!");
        Packet packet = new Packet(tag.getAttribute("cmd"), packetId);


        String errorStr = tag.getAttribute("error");
        if (errorStr != null)
            packet.error = Integer.valueOf(errorStr);
        if (!tag.isSingle("q")) {
            Object payload = readValue(parser.nextElement(), parser);
            if (payload instanceof PacketMap)
                packet.data = (PacketMap) payload;
            else if( payload == null)
                packet.data = new PacketMap();
            else
                throw new IOException("Packet malformed: unexpected data format");
            if (!parser.nextElement().isEnd("q"))
                throw new IOException("Packet malformed: query tag wrong data structure");
        }
        return packet;
    }

    /**
     * Recurses through the tree; for example, {"to":"a","n":3} becomes <d><k v="to"><s>a</s></k><k
     * v="n"><i>3</i></k></d>. Map entries follow PacketMap key order, and any other value type is
     * only logged, with nothing written.
     */
    private void writeValue(StringBuilder sb, Object value) {
        if (value instanceof String) {
            sb.append(XmlTag.start("s"));
            sb.append(XmlTag.escape((String) value));
            sb.append(XmlTag.end("s"));
        } else if (value instanceof Integer) {
            sb.append(XmlTag.start("i"));
            sb.append(XmlTag.escape(String.valueOf(value)));
            sb.append(XmlTag.end("i"));
        } else if (value instanceof Date) {
            sb.append(XmlTag.start("dt"));
            sb.append(XmlTag.escape(dateTimeFormat.format((Date) value)));
            sb.append(XmlTag.end("dt"));
        } else if (value instanceof PacketMap) {
            sb.append(XmlTag.start("d"));
            PacketMap map = (PacketMap) value;
            for (Iterator keys = map.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();
                sb.append(XmlTag.start("k").withAttribute("v", key));
                writeValue(sb, map.get(key));
                sb.append(XmlTag.end("k"));
            }
            sb.append(XmlTag.end("d"));

        } else if (value instanceof PacketList) {
            sb.append(XmlTag.start("l"));
            for (Object element: ((PacketList) value).toArray()) {
                writeValue(sb, element);
            }
            sb.append(XmlTag.end("l"));
        } else {
            Log.e("Packet", "Unexpected type of packet data found!" + value.getClass());
        }
    }
    /**
     * For s, i and dt, the next element's name is the text, and the element after it must be the
     * matching end tag. Maps loop over k, value, </k> until </d>, and lists read values until
     * </l>. An unknown tag returns null without consuming anything. A bad integer or date throws
     * NumberFormatException or ParseException.
     */
    private static Object readValue(XmlTag tag, XmlStreamReader parser) throws IOException, ParseException, StreamException, XmlPullParserException {

        Object value = null;
        if (tag == null) {
            throw new IOException("Packet malformed: unexpected end of data");
        } else if (tag.isStart("s")) {
            value = parser.nextElement().getName();
            XmlTag end = parser.nextElement();
            if (!end.isEnd("s"))
                throw new IOException("Packet malformed: string tag corrupted");
            Log.i("QWEE", (String) value);
        } else if (tag.isStart("i")) {
            XmlTag tagValue = parser.nextElement();
            XmlTag end = parser.nextElement();
            if (!end.isEnd("i"))
                throw new IOException("Packet malformed: string tag corrupted");
            Log.i("QWEE", tagValue.getName());
            value = Integer.valueOf(tagValue.getName());
        } else if (tag.isStart("dt")) {
            XmlTag tagValue = parser.nextElement();
            XmlTag end = parser.nextElement();
            if (!end.isEnd("dt"))
                throw new IOException("Packet malformed: string tag corrupted");
            Log.i("QWEE", tagValue.getName());
            value = dateTimeFormat.parse(tagValue.getName());
        } else if (tag.isStart("d")) {
            value = new PacketMap();
            tag = parser.nextElement();
            while (!tag.isEnd("d")) {
                if (!tag.isStart("k")) {
                    throw new IOException("Packet malformed: unexpected end of data");
                }
                String key = tag.getAttribute("v");
                Object mapValue = readValue(parser.nextElement(), parser);
                ((PacketMap) value).put(key, mapValue);
                if (!parser.nextElement().isEnd("k"))
                    throw new IOException("Packet malformed: unexpected end of data");
                tag = parser.nextElement();
            }
        } else if (tag.isStart("l")) {
            value = new PacketList();
            tag = parser.nextElement();
            while (!tag.isEnd("l")) {
                ((PacketList) value).add(readValue(tag, parser));
                tag = parser.nextElement();
            }
        }
        return value;
    }

    /**
     * A random UUID is assigned on the first call and kept, so toXml and createReply agree on the
     * id.
     */
    public String getPacketId() {
        if (packetId == null){
            packetId = UUID.randomUUID().toString();
        }
        return packetId;
    }

    /**
     * Builds a new reply carrying the error code; this packet is left unchanged.
     */
    public Packet withError(int errorCode){
        Packet reply = createReply();
        reply.error = errorCode;
        return reply;
    }

    /**
     * For example, "chat:send" is from "chat", while a command with no colon is from no feature.
     */
    public boolean isCommandFrom(String feature) {
        return command != null && command.contains(":") && command.substring(0,
                command.indexOf(":")).equals(feature);
    }

    /**
     * Empty or null data gives a self-closing tag; for example, a packet with only cmd "ping"
     * renders as <q id="…" cmd="ping"/>. Otherwise the payload map follows, and then </q>.
     */
    public String toXml() {
        final StringBuilder sb = new StringBuilder();
        XmlTag tag;
        if (data == null || data.isEmpty()) {
            tag = XmlTag.single("q");
        } else {
            tag = XmlTag.start("q");
        }
        tag.withAttribute("id", getPacketId());
        if (command != null) {
            tag.withAttribute("cmd", command);
        }
        if (error != 0) {
            tag.withAttribute("error", String.valueOf(error));
        }
        sb.append(tag);
        if (data != null && !data.isEmpty()) {
            writeValue(sb, data);
            sb.append(XmlTag.end("q"));
        }
        return sb.toString();
    }

    public PacketMap getData() {
        return data;
    }

    /**
     * "chat:send" gives "send", and "ping" is returned unchanged.
     */
    public String getCommandName() {
        String cmd;
        if (command == null) {
            cmd = null;
        } else if (command.contains(":")) {
            cmd = command.substring(command.indexOf(":") + 1);
        } else {
            cmd = command;
        }
        return cmd;
    }

    public boolean isSuccess() {
        return error == 0;
    }

    public int getError() {
        return error;
    }

    /**
     * Copies only the id; the reply has no command, error 0 and an empty map.
     */
    public Packet createReply() {
        Packet packet = new Packet();
        packet.packetId = getPacketId();
        return packet;
    }

}
