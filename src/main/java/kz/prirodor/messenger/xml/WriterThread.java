/*
 * Background loop that drains XmlStreamWriter's queue, writing and flushing one string at a time.
 * It keeps running until the writer is closed and the queue is empty. An I/O error or an interrupt
 * ends it at once, and anything still queued is left unsent.
 */
package kz.prirodor.messenger.xml;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

class WriterThread extends Thread {
    final XmlStreamWriter writer;

    WriterThread(XmlStreamWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        String data;
        while (!writer.closed || writer.outgoing.size() != 0) {
            try {
                // A timed wait, so a writer closed with an empty queue ends the loop.
                data = (String) writer.outgoing.poll(1, TimeUnit.SECONDS);
                if (data == null)
                    continue;
                this.writer.writer.write(data);
                this.writer.writer.flush();
            } catch (IOException | InterruptedException ignored) {
                break;
            }
        }
    }
}
