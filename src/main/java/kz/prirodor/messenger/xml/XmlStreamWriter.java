/*
 * Queues outgoing XML for WriterThread, which writes it to the wrapped stream. openStream writes
 * the opening stream tag directly and is called by handshake before anything is queued. The first
 * Packet sent starts the thread. After close, both send methods silently drop new items while the
 * thread drains what is already queued.
 */
package kz.prirodor.messenger.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;

import kz.prirodor.messenger.xml.node.XmlTag;
import kz.prirodor.messenger.xml.packet.Packet;

public class XmlStreamWriter {
    LinkedBlockingQueue outgoing = new LinkedBlockingQueue();
    OutputStreamWriter writer;
    volatile boolean closed = false;
    private Thread writerThread = new WriterThread(this);

    public XmlStreamWriter(OutputStream out) {
        writer = new OutputStreamWriter(out);
    }

    public XmlStreamWriter openStream() throws IOException {
        writer.write(XmlTag.start("stream:stream").toString());
        writer.flush();
        return this;
    }

    public void sendElement(Packet packet) {
        if (!closed) {
            if (!writerThread.isAlive()) {
                try {
                    writerThread.start();
                } catch (IllegalThreadStateException ignored) {
                }
            }
            outgoing.add(packet.toXml());
        }
    }

    /**
     * Queues the tag without starting the thread, so the tag waits until a Packet has been sent.
     */
    public void sendElement(XmlTag tag) {
        if (!closed) {
            outgoing.add(tag.toString());
        }
    }

    public void close() {
        closed = true;
    }

    public boolean isQueueEmpty() {
        return outgoing.size() == 0;
    }
}
