/*
 * Acts as a second client of the StubServer over its own TLS socket, using the app's XML reader
 * and writer. register creates an account and logs in, request sends a packet and waits for its
 * reply, and push reads server pushes. Pushes that arrive while a reply is awaited are queued in
 * pushes, so push sees them later in arrival order. Every read blocks the calling thread, so
 * awaitPush reads on another thread while the test thread runs the app's looper.
 */
package kz.prirodor.messenger;

import android.content.Context;
import android.os.PowerManager;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.media.TlsKeyMaterial;
import kz.prirodor.messenger.xml.XmlStreamReader;
import kz.prirodor.messenger.xml.XmlStreamWriter;
import kz.prirodor.messenger.xml.node.XmlTag;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;
import kz.prirodor.messenger.xml.packet.PacketMap;
import stubserver.StubServer;

/** A second account: a plain client of the server stand-in, speaking through the app's XML classes. */
public class Peer implements AutoCloseable {
    public String accountId;
    public String phone;
    private final SSLSocket socket;
    private final XmlStreamReader reader;
    private final XmlStreamWriter writer;
    /**
     * Server-initiated packets read by request before its reply arrived; push takes them before
     * reading the socket again.
     */
    private final Deque<Packet> pushes = new ArrayDeque<>();

    public Peer(int port) throws Exception {
        TlsKeyMaterial.initialize();
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(TlsKeyMaterial.getKeyManagers(), TlsKeyMaterial.getTrustManagers(), new SecureRandom());
        Socket plain = new Socket("localhost", port);
        // The TLS layer wraps an already connected plain socket; the true argument makes closing
        // the TLS socket close the plain one too.
        socket = (SSLSocket) ctx.getSocketFactory().createSocket(plain, "localhost", port, true);
        // Reads give up after 10 s with an exception instead of hanging the test.
        socket.setSoTimeout(10000);
        reader = new XmlStreamReader(socket.getInputStream());
        // Its own wake lock: the app's reader holds ConnectionManager's, and Robolectric's isn't
        // thread-safe.
        Field lock = XmlStreamReader.class.getDeclaredField("wakeLock");
        lock.setAccessible(true);
        lock.set(reader, ((PowerManager) AppHost.app().getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "peer"));
        writer = new XmlStreamWriter(socket.getOutputStream());
        // The stream opening is sent, then the server's opening element is read, before the
        // constructor returns; any packet read waits for it.
        writer.openStream();
        reader.nextElement();
    }

    /** Registers phone with the code the stand-in hands out, then logs in. */
    public static Peer register(StubServer server, String phone, String password, String name) throws Exception {
        Peer reg = new Peer(server.getPort());
        reg.request(packet("reg:check", "username", phone, "hid", "peer"));
        Packet r = reg.request(packet("reg:register", "username", phone, "password", password, "hid", "peer",
                "regcode", server.lastCode(phone), "os", "android"));
        reg.close();
        // Logs in on a new connection, since the registration connection was closed.
        Peer peer = new Peer(server.getPort());
        Packet nonce = peer.request(packet("auth:start", "username", phone));
        // The password is proved by hashing the nonce from auth:start followed by the password;
        // the password itself is never sent.
        peer.request(packet("auth:authenticate", "password", Crypto.md5Hex(nonce.getData().getString("nonce") + password)));
        peer.accountId = r.getData().getString("account_id");
        peer.phone = phone;
        if (name != null) {
            peer.request(packet("profile:name", "name", name));
        }
        return peer;
    }

    public static Packet packet(String cmd, Object... keysAndValues) {
        Packet p = new Packet(cmd);
        // Arguments are read as key-value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException; keys must be Strings.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.getData().put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    public static PacketList list(Object... items) {
        PacketList l = new PacketList();
        for (Object o : items) {
            l.add(o);
        }
        return l;
    }

    public static PacketMap map(Object... keysAndValues) {
        PacketMap m = new PacketMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private Packet read() throws Exception {
        while (true) {
            XmlTag tag = reader.nextElement();
            // A null element means the server closed the stream, and it ends every request or push
            // in progress with an EOFException.
            if (tag == null) {
                throw new EOFException("stream ended");
            }
            // Only q elements are packets; any other element is read and skipped.
            if (tag.getName().equals("q")) {
                return reader.toStanza(tag);
            }
        }
    }

    /** Sends a request and returns its reply; pushes that come first are kept for push(). */
    public Packet request(Packet p) throws Exception {
        writer.sendElement(p);
        while (true) {
            Packet in = read();
            // A reply is a packet without a command name that carries this request's id; a reply
            // to any other id is read and dropped.
            if (in.getCommandName() == null && p.getPacketId().equals(in.getPacketId())) {
                // A failed reply throws here, so request returns only successful replies.
                if (!in.isSuccess()) {
                    throw new IOException(p.getCommandName() + " failed");
                }
                return in;
            }
            if (in.getCommandName() != null) {
                pushes.add(in);
            }
        }
    }

    /** The next push of the given command ("message:status"), acknowledged as the app does. */
    public Packet push(String cmd) throws Exception {
        while (true) {
            // Replies found here are skipped and not queued; only command packets are acknowledged
            // and compared.
            Packet p = pushes.isEmpty() ? read() : pushes.poll();
            if (p.getCommandName() == null) {
                continue;
            }
            // Every push is acknowledged, including the ones that do not match and are then
            // dropped, so the server sees them as delivered.
            writer.sendElement(p.createReply());
            // cmd must hold a colon: "message:status" is checked as module "message" and command
            // "status"; a cmd without one throws ArrayIndexOutOfBoundsException.
            if (p.isCommandFrom(cmd.split(":")[0]) && p.getCommandName().equals(cmd.split(":")[1])) {
                return p;
            }
        }
    }

    /** push(cmd), read while the app's main looper runs. */
    public Packet awaitPush(String cmd) throws Exception {
        // The blocking read runs on its own thread, because the app can only send the push while
        // the test thread runs the main looper inside waitFor.
        FutureTask<Packet> next = new FutureTask<>(() -> push(cmd));
        new Thread(next).start();
        AppHost.waitFor(next::isDone);
        // If waitFor timed out before the push came, this get waits one more second and then
        // throws TimeoutException.
        return next.get(1, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
