/*
 * Graceful close, run on its own thread by XmppConnection.disconnect(false). It closes the writer
 * to new packets and polls every 100 ms until WriterThread has taken every queued packet. It then
 * writes the closing stream tag and closes the socket; errors are only logged.
 */
package kz.prirodor.messenger.xml;

import java.io.IOException;

import kz.prirodor.messenger.xml.node.XmlTag;

class ShutdownTask implements Runnable {
    final XmppConnection connection;

    ShutdownTask(XmppConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.writer.close();
        try {
            while (!connection.writer.isQueueEmpty()) {
                Thread.sleep(100);
            }
            // Written directly: the closed writer queues nothing more.
            connection.writer.writer.write(XmlTag.end("stream:stream").toString());
            connection.writer.writer.flush();
            connection.socket.close();
            connection.socket = null;
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
