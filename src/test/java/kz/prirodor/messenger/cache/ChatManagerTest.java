/*
 * Drives ChatManager through pushes handed to ConnectionManager.onMessage and through a fake
 * XmppConnection that records each outgoing packet with its callback instead of sending it. Each
 * test reads those records in send order with next and checks replies with assertReplied. It plays
 * the server's answer by calling a recorded callback. The room test checks a group in memory and
 * again after a reload from the database. The two secured tests run both sides of the key
 * exchange, one in ChatManager and the other built with Crypto and CryptoTest, and compare the
 * keys they end with.
 */
package kz.prirodor.messenger.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.math.BigInteger;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.media.CryptoTest;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ChatMember;
import kz.prirodor.messenger.model.ChatType;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.XmppConnection;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 and 11 rules: room:update makes, updates and drops a group; secured:update/message run the key exchange. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    /**
     * Each entry is {Packet, RequestCallback} from one sendStanza call, in send order; being a
     * blocking queue, it lets next wait for a send and fail after ten seconds.
     */
    private final BlockingQueue<Object[]> sent = new LinkedBlockingQueue<>();
    private ChatManager chats;
    private Contact ann;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        AppHost.logIn("77010000001", "pw", "100", "Me");
        // Installed before ChatManager is used so that every send lands in sent; isConnected
        // returns true so the code under test treats the link as live.
        ConnectionManager.getInstance().connection = new XmppConnection() {
            @Override public boolean isConnected() { return true; }
            @Override public void sendStanza(Packet p, RequestCallback cb) { sent.add(new Object[]{p, cb}); }
        };
        chats = ChatManager.getInstance();
        // The ann contact gets system id 201 and is saved, so member entries and sender ids of 201
        // resolve to it.
        ann = ContactsManager.getInstance().getOrCreateContact("77011112233");
        ann.setStatus(1);
        ann.setSystemId("201");
        StorageDatabase.getInstance().saveContacts();
    }

    /** A push handed in as StanzaDispatcher does: through ConnectionManager.onMessage on the main thread. */
    private void push(Packet p) {
        ConnectionManager.getInstance().onMessage(p);
    }

    private Object[] next() throws Exception {
        Object[] s = sent.poll(10, TimeUnit.SECONDS);
        assertNotNull(s);
        return s;
    }

    /** The next packet sent must be the reply to p (its id, no command) with the given error. */
    private void assertReplied(Packet p, int error) throws Exception {
        Packet r = (Packet) next()[0];
        assertEquals(p.getPacketId(), r.getPacketId());
        assertNull(r.getCommandName());
        assertEquals(error, r.getError());
    }

    private static PacketMap member(String id, String name, String username) {
        return Peer.map("id", id, "name", name, "username", username, "rank", 0);
    }

    /**
     * ME matches the logged-in account (id 100 and its login number) and ANN matches ann; having
     * ME in a members list is what keeps this account in a room.
     */
    private static final PacketMap ME = member("100", "Me", "77010000001"), ANN = member("201", "Ann", "77011112233");

    /**
     * Collects the system ids of the participants' contacts, looked up by contact id; the expected
     * sets never hold 100, so the account itself is not a participant.
     */
    private Set<String> memberPhones(Chat chat) {
        Set<String> s = new HashSet<>();
        for (Object m : chat.getParticipants().values())
            s.add(ContactsManager.getInstance().findById(((ChatMember) m).getContactId()).getSystemId());
        return s;
    }

    /**
     * Reloads from the database before the lookup, so the result shows what was stored rather than
     * the in-memory object.
     */
    private Chat stored(String roomId) {
        chats.reload();
        return chats.findChatByRoomId(roomId);
    }

    @Test
    public void roomUpdateCreatesUpdatesAndDropsTheGroup() throws Exception {
        Packet p = Peer.packet("room:update", "room_id", "r1", "name", "Team", "members", Peer.list(ME, ANN, member("202", "Bob", "77024445566")));
        push(p);
        assertReplied(p, 0);
        Chat chat = chats.findChatByRoomId("r1");
        assertEquals(ChatType.TYPE_GROUP, chat.getType());
        assertEquals("Team", chat.getName());
        assertEquals(Set.of("201", "202"), memberPhones(chat));
        assertEquals(Set.of("201", "202"), memberPhones(stored("r1")));
        // Contact 202 did not exist before the push; the member entry alone creates it and makes
        // it available.
        assertTrue(ContactsManager.getInstance().findBySystemId("202").isAvailable());

        // The same room again: renamed and Bob excluded, in memory and in the database.
        chat = chats.findChatByRoomId("r1");
        p = Peer.packet("room:update", "room_id", "r1", "name", "Team 2", "members", Peer.list(ME, ANN));
        push(p);
        assertReplied(p, 0);
        // The second update changes the existing Chat object in place instead of adding a second
        // chat for r1.
        assertSame(chat, chats.findChatByRoomId("r1"));
        assertEquals(1, chats.getChats().size());
        assertEquals("Team 2", chat.getName());
        assertEquals(Set.of("201"), memberPhones(chat));
        assertEquals(Set.of("201"), memberPhones(stored("r1")));

        // This account excluded: the group and its messages are gone.
        chat = chats.findChatByRoomId("r1");
        // A stored message lets the last step prove that dropping the group also deletes its
        // messages.
        Message m = chat.createMessage();
        m.setType(MessageType.TEXT);
        StorageDatabase.getInstance().insertMessage(m);
        assertNotNull(StorageDatabase.getInstance().getLastMessage(chat.getId()));
        // ME is missing from this list, which is what counts as the account being excluded.
        p = Peer.packet("room:update", "room_id", "r1", "name", "Team 2", "members", Peer.list(ANN));
        push(p);
        assertReplied(p, 0);
        assertNull(chats.findChatByRoomId("r1"));
        assertNull(stored("r1"));
        assertNull(StorageDatabase.getInstance().getLastMessage(chat.getId()));
    }

    /**
     * A 512-bit probable prime from a fixed seed, so every run sends the same p value; q is always
     * 2.
     */
    private static final String P = BigInteger.probablePrime(512, new Random(7)).toString(16);

    private static Packet secured(String cmd, String room, Object... kv) {
        Packet p = Peer.packet("secured:" + cmd, kv);
        p.getData().put("room_id", room);
        return p;
    }

    private void assertNothingMoreSent() throws Exception {
        assertNull(sent.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void securedExchangeAsInitiator() throws Exception {
        Chat chat = chats.getOrCreateChat(ann.getId(), true);
        Object[] register = next();
        assertEquals("register", ((Packet) register[0]).getCommandName());
        assertEquals("201", ((Packet) register[0]).getData().getString("recipient_id"));
        ((RequestCallback) register[1]).onResult(SendResult.OK, Peer.packet(null, "room_id", "s1"));
        // Passing true made getOrCreateChat send register for recipient 201, and answering that
        // callback with room_id s1 gave the chat its system id.
        assertEquals("s1", chat.getSystemId());

        // As initiator the client answers an update by first sending the type 1 step to 201 and
        // only then the reply, the order in which next reads them.
        Packet p = secured("update", "s1", "p", P, "q", "2", "members", Peer.list(ME, ANN));
        push(p);
        Packet step1 = (Packet) next()[0];
        assertEquals(1, (int) step1.getData().getInteger("type"));
        assertEquals("201", step1.getData().getString("recipient_id"));
        assertReplied(p, 0);

        // A step 1 sent to the initiator is only answered.
        p = secured("message", "s1", "sender_id", "201", "type", 1, "a", step1.getData().getString("a"));
        // The initiator's own value a comes back to it as a type 1 step; it is acknowledged and
        // sets no key.
        push(p);
        assertReplied(p, 0);
        assertFalse(chat.hasKey());

        // peer plays the other side: it stores the same p and q, derives its key from step1's a,
        // and its b and c go out in the type 2 step.
        Chat peer = CryptoTest.secured("s1");
        Crypto.storeParams(peer, P, "2");
        Crypto.deriveSessionKey(peer, step1.getData().getString("a"));
        p = secured("message", "s1", "sender_id", "201", "type", 2, "b", CryptoTest.publicKey(peer), "c", peer.getStringParam("test", ""));
        push(p);
        // On type 2 the initiator sends type 3 before replying; restoreSession then gives peer the
        // key both sides must share.
        assertEquals(3, (int) ((Packet) next()[0]).getData().getInteger("type"));
        assertReplied(p, 0);
        Crypto.restoreSession(peer);
        assertArrayEquals(peer.getPlainKey(), chat.getPlainKey());
        assertTrue(chat.isAvailable());

        // A new exchange for a chat that has its key is refused.
        p = secured("update", "s1", "p", P, "q", "2");
        // Error 2 and no further send: once the chat has a key, a new update does not restart the
        // exchange.
        push(p);
        assertReplied(p, 2);
        assertNothingMoreSent();
    }

    @Test
    public void securedExchangeAsResponder() throws Exception {
        // With no register of its own the client is the responder: it only replies, and it creates
        // an encrypted single chat with ann as counterpart and secured_initiator false.
        Packet p = secured("update", "s2", "p", P, "q", "2", "members", Peer.list(ME, ANN));
        push(p);
        assertReplied(p, 0);
        assertNothingMoreSent();
        Chat chat = chats.findChatByRoomId("s2");
        assertTrue(chat.isEncrypted() && chat.isSingle() && !chat.getBooleanParam("secured_initiator", true));
        assertSame(ann, chat.getSingleCounterpart());
        assertNotNull(stored("s2"));
        // stored reloaded the chats, so the chat is fetched again for the later checks.
        chat = chats.findChatByRoomId("s2");

        Chat peer = CryptoTest.secured("s2");
        // Here peer is the initiator, generating its own key pair from p and q.
        Crypto.generateParams(peer, P, "2");
        // From a sender the app does not know: only answered.
        p = secured("message", "s2", "sender_id", "999", "type", 1, "a", CryptoTest.publicKey(peer));
        // Sender 999 is no known contact, so the step is only acknowledged; had it caused a send,
        // next below would read that instead of type 2.
        push(p);
        assertReplied(p, 0);

        p = secured("message", "s2", "sender_id", "201", "type", 1, "a", CryptoTest.publicKey(peer));
        push(p);
        // The responder sends type 2 before its reply; verifyPeerKey checks b against c on peer's
        // side, and the chat stays unavailable until type 3.
        Packet step2 = (Packet) next()[0];
        assertEquals(2, (int) step2.getData().getInteger("type"));
        assertReplied(p, 0);
        assertTrue(Crypto.verifyPeerKey(peer, step2.getData().getString("b"), step2.getData().getString("c")));
        assertFalse(chat.isAvailable());

        // Type 3 completes the exchange: the chat's key equals peer's and the chat becomes
        // available.
        p = secured("message", "s2", "sender_id", "201", "type", 3);
        push(p);
        assertReplied(p, 0);
        assertArrayEquals(peer.getPlainKey(), chat.getPlainKey());
        assertTrue(chat.isAvailable());
    }
}
