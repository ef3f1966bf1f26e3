// Stand-in for the messaging server that the project lacks. It speaks what shared/PROTOCOL.md
// reads off the client: TLS on the server port (key files server.p12 and truststore.p12 next to
// the stubserver folder, signed by the CA in TlsKeyMaterial), <q> requests and pushes, and an HTTP
// file store at /file/<id> on the file port. Accounts, contacts, rooms, files and held pushes live
// in memory. Run: java -cp <classes> stubserver.StubServer [port] [filePort]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs a TLS socket server and an HTTP file store from one object, with one daemon thread per
 * client connection. Each request goes through handle, which is synchronized on the server, so the
 * account, room, code, message and file maps change under one lock. process fills the reply and
 * queues pushes in the shared pushes list, and handle sends the reply before delivering them. A
 * push for an account with no authenticated connection waits in its held queue until
 * auth:authenticate. Requests that need a login but arrive after auth:start are deferred and rerun
 * once that login succeeds.
 */
public class StubServer implements Closeable {
    /** Password of both key stores. */
    static final String STORE_PASSWORD = "stubserver";
    /** Seconds before reg:check sends another code while one is still unused. */
    static final int CODE_WAIT = 60;
    /** The DH prime and generator of secured:update, in hex: RFC 3526 group 14 and 2. */
    static final String DH_P = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
            + "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
            + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A"
            + "69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C"
            + "32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE5"
            + "15D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";
    static final String DH_G = "2";

    static final class Account {
        final String id, phone;
        String password, name, token;
        /** Phones (digits) this account synced from its phone book. */
        final Set<String> contacts = new LinkedHashSet<>();
        /** Pushes waiting until the account authenticates. */
        final Deque<Push> held = new ArrayDeque<>();
        /** The authenticated connection that gets the pushes, or null. */
        Conn conn;

        Account(String id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    static final class Room {
        final String id, name;
        final boolean secured;
        /** Account id -> rank. */
        final Map<String, Integer> members = new LinkedHashMap<>();

        Room(String id, String name, boolean secured) {
            this.id = id;
            this.name = name;
            this.secured = secured;
        }
    }

    static final class Code {
        final String value;
        final long time;
        boolean used;

        Code(String value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    static final class Push {
        final Account to;
        final String cmd;
        final Map<String, Object> data;

        Push(Account to, String cmd, Map<String, Object> data) {
            this.to = to;
            this.cmd = cmd;
            this.data = data;
        }
    }

    private final Map<String, Account> accountsById = new HashMap<>();
    private final Map<String, Account> accountsByPhone = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    /** Server message id -> sender account id, to route message:status in rooms. */
    private final Map<String, String> messageSenders = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Pushes a request causes; sent after its reply. */
    private final List<Push> pushes = new ArrayList<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private int lastId = 0;

    private final SSLServerSocket serverSocket;
    private final HttpServer http;

    /** Port 0 picks a free port; getPort and getFilePort tell which. */
    public static StubServer start(int port, int filePort) throws IOException {
        return new StubServer(port, filePort, keyDir());
    }

    private StubServer(int port, int filePort, File keyDir) throws IOException {
        try {
            char[] password = STORE_PASSWORD.toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(loadStore(new File(keyDir, "server.p12"), password), password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(loadStore(new File(keyDir, "truststore.p12"), password));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS from " + keyDir, e);
        }
        // Client certificates are asked for but not required, so a client without one still
        // completes the TLS handshake.
        serverSocket.setWantClientAuth(true);
        http = HttpServer.create(new InetSocketAddress(filePort), 0);
        http.createContext("/file/", this::serveFile);
        http.start();
        Thread acceptThread = new Thread(this::acceptLoop, "stubserver-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private static KeyStore loadStore(File file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    /**
     * The folder with server.p12: the system property stubserver.dir, else found upwards from the
     * working directory or from where this class was loaded (as the folder itself or its
     * stubs/server).
     */
    static File keyDir() throws IOException {
        String dir = System.getProperty("stubserver.dir");
        if (dir != null)
            return new File(dir);
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (File start : starts) {
            for (File f = start; f != null; f = f.getParentFile()) {
                if (new File(f, "server.p12").isFile())
                    return f;
                if (new File(f, "stubs/server/server.p12").isFile())
                    return new File(f, "stubs/server");
            }
        }
        throw new FileNotFoundException("server.p12 not found; set -Dstubserver.dir=<repo>/stubs/server");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getFilePort() {
        return http.getAddress().getPort();
    }

    /** The last registration code sent for a phone (digits), or null. */
    public synchronized String lastCode(String phone) {
        Code code = codes.get(phone);
        return code == null ? null : code.value;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        http.stop(0);
        for (Conn c : conns)
            c.socket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Conn c = new Conn((SSLSocket) serverSocket.accept());
                conns.add(c);
                Thread t = new Thread(c, "stubserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** One client connection: the stream tag, then <q> elements and <p/> pings. */
    final class Conn implements Runnable {
        final SSLSocket socket;
        private Writer out;
        Account account;
        /** Set by auth:start until auth:authenticate. */
        String phone, nonce;
        /** Requests that came between auth:start and auth:authenticate: run after it. */
        final List<Object[]> deferred = new ArrayList<>();

        Conn(SSLSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                Xml in = new Xml(socket.getInputStream());
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                Xml.Token t = in.nextTag();
                if (t == null || !t.is(Xml.START, "stream:stream"))
                    return;
                send("<stream:stream>");
                while ((t = in.nextTag()) != null) {
                    if (t.is(Xml.EMPTY, "p")) {
                        send("<pong/>");
                    } else if (t.is(Xml.START, "q") || t.is(Xml.EMPTY, "q")) {
                        Map<String, Object> data = in.readPayload(t);
                        // A <q> without cmd answers one of our pushes: nothing to do.
                        if (t.attrs.get("cmd") != null)
                            handle(this, t.attrs.get("id"), t.attrs.get("cmd"), data);
                    } else {
                        break; // </stream:stream> or anything else ends the stream
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed())
                    System.err.println("stubserver: connection dropped: " + e);
            } finally {
                closed(this);
            }
        }

        synchronized void send(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }
    }

    private synchronized void closed(Conn c) {
        conns.remove(c);
        if (c.account != null && c.account.conn == c)
            c.account.conn = null;
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Runs one request: its reply goes out first, then the pushes it caused. */
    synchronized void handle(Conn c, String id, String cmd, Map<String, Object> data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        int error;
        if (c.account == null && !cmd.startsWith("reg:") && !cmd.startsWith("auth:")) {
            if (c.nonce != null) {
                c.deferred.add(new Object[]{id, cmd, data});
                return;
            }
            error = 1001;
        } else {
            error = process(c, cmd, data, reply);
        }
        // A process result of -1, as for room:activity_state, sends no reply, but the pushes it
        // queued still go out.
        if (error >= 0) {
            try {
                c.send(Xml.q(id, null, error, reply));
            } catch (IOException e) {
                closed(c);
            }
        }
        // A refused login ends the stream.
        if (error == 1001 && cmd.equals("auth:authenticate")) {
            // Returning here drops the requests deferred since auth:start.
            closed(c);
            return;
        }
        List<Push> caused = new ArrayList<>(pushes);
        pushes.clear();
        for (Push p : caused)
            deliver(p);
        if (c.nonce == null && !c.deferred.isEmpty()) {
            List<Object[]> waiting = new ArrayList<>(c.deferred);
            c.deferred.clear();
            for (Object[] r : waiting)
                handle(c, (String) r[0], (String) r[1], cast(r[2]));
        }
    }

    /** Sends a push now, or holds it while its account has no authenticated connection. */
    private void deliver(Push p) {
        Conn c = p.to.conn;
        if (c != null) {
            try {
                c.send(Xml.q(UUID.randomUUID().toString(), p.cmd, 0, p.data));
                return;
            } catch (IOException e) {
                closed(c);
            }
        }
        // A failed send closes the connection, which clears the account's conn, and the push falls
        // through to be held for the next login.
        p.to.held.add(p);
    }

    /** Fills the reply; returns the error code (0 for success) or -1 when no reply is due. */
    private int process(Conn c, String cmd, Map<String, Object> d, Map<String, Object> reply) {
        Account me = c.account;
        switch (cmd) {
            case "reg:check": {
                String phone = str(d, "username");
                if (phone == null || !phone.matches("\\d{11,13}"))
                    return 400;
                Code last = codes.get(phone);
                long now = System.currentTimeMillis();
                if (last != null && !last.used && now - last.time < CODE_WAIT * 1000L) {
                    reply.put("error", "wait");
                    // Worked case: a code sent 15.4 seconds ago gives 15400 / 1000 = 15 and a wait
                    // of 45. Once the code is used, a new one is made at once.
                    reply.put("wait", (int) (CODE_WAIT - (now - last.time) / 1000));
                    return 0;
                }
                // Always five digits, 10000 to 99999, and the code reaches only standard output
                // and lastCode.
                Code code = new Code(String.valueOf(10000 + random.nextInt(90000)), now);
                codes.put(phone, code);
                System.out.println("code for " + phone + ": " + code.value);
                return 0;
            }
            case "reg:register": {
                String phone = str(d, "username"), password = str(d, "password");
                Code code = codes.get(phone);
                if (code == null || code.used || password == null || !code.value.equals(str(d, "regcode"))) {
                    reply.put("error", "wrong code");
                    return 0;
                }
                code.used = true;
                Account a = accountsByPhone.get(phone);
                if (a == null) {
                    a = new Account(newId("u"), phone);
                    accountsById.put(a.id, a);
                    accountsByPhone.put(phone, a);
                }
                a.password = password;
                reply.put("account_id", a.id);
                return 0;
            }
            case "auth:start": {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                c.phone = str(d, "username");
                c.nonce = hex(bytes);
                reply.put("nonce", c.nonce);
                reply.put("session", UUID.randomUUID().toString());
                return 0;
            }
            case "auth:authenticate": {
                Account a = accountsByPhone.get(c.phone);
                String nonce = c.nonce;
                c.nonce = null;
                // The client proves the password by sending the lowercase hex MD5 of the nonce
                // followed by the stored password. The nonce is cleared first, so each nonce
                // serves one attempt.
                if (a == null || nonce == null || !md5Hex(nonce + a.password).equals(str(d, "password")))
                    return 1001;
                c.account = a;
                a.conn = c;
                if (str(d, "token") != null)
                    a.token = str(d, "token");
                pushes.addAll(a.held);
                a.held.clear();
                return 0;
            }
            case "profile:name":
                if (str(d, "name") == null)
                    return 400;
                me.name = str(d, "name");
                return 0;
            case "contacts:sync":
                for (Object o : list(d, "addlist")) {
                    if (o instanceof Map && str(cast(o), "hash") != null)
                        me.contacts.add(digits(str(cast(o), "hash")));
                }
                for (Object o : list(d, "remlist")) {
                    if (o instanceof String)
                        me.contacts.remove(digits((String) o));
                }
                return 0;
            case "contacts:get": {
                List<Object> contacts = new ArrayList<>();
                for (String phone : me.contacts) {
                    Account a = accountsByPhone.get(phone);
                    if (a != null && a != me) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("username", a.phone);
                        m.put("displayname", a.name);
                        m.put("id", a.id);
                        m.put("status", a.conn != null ? "online" : "offline");
                        contacts.add(m);
                    }
                }
                reply.put("contacts", contacts);
                reply.put("last", (int) (System.currentTimeMillis() / 1000));
                return 0;
            }
            case "contact:get": {
                Account a = accountsById.get(str(d, "id"));
                if (a == null)
                    return 404;
                reply.put("username", a.phone);
                reply.put("id", a.id);
                reply.put("name", a.name);
                return 0;
            }
            case "message:message": {
                String roomId = str(d, "room_id");
                List<Account> to = new ArrayList<>();
                if (roomId != null) {
                    Room r = rooms.get(roomId);
                    if (r == null || !r.members.containsKey(me.id))
                        return 404;
                    for (String member : r.members.keySet()) {
                        if (!member.equals(me.id))
                            to.add(accountsById.get(member));
                    }
                } else if (accountsById.containsKey(str(d, "recipient_id"))) {
                    to.add(accountsById.get(str(d, "recipient_id")));
                } else {
                    return 404;
                }
                String messageId = newId("m");
                messageSenders.put(messageId, me.id);
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("id", messageId);
                push.put("sender_id", me.id);
                push.put("room_id", roomId);
                for (Map.Entry<String, Object> e : d.entrySet()) {
                    // Every other payload key is copied through unchanged. The room_id put above
                    // stays, while the client's own id, recipient_id and sent are not passed on.
                    if (!List.of("id", "recipient_id", "room_id", "sent").contains(e.getKey()))
                        push.put(e.getKey(), e.getValue());
                }
                for (Account a : to)
                    pushes.add(new Push(a, "message:message", push));
                reply.put("id", messageId);
                reply.put("room_id", roomId);
                return 0;
            }
            case "message:status": {
                String roomId = str(d, "room_id");
                // Each sender of the listed messages hears only about its own ones.
                Map<String, List<Object>> bySender = new LinkedHashMap<>();
                if (roomId != null) {
                    Room r = rooms.get(roomId);
                    if (r == null || !r.members.containsKey(me.id))
                        return 404;
                    for (Object id : list(d, "messages")) {
                        String sender = messageSenders.get(id);
                        if (sender != null && !sender.equals(me.id) && r.members.containsKey(sender))
                            bySender.computeIfAbsent(sender, k -> new ArrayList<>()).add(id);
                    }
                } else if (accountsById.containsKey(str(d, "recipient_id"))) {
                    // In a direct chat the whole message list goes to the recipient_id account,
                    // without a messageSenders lookup.
                    bySender.put(str(d, "recipient_id"), list(d, "messages"));
                } else {
                    return 404;
                }
                for (Map.Entry<String, List<Object>> e : bySender.entrySet()) {
                    Map<String, Object> push = new LinkedHashMap<>();
                    push.put("sender_id", me.id);
                    push.put("room_id", roomId);
                    push.put("status", str(d, "status"));
                    push.put("messages", e.getValue());
                    pushes.add(new Push(accountsById.get(e.getKey()), "message:status", push));
                }
                return 0;
            }
            case "message:media_check": {
                // Example id: f7-ffffff85, since toHexString writes a negative int as its
                // eight-digit two's-complement form.
                String fileId = newId("f") + "-" + Integer.toHexString(random.nextInt());
                fileTypes.put(fileId, str(d, "content_type"));
                reply.put("file_id", fileId);
                return 0;
            }
            case "room:register": {
                Room r = new Room(newId("r"), str(d, "name"), false);
                addMembers(r, list(d, "members"));
                // The creator gets rank 100 only when the members list did not already add it.
                r.members.putIfAbsent(me.id, 100);
                rooms.put(r.id, r);
                reply.put("room_id", r.id);
                roomUpdate(r, r.members.keySet());
                return 0;
            }
            case "room:include": {
                Room r = rooms.get(str(d, "room_id"));
                if (r == null || r.secured || !r.members.containsKey(me.id))
                    return 404;
                addMembers(r, list(d, "members"));
                reply.put("room_id", r.id);
                roomUpdate(r, r.members.keySet());
                return 0;
            }
            case "room:exclude": {
                Room r = rooms.get(str(d, "room_id"));
                if (r == null || r.secured || !r.members.containsKey(me.id))
                    return 404;
                Set<String> told = new LinkedHashSet<>(r.members.keySet());
                for (Object o : list(d, "members")) {
                    if (o instanceof Map)
                        r.members.remove(str(cast(o), "id"));
                }
                // A member leaving on its own learns it from the reply: an update after it would
                // bring the group it just deleted back.
                if (!r.members.containsKey(me.id))
                    told.remove(me.id);
                roomUpdate(r, told);
                return 0;
            }
            case "room:activity_state":
                return -1;
            case "secured:register": {
                Account peer = accountsById.get(str(d, "recipient_id"));
                if (peer == null || peer == me)
                    return 404;
                Room r = rooms.get(str(d, "room_id"));
                if (r == null || !r.secured || !r.members.containsKey(me.id) || !r.members.containsKey(peer.id)) {
                    r = new Room(newId("r"), str(d, "name"), true);
                    r.members.put(me.id, 0);
                    r.members.put(peer.id, 0);
                    rooms.put(r.id, r);
                }
                reply.put("room_id", r.id);
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("room_id", r.id);
                push.put("p", DH_P);
                push.put("q", DH_G);
                push.put("members", members(r, false));
                pushes.add(new Push(me, "secured:update", push));
                pushes.add(new Push(peer, "secured:update", push));
                return 0;
            }
            case "secured:message": {
                Room r = rooms.get(str(d, "room_id"));
                Account peer = accountsById.get(str(d, "recipient_id"));
                if (r == null || peer == null || !r.members.containsKey(me.id) || !r.members.containsKey(peer.id))
                    return 404;
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("room_id", r.id);
                push.put("sender_id", me.id);
                for (String key : List.of("type", "a", "b", "c"))
                    push.put(key, d.get(key));
                pushes.add(new Push(peer, "secured:message", push));
                return 0;
            }
            case "presence:online":
            case "presence:offline":
                for (Account a : accountsById.values()) {
                    if (a != me && a.conn != null && a.contacts.contains(me.phone))
                        pushes.add(new Push(a, cmd, Map.of("sender_id", me.id)));
                }
                return 0;
            default:
                return 400;
        }
    }

    /** Adds the listed accounts ({id, rank}) that exist; rank 0 when none is given. */
    private void addMembers(Room r, List<Object> list) {
        for (Object o : list) {
            if (o instanceof Map && accountsById.containsKey(str(cast(o), "id"))) {
                Object rank = cast(o).get("rank");
                r.members.put(str(cast(o), "id"), rank instanceof Integer ? (Integer) rank : 0);
            }
        }
    }

    /** room:update with the room's current members, pushed to each account in to. */
    private void roomUpdate(Room r, Collection<String> to) {
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("room_id", r.id);
        push.put("name", r.name);
        push.put("members", members(r, true));
        for (String id : to)
            pushes.add(new Push(accountsById.get(id), "room:update", push));
    }

    private List<Object> members(Room r, boolean withRank) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : r.members.entrySet()) {
            Account a = accountsById.get(e.getKey());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("name", a.name);
            m.put("username", a.phone);
            if (withRank)
                m.put("rank", e.getValue());
            list.add(m);
        }
        return list;
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/file/".length());
        String method = ex.getRequestMethod();
        if (method.equals("PUT") || method.equals("POST")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                files.put(id, body);
            }
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("GET")) {
            byte[] body;
            String type;
            synchronized (this) {
                body = files.get(id);
                type = fileTypes.get(id);
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                // With HttpServer a length of -1 means no body, while 0 would mean a chunked body,
                // so an empty file is answered with -1.
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
            }
        } else {
            ex.sendResponseHeaders(405, -1);
        }
        ex.close();
    }

    private String newId(String prefix) {
        return prefix + (++lastId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    private static String str(Map<String, Object> d, String key) {
        Object v = d.get(key);
        return v instanceof String ? (String) v : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> d, String key) {
        Object v = d.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String md5Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5223,
                args.length > 1 ? Integer.parseInt(args[1]) : 8088);
        System.out.println("stub server: TLS on port " + server.getPort() + ", files over HTTP on port " + server.getFilePort());
        Thread.currentThread().join(); // the server threads are daemons: wait until the process is stopped
    }
}
