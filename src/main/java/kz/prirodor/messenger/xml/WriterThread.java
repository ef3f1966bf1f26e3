package kz.prirodor.messenger.xml;

import java.io.IOException;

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
                data = (String) writer.outgoing.take();
                this.writer.writer.write(data);
                this.writer.writer.flush();
            } catch (IOException | InterruptedException ignored) {
                break;
            }
        }
    }
}
