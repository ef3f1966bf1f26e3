/*
 * Turns the incoming XML stream into XmlTag values, one per nextElement call: start, self-closing,
 * end and text tags, then null at end of document. A wake lock from ConnectionManager is taken
 * when an event arrives and released at the next call. The caller's handling of a tag therefore
 * runs with the device awake, while the wait for more data does not. Parser runtime errors and I/O
 * errors come out as StreamException.
 */
package kz.prirodor.messenger.xml;

import android.os.PowerManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

import kz.prirodor.messenger.listeners.StreamException;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.xml.node.XmlTag;
import kz.prirodor.messenger.xml.packet.Packet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlStreamReader {
    private XmlPullParser parser = Xml.newPullParser();
    private InputStream input;
    private final PowerManager.WakeLock wakeLock;

    public XmlStreamReader(InputStream in) {
        input = in;
        wakeLock = ConnectionManager.getInstance().getWakeLock();

        try {
            // With namespaces off, a prefixed name such as stream:stream comes back whole.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new InputStreamReader(input));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * readLoop calls this for each q start tag.
     */
    public Packet toStanza(XmlTag tag) throws IOException, ParseException, StreamException, XmlPullParserException {
        return Packet.parse(tag, this);
    }

    /**
     * Example: <q id="7"/> gives a single tag with attribute id=7 and also consumes its end event;
     * <q id="7"> gives a start tag; the text hi gives a content tag.
     */
    public XmlTag nextElement() throws StreamException, XmlPullParserException {
        // Releasing before the blocking parser.next() lets the device sleep while no data arrives.
        if (wakeLock.isHeld()) {
            try {
                this.wakeLock.release();
            } catch (RuntimeException ex) {
            }
        }
        try {
            XmlTag tag;

            // A null input or the end of the document leaves the loop, and the null result tells
            // the caller the stream has ended.
            while (input != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                wakeLock.acquire();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.isEmptyElementTag()) {
                        tag = XmlTag.single(parser.getName());
                    } else {
                        tag = XmlTag.start(parser.getName());
                    }

                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        tag.withAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // A self-closing element's end tag is read only now: attributes belong to its start tag.
                    if (parser.isEmptyElementTag())
                        parser.next();
                    return tag;

                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    return XmlTag.end(parser.getName());

                } else if (parser.getEventType() == XmlPullParser.TEXT) {
                    return XmlTag.content(parser.getText());
                }
            }

            if (wakeLock.isHeld()) {
                try {
                    this.wakeLock.release();
                } catch (RuntimeException ex) {
                }
            }
            return null;

        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            throw new StreamException("Parser error: ArrayIndexOutOfBoundsException", ex);
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            throw new StreamException("Parser error: StringIndexOutOfBoundsException", ex);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            throw new StreamException("Parser error: NullPointerException", ex);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            throw new StreamException("Parser error: IndexOutOfBoundsException", ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new StreamException("Parser error: IOException", ex);
        }
    }
}
