// Stand-in for the messaging server that the project lacks (see shared/PROTOCOL.md): the XML of
// its stream. Reads the tokens a client sends and the <q> payload values, and writes <q> elements.
package stubserver;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the client stream one token at a time with a single character of pushback, turning tags
 * with quoted attributes into Tokens and text into unescaped strings. readPayload then walks a q
 * element's body recursively into Maps, Lists, Strings and Integers, and q with writeValue builds
 * the reverse.
 */
final class Xml {
    static final int START = 0, END = 1, EMPTY = 2, TEXT = 3;

    /** One token of the stream: a start, end or empty tag with its attributes, or text. */
    static final class Token {
        final int type;
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final String text;

        Token(int type, String name, String text) {
            this.type = type;
            this.name = name;
            this.text = text;
        }

        boolean is(int type, String name) {
            return this.type == type && name.equals(this.name);
        }
    }

    private static final Pattern ATTR = Pattern.compile("([^\\s=]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final Reader in;
    /**
     * -2 marks an empty pushback slot, since read returns -1 at end of stream.
     */
    private int back = -2;

    Xml(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private int read() throws IOException {
        int c = back != -2 ? back : in.read();
        back = -2;
        return c;
    }

    /** The next token, or null at the end of the stream. */
    Token next() throws IOException {
        int c = read();
        if (c < 0)
            return null;
        if (c != '<') {
            StringBuilder text = new StringBuilder();
            while (c >= 0 && c != '<') {
                text.append((char) c);
                c = read();
            }
            back = c;
            return new Token(TEXT, null, unescape(text.toString()));
        }
        StringBuilder raw = new StringBuilder();
        char quote = 0;
        while ((c = read()) != '>' || quote != 0) {
            if (c < 0)
                throw new EOFException("stream ends inside a tag");
            if (quote != 0 && c == quote)
                quote = 0;
            else if (quote == 0 && (c == '"' || c == '\''))
                quote = (char) c;
            raw.append((char) c);
        }
        String s = raw.toString().trim();
        // Declarations, comments and processing instructions are skipped whole, up to the first >
        // outside quotes, whereas a full XML parser would keep a CDATA section's text.
        if (s.startsWith("?") || s.startsWith("!"))
            return next();
        if (s.startsWith("/"))
            return new Token(END, s.substring(1).trim(), null);
        boolean empty = s.endsWith("/");
        if (empty)
            s = s.substring(0, s.length() - 1);
        String[] nameAndAttrs = s.split("\\s", 2);
        Token t = new Token(empty ? EMPTY : START, nameAndAttrs[0], null);
        Matcher m = ATTR.matcher(nameAndAttrs.length > 1 ? nameAndAttrs[1] : "");
        while (m.find())
            t.attrs.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
        return t;
    }

    /** The next tag, passing over whitespace between elements; null at the end of the stream. */
    Token nextTag() throws IOException {
        Token t = next();
        while (t != null && t.type == TEXT && t.text.trim().isEmpty())
            t = next();
        return t;
    }

    /** Reads the payload of a <q> whose start tag was just read: a map, empty for <q/>. */
    @SuppressWarnings("unchecked")
    Map<String, Object> readPayload(Token q) throws IOException {
        if (q.type == EMPTY)
            return new LinkedHashMap<>();
        Object value = readValue(nextTag());
        expectEnd("q");
        if (!(value instanceof Map))
            throw new IOException("payload is not a <d>");
        return (Map<String, Object>) value;
    }

    /** s: String, i: Integer, dt: its text, d: Map, l: List. A <k> with no value is left out. */
    private Object readValue(Token t) throws IOException {
        if (t == null)
            throw new EOFException("stream ends inside a value");
        if (t.type == START && (t.name.equals("s") || t.name.equals("i") || t.name.equals("dt"))) {
            Token content = next();
            if (content == null)
                throw new EOFException("stream ends inside a value");
            // An empty element such as <i></i> gives the empty string, not an Integer.
            if (content.is(END, t.name))
                return "";
            expectEnd(t.name);
            return t.name.equals("i") ? (Object) Integer.valueOf(content.text.trim()) : content.text;
        } else if (t.is(START, "d")) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Token k = nextTag(); !k.is(END, "d"); k = nextTag()) {
                if (!k.is(START, "k"))
                    throw new IOException("expected <k> in <d>, got " + k.name);
                Token v = nextTag();
                if (!v.is(END, "k")) {
                    map.put(k.attrs.get("v"), readValue(v));
                    expectEnd("k");
                }
            }
            return map;
        } else if (t.is(START, "l")) {
            List<Object> list = new ArrayList<>();
            for (Token v = nextTag(); !v.is(END, "l"); v = nextTag())
                list.add(readValue(v));
            return list;
        }
        throw new IOException("unexpected token in a value: " + (t.name != null ? t.name : t.text));
    }

    private void expectEnd(String name) throws IOException {
        Token t = nextTag();
        if (t == null || !t.is(END, name))
            throw new IOException("expected </" + name + ">");
    }

    /** A <q> element: a reply when cmd is null, a push otherwise; <q .../> for an empty payload. */
    static String q(String id, String cmd, int error, Map<String, Object> data) {
        StringBuilder sb = new StringBuilder("<q id=\"").append(escape(id)).append('"');
        if (cmd != null)
            sb.append(" cmd=\"").append(escape(cmd)).append('"');
        if (error != 0)
            sb.append(" error=\"").append(error).append('"');
        if (data == null || data.isEmpty())
            return sb.append("/>").toString();
        sb.append('>');
        writeValue(sb, data);
        return sb.append("</q>").toString();
    }

    /** Null and empty strings are left out: the client cannot read an empty <s></s>. */
    private static void writeValue(StringBuilder sb, Object value) {
        if (value instanceof String) {
            sb.append("<s>").append(escape((String) value)).append("</s>");
        } else if (value instanceof Integer) {
            sb.append("<i>").append(value).append("</i>");
        } else if (value instanceof Map) {
            sb.append("<d>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() == null || "".equals(e.getValue()))
                    continue;
                sb.append("<k v=\"").append(escape((String) e.getKey())).append("\">");
                writeValue(sb, e.getValue());
                sb.append("</k>");
            }
            sb.append("</d>");
        } else if (value instanceof List) {
            sb.append("<l>");
            for (Object o : (List<?>) value) {
                if (o != null && !"".equals(o))
                    writeValue(sb, o);
            }
            sb.append("</l>");
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int amp; (amp = s.indexOf('&', i)) >= 0; ) {
            int semi = s.indexOf(';', amp);
            if (semi < 0)
                break;
            sb.append(s, i, amp);
            String name = s.substring(amp + 1, semi);
            switch (name) {
                case "amp": sb.append('&'); break;
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                // An unknown entity is kept as written, where a conforming XML parser would reject
                // it.
                default:
                    if (name.startsWith("#x"))
                        sb.appendCodePoint(Integer.parseInt(name.substring(2), 16));
                    else if (name.startsWith("#"))
                        sb.appendCodePoint(Integer.parseInt(name.substring(1)));
                    else
                        sb.append('&').append(name).append(';');
            }
            i = semi + 1;
        }
        return sb.append(s.substring(i)).toString();
    }
}
