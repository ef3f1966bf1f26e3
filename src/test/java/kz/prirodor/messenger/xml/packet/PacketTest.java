/*
 * Checks the packet wire format: a Packet written with toXml must come back whole through
 * XmlStreamReader, and broken input must fail with the expected exception. Input is wrapped as a
 * stream whose opening element is read first. Each later nextElement gives the next packet for
 * toStanza, and null once the input runs out. The round trip covers escaping, integers, a date,
 * nested lists and maps, an error reply and two packets back to back.
 */
package kz.prirodor.messenger.xml.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.xml.XmlStreamReader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/** Jobs 3-11 rest on this: packets written by toXml read back through XmlStreamReader, bad input refused. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private static XmlStreamReader stream(String xml) throws Exception {
        // Prefixed with the stream's opening tag, which the following nextElement reads off so the
        // caller starts at the first packet.
        XmlStreamReader r = new XmlStreamReader(new ByteArrayInputStream(
                ("<stream:stream>" + xml).getBytes(StandardCharsets.UTF_8)));
        r.nextElement();
        return r;
    }

    private static Packet parse(String xml) throws Exception {
        XmlStreamReader r = stream(xml);
        return r.toStanza(r.nextElement());
    }

    @Test
    public void packetsSurviveTheRoundTripBackToBack() throws Exception {
        Date when = new Date(1500000000000L);
        PacketMap member = new PacketMap();
        // Quotes, ampersands and angle brackets in ids and values check that toXml escapes them
        // and the reader restores them.
        member.putString("name", "Анна <\"&'>");
        member.putInteger("rank", -3);
        PacketList list = new PacketList();
        list.addString("x");
        list.addMap(member);
        list.add(7);
        Packet sent = new Packet("message:message", "id \"1\" & <2>");
        sent.getData().putString("body", "a & b < c");
        sent.getData().put("when", when);
        sent.getData().putList("members", list);
        // An error reply with no command, sent ahead of the full packet to check that one stanza
        // ends where the next begins.
        Packet failed = new Packet("ping").withError(1001);

        XmlStreamReader r = stream(failed.toXml() + sent.toXml());
        Packet reply = r.toStanza(r.nextElement());
        assertEquals(failed.getPacketId(), reply.getPacketId());
        assertEquals(1001, reply.getError());
        // The error reply carries no command name and no data.
        assertEquals(null, reply.getCommandName());
        assertTrue(reply.getData().isEmpty());

        Packet p = r.toStanza(r.nextElement());
        assertEquals("id \"1\" & <2>", p.getPacketId());
        // "message:message" counts as coming from "message" and carries no error.
        assertTrue(p.isCommandFrom("message") && p.isSuccess());
        assertEquals("message", p.getCommandName());
        assertEquals("a & b < c", p.getData().getString("body"));
        assertEquals(when, p.getData().get("when"));
        // A date is not a string, so getString falls back to the default.
        assertEquals("none", p.getData().getString("when", "none"));
        Iterator keys = p.getData().keys();
        // Keys come back in the order they were put, "body" first.
        assertEquals("body", keys.next());
        PacketList l = p.getData().getList("members");
        assertEquals(3, l.size());
        assertEquals("x", l.getString(0));
        assertEquals("Анна <\"&'>", l.getMap(1).getString("name"));
        assertEquals(Integer.valueOf(-3), l.getMap(1).getInteger("rank"));
        assertEquals(7, l.get(2));
        // With both packets read, the stream has nothing more.
        assertEquals(null, r.nextElement());
        // A command without the colon form comes from no one, not even from its own name.
        assertFalse(new Packet("ping").isCommandFrom("ping"));
    }

    @Test
    public void malformedPacketsAreRefused() throws Exception {
        // Each case breaks one rule: no id, a non-numeric error, content outside the data element,
        // two data elements, a value outside a key, an unknown value tag, a bad integer, a bad
        // date, a mismatched closing tag, and input that ends early.
        refused("<q cmd=\"a:b\"/>", IOException.class);
        refused("<q id=\"1\" error=\"x\"/>", NumberFormatException.class);
        refused("<q id=\"1\"><s>x</s></q>", IOException.class);
        refused("<q id=\"1\"><d></d><d></d></q>", IOException.class);
        refused("<q id=\"1\"><d><k v=\"a\"><s>x</s></k><s>y</s></d></q>", IOException.class);
        refused("<q id=\"1\"><d><k v=\"a\"><zz>1</zz></k></d></q>", IOException.class);
        refused("<q id=\"1\"><d><k v=\"a\"><i>12a</i></k></d></q>", NumberFormatException.class);
        refused("<q id=\"1\"><d><k v=\"a\"><dt>yesterday</dt></k></d></q>", ParseException.class);
        refused("<q id=\"1\"><d><k v=\"a\"><s>x</k></d></q>", XmlPullParserException.class);
        refused("<q id=\"1\"><d><k v=\"a\">", IOException.class);
    }

    /**
     * Passes only if parsing throws the expected kind; any other exception is rethrown, so a wrong
     * failure still fails the test.
     */
    private static void refused(String xml, Class<? extends Exception> expected) throws Exception {
        try {
            parse(xml);
            fail("accepted " + xml);
        } catch (Exception e) {
            if (!expected.isInstance(e)) {
                throw e;
            }
        }
    }
}
