/*
 * Timer task that pings the connection. It clears pingTimer first, so the timer reset inside ping
 * starts a fresh timer instead of cancelling this one.
 */
package kz.prirodor.messenger.xml;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
    final XmppConnection connection;

    KeepAliveTask(XmppConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.pingTimer = null;
        connection.ping();
    }
}
