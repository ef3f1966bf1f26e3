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

    public void sendElement(Packet p) {
        if (!closed) {
            if (!writerThread.isAlive()) {
                try {
                    writerThread.start();
                } catch (IllegalThreadStateException ignored) {
                }
            }
            outgoing.add(p.toXml());
        }
    }

    public void sendElement(XmlTag e) {
        if (!closed) {
            outgoing.add(e.toString());
        }
    }

    public void close() {
        closed = true;
    }

    public boolean isQueueEmpty() {
        return outgoing.size() == 0;
    }
}
