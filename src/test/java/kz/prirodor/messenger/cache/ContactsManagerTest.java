/*
 * Checks how ContactsManager turns phone-book rows into the add and remove lists of contacts:sync,
 * and how the replies to contacts:sync and contacts:get change the stored contacts. A test-only
 * ContentProvider serves the static phoneBook rows. scanPhoneBook fills those rows and waits for
 * syncPhoneContacts to finish. A fake XmppConnection records each packet with its callback. A test
 * then calls syncServerContacts, reads the sent packets with next and answers them through answer,
 * so every server reply is played by hand and in order.
 */
package kz.prirodor.messenger.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.XmppConnection;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4 rules: which phone-book numbers contacts:sync adds and removes, and what its replies change. */
@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {
    /**
     * Static because Robolectric creates the PhoneBook provider itself and the provider reads its
     * rows from here; setUp clears them before each test.
     */
    public static final List<String[]> phoneBook = new ArrayList<>();
    private final BlockingQueue<Object[]> sent = new LinkedBlockingQueue<>();
    private ContactsManager manager;

    /** The phone book: rows of _id, display_name, data1 (the number), lookup. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Each test row of four strings fills five columns, with photo_uri always null.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1", "photo_uri", "lookup"});
            for (String[] r : phoneBook) c.addRow(new Object[]{r[0], r[1], r[2], null, r[3]});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        AppHost.logIn("77010000001", "pw", "1", "Me");
        phoneBook.clear();
        // Registered under the contacts authority so the phone-book queries of ContactsManager
        // reach PhoneBook, and READ_CONTACTS is granted so the scan may read it.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        manager = ContactsManager.getInstance();
        ConnectionManager.getInstance().connection = new XmppConnection() {
            @Override public boolean isConnected() { return true; }
            @Override public void sendStanza(Packet p, RequestCallback cb) { sent.add(new Object[]{p, cb}); }
        };
    }

    /** Scans the phone book as a change notice does, and waits for the scan to end. */
    private void scanPhoneBook(String[]... rows) throws Exception {
        phoneBook.clear();
        for (String[] r : rows) phoneBook.add(r);
        manager.syncPhoneContacts();
        CountDownLatch done = new CountDownLatch(1);
        // The marker runs only after the work queued earlier on contactsHandler, so once the latch
        // opens the scan has finished; ten seconds is the limit.
        UiHandler.contactsHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private Object[] next(String cmd) throws Exception {
        Object[] s = sent.poll(10, TimeUnit.SECONDS);
        // Command names come without the contacts: prefix, so the prefix is added before
        // comparing; a timed-out poll gives null and fails the test with an exception.
        assertEquals(cmd, "contacts:" + ((Packet) s[0]).getCommandName());
        return s;
    }

    /** The list under key as "a,b": strings as they are, maps by their hash. */
    private static String list(Object[] s, String key) {
        // A string entry is used as it is, otherwise the hash field of its map is used; a missing
        // list gives an empty string.
        PacketList l = ((Packet) s[0]).getData().getList(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; l != null && i < l.size(); i++)
            sb.append(i > 0 ? "," : "").append(l.getString(i) != null ? l.getString(i) : l.getMap(i).getString("hash"));
        return sb.toString();
    }

    private static void answer(Object[] s, Packet reply) {
        ((RequestCallback) s[1]).onResult(SendResult.OK, reply);
    }

    private static final String[] ANN = {"1", "Ann", "+7 701 111 2233", "k1"};
    private static final String[] BOB = {"2", "Bob", "8 (702) 444-55-66", "k2"};

    @Test
    public void newNumbersAreAddedOnceAndSettledByTheReplies() throws Exception {
        // The own number and the three-digit number are left out of addlist, and the number
        // written with a leading 8 and brackets is sent in the same +7 form as the other.
        scanPhoneBook(ANN, BOB, new String[]{"3", "Me", "+7 701 000 0001", "k3"}, new String[]{"4", "Short", "123", "k4"});
        manager.syncServerContacts();
        Object[] sync = next("contacts:sync");
        assertEquals("+7 701 111 2233,+7 702 444 5566", list(sync, "addlist"));
        assertFalse(((Packet) sync[0]).getData().containsKey("remlist"));

        // Only an accepted sync leads to contacts:get, and the first get carries no last because
        // no point is stored yet.
        answer(sync, ((Packet) sync[0]).createReply());
        Object[] get = next("contacts:get");
        assertFalse(((Packet) get[0]).getData().containsKey("last"));
        answer(get, Peer.packet(null, "contacts", Peer.list(Peer.map("username", "77011112233",
                "displayname", "Ann S", "id", "501", "status", "online")), "last", 7));
        // The registered number the server listed gets status 1 and id 501; the synced number it
        // did not list gets status 2.
        Contact ann = manager.getOrCreateContact("77011112233");
        assertEquals(1, ann.getStatus());
        assertEquals(ann, manager.findBySystemId("501"));
        assertEquals(2, manager.getOrCreateContact("77024445566").getStatus());

        // Nothing new: no contacts:sync, only a contacts:get from the stored point, and the
        // statuses survive a reload from the database.
        manager.syncServerContacts();
        // The last value 7 from the previous reply was stored and is sent back as the starting
        // point.
        assertEquals(7, (int) ((Packet) next("contacts:get")[0]).getData().getInteger("last"));
        StorageDatabase.getInstance().loadContacts();
        assertEquals(1, manager.getOrCreateContact("77011112233").getStatus());
        // Two stored contacts: the own number and the short number never became contacts.
        assertEquals(2, manager.getContacts().size());

        // A server entry without a username leaves a contact with no name; lookups still work.
        manager.syncServerContacts();
        answer(next("contacts:get"), Peer.packet(null, "contacts", Peer.list(Peer.map("displayname", "Nameless", "id", "502")), "last", 8));
        assertEquals(0, manager.getOrCreateContact("77053334455").getStatus());
    }

    @Test
    public void goneNumbersAreRemovedAndAFailedSyncIsSentAgain() throws Exception {
        scanPhoneBook(ANN, BOB);
        // A contact made outside the phone book, as for a group member, given status 1.
        Contact member = manager.getOrCreateContact("77025556677");
        member.setStatus(1);
        manager.syncServerContacts();
        Object[] sync = next("contacts:sync");
        answer(sync, ((Packet) sync[0]).createReply());
        answer(next("contacts:get"), Peer.packet(null, "contacts", Peer.list(Peer.map("username", "77011112233",
                "displayname", "Ann", "id", "501", "status", "online")), "last", 7));

        // An empty phone-book answer marks nothing for removal.
        scanPhoneBook();
        // Only a contacts:get goes out, and it is left unanswered.
        manager.syncServerContacts();
        next("contacts:get");

        // Bob (synced, unregistered) left the phone book, Cid came in; Ann (registered) and the
        // group member that was never in the phone book are not removed.
        scanPhoneBook(ANN, new String[]{"5", "Cid", "87053334455", "k5"});
        // Both rounds must send the same lists: round 0 is refused, so the change stays pending
        // and goes out again in round 1.
        for (int round = 0; round < 2; round++) {
            manager.syncServerContacts();
            sync = next("contacts:sync");
            assertEquals("+7 705 333 4455", list(sync, "addlist"));
            assertEquals("+7 702 444 5566", list(sync, "remlist"));
            if (round == 0) {
                // A refused sync changes nothing and asks for no contacts:get.
                answer(sync, ((Packet) sync[0]).withError(1));
                assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
            }
        }
        answer(sync, ((Packet) sync[0]).createReply());
        // This reply is empty and carries no last, so the get at the end is sent without one.
        answer(next("contacts:get"), Peer.packet(null));
        StorageDatabase.getInstance().loadContacts();
        // Three contacts remain: ann, the group member and the new fifth row; the removed number
        // is gone from the database.
        assertEquals(3, manager.getContacts().size());
        for (Contact c : (List<Contact>) manager.getContacts())
            assertFalse(c.getSystemName().equals("77024445566"));
        manager.syncServerContacts();
        assertFalse(((Packet) next("contacts:get")[0]).getData().containsKey("last"));
    }
}
