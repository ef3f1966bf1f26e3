/*
 * Client connection to the XML messaging server, meant to run on its own thread. run opens a
 * socket to the host and port from Preferences, layers TLS over it and checks the certificate
 * hostname. It then opens the stream, starts the login when an account is logged in, and reads q
 * packets until the stream ends or fails. Replies carry no command name and go to the
 * RequestCallback stored under their packet id; command packets go to the XmppCallback. Both are
 * posted through UiHandler.mainThread. Outgoing packets pass through XmlStreamWriter's queue, and
 * a 30-second timer pings the server when the line is quiet.
 */
package kz.prirodor.messenger.xml;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.listeners.StreamException;
import kz.prirodor.messenger.listeners.XmppCallback;
import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.media.TlsKeyMaterial;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.xml.node.XmlTag;
import kz.prirodor.messenger.xml.packet.Packet;

import org.xmlpull.v1.XmlPullParserException;

public class XmppConnection implements Runnable {
    private static final String logTag = XmppConnection.class.getSimpleName();

    Socket socket;
    XmlStreamWriter writer;

    private XmlStreamReader reader;
    private String session;

    /**
     * Set through setCallback and read on the connection thread and in posted runnables; it may be
     * null.
     */
    XmppCallback callback;
    boolean authenticated = false;
    private boolean sslEstablished = false;

    /**
     * Maps a packet id to the RequestCallback awaiting its reply. Hashtable synchronizes each
     * call, because the connection thread removes entries while callers add them.
     */
    private final Map pendingCallbacks = new Hashtable();
    private volatile ConnectionState state = ConnectionState.UNKNOWN;

    private long lastActivityTime = 0;
    /**
     * Set by disconnect, so the error caused by closing the socket is not reported as FAILED.
     */
    private volatile boolean stopping = false;
    Timer pingTimer = null;


    /**
     * Each reply is delivered at most once: its entry is removed on the first match, so a repeated
     * or unknown id is ignored. Command packets are dropped while no callback is set.
     */
    private void dispatchResponse(Packet packet) {
        if (packet.getCommandName() == null) {
            if (pendingCallbacks.containsKey(packet.getPacketId())) {
                RequestCallback cb = (RequestCallback) pendingCallbacks.get(packet.getPacketId());
                if (cb != null) {
                    UiHandler.mainThread.post(new ResultDispatcher(this, cb, packet));
                }
                pendingCallbacks.remove(packet.getPacketId());
            }

        } else {
            if (callback == null)
                return;

            UiHandler.mainThread.post(new StanzaDispatcher(this, packet));
        }
    }

    private void startAuth() {
        Packet start = new Packet("auth:start");
        start.getData().putString("username", Account.getInstance().getAccountName());
        sendStanza(start, new AuthCallback(this));
        authenticated = false; // AuthResultCallback sets it once the server accepts the login
    }

    /**
     * Any first element is accepted as the server's reply. State turns CONNECTED before login,
     * which is why isConnected also needs authenticated.
     */
    private void handshake() throws IOException, StreamException, XmlPullParserException {
        writer.openStream();
        reader.nextElement(); // server <stream> tag
        setState(ConnectionState.CONNECTED);
    }

    /**
     * Only q and pong elements keep the loop going. Any other element, such as the server's
     * closing stream tag, or the end of input ends the loop, and run then disconnects. Only q
     * resets the ping timer, so a pong alone does not postpone the next ping.
     */
    private void readLoop() throws IOException, ParseException, StreamException, XmlPullParserException {
        Packet packet;
        XmlTag tag;
        tag = reader.nextElement();
        while (tag != null && (tag.getName().equals("q") || tag.getName().equals("pong"))) {
            if (tag.getName().equals("q")) {
                packet = reader.toStanza(tag);
                resetPingTimer();
                dispatchResponse(packet);
            }
            tag = reader.nextElement();
        }
    }

    private void connectSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException, ConnectionException {
        setState(ConnectionState.CONNECTING);

        String host = Preferences.getHost();
        int port = Preferences.getPort();

        socket = new Socket(host, port);

        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();

        // Both are replaced in upgradeToTls before any use.
        reader = new XmlStreamReader(in);
        writer = new XmlStreamWriter(out);

        upgradeToTls();
    }

    private void upgradeToTls() throws IOException, KeyManagementException, NoSuchAlgorithmException, ConnectionException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(TlsKeyMaterial.getKeyManagers(), TlsKeyMaterial.getTrustManagers(), Crypto.getRandom());
        SSLSocketFactory sslFactory = ctx.getSocketFactory();
        InetAddress address = socket == null? null : socket.getInetAddress();

        if (sslFactory == null || address == null)
            throw new ConnectionException(this, "Could not setup ssl");

        // Layered over the connected socket with autoClose true, so closing the TLS socket also
        // closes the plain one.
        SSLSocket ssl = (SSLSocket) sslFactory.createSocket(socket, address.getHostAddress(), socket.getPort(), true);
        if (ssl == null)
            throw new ConnectionException(this, "Could not initialize ssl socket");
        LinkedList<String> protocols = new LinkedList<>(Arrays.asList(ssl.getSupportedProtocols()));
        protocols.remove("SSLv3");
        ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));

        // getSession runs the handshake, with SSLv3 already removed, and returns an invalid
        // session if it fails. The host name from Preferences must then match the certificate.
        if (!ssl.getSession().isValid() || !HttpsURLConnection.getDefaultHostnameVerifier().verify(Preferences.getHost(), ssl.getSession())) {
            Log.w("SALEMLOGTAG", "TLS certificate verification failed");
            throw new ConnectionException(this, "TLS certificate verification failed");
        }
        Log.i(logTag, "TLS connection established");

        reader = new XmlStreamReader(ssl.getInputStream());
        writer = new XmlStreamWriter(ssl.getOutputStream());

        sslEstablished = true;
        socket = ssl;
    }

    /**
     * Every send and every received q restarts the 30-second countdown, so pings go out only on a
     * quiet line. Each reset cancels the old Timer and its thread and starts a new one. Nothing is
     * scheduled while no account is logged in.
     */
    private synchronized void resetPingTimer() {
        lastActivityTime = System.currentTimeMillis();
        if (Account.getInstance().isLoggedIn()) {
            if (pingTimer != null) {
                pingTimer.cancel();
                pingTimer.purge();
                pingTimer = null;
            }
            pingTimer = new Timer();
            pingTimer.schedule(new KeepAliveTask(this), 30000);
        }
    }

    public void setSession(String id) {
        this.session = id;
    }

    public void setCallback(XmppCallback cb) {
        callback = cb;
    }

    /**
     * The callback is registered before writing, so a fast reply can find it. If there is no
     * writer yet or queuing throws, the entry is removed and the callback gets SEND_FAILED with a
     * null reply, synchronously on the calling thread. A closed writer drops the packet without
     * reporting it, and the entry stays pending.
     */
    public synchronized void sendStanza(final Packet packet, final RequestCallback cb) {
        if (cb != null) {
            pendingCallbacks.put(packet.getPacketId(), cb);
        }

        if (writer != null) {
            try {
                writer.sendElement(packet);
                resetPingTimer();
                return; // don't fall through to the error callback
            } catch (Exception ignored) {
            }
        }
        if (cb != null) {
            pendingCallbacks.remove(packet.getPacketId());
            cb.onResult(SendResult.SEND_FAILED, null);
        }
    }

    /**
     * Repeating the current state does nothing. The callback runs on the calling thread, usually
     * the connection thread.
     */
    public void setState(ConnectionState newState) {
        if (state != newState) {
            state = newState;
            Log.i("CONN", "Connection state changed: " + newState.toString());

            if (callback != null)
                callback.onStateChanged(state);
        }
    }

    /**
     * Force closes the socket at once, which makes the blocked read fail and run end; otherwise
     * ShutdownTask drains the queue and sends the closing tag first.
     */
    public void disconnect(boolean force) {
        try {
            stopping = true;
            if (socket != null && !socket.isClosed()) {
                if (force) {
                    socket.close();
                    socket = null;
                } else {
                    // Briefly allow a shutdown command to be sent
                    Thread stop = new Thread(new ShutdownTask(this));
                    stop.start();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED && authenticated;
    }

    /**
     * Resetting the timer after sending keeps pings repeating every 30 seconds while the line
     * stays quiet.
     */
    public void ping() {
        if (state == ConnectionState.CONNECTED) {
            writer.sendElement(XmlTag.single("p"));
            resetPingTimer();
        }
    }

    public void close() {
        disconnect(false);
    }

    public void clearCallback() {
        callback = null;
    }

    /**
     * Example: a failed certificate check throws ConnectionException, so the callback sees
     * CONNECTING, FAILED and DISCONNECTED in turn. A close through disconnect shows DISCONNECTED
     * without FAILED.
     */
    @Override
    public void run() {
        try {
            connectSocket();
            handshake();
            if (Account.getInstance().isLoggedIn())
                startAuth();
            readLoop();
        } catch (IOException | XmlPullParserException | StreamException | ConnectionException | ParseException | NoSuchAlgorithmException | KeyManagementException ex) {
            if (!stopping)
                setState(ConnectionState.FAILED);
            ex.printStackTrace();
        } finally {
            setState(ConnectionState.DISCONNECTED);

            // Read once: ShutdownTask may clear it meanwhile.
            Socket closing = socket;
            if (closing != null && closing.isConnected()) {
                try {
                    closing.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
