/*
 * Checks the StorageDatabase queries on chats and messages. setUp stores two contacts. chat builds
 * an in-memory chat and adds it to ChatManager's list, and insertChat stores it. message inserts a
 * text and then waits for the clock to move on, so rows inserted one after another get increasing
 * times. Results are read through column, which drains and closes each cursor.
 */
package kz.prirodor.messenger.cache;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ChatType;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;
import kz.prirodor.messenger.model.MessageType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5, 6 and 12 rules: the stored chats and messages each screen reads back. */
@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
    private StorageDatabase db;
    private Contact ann, bob;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        AppHost.logIn("77010000001", "pw", "100", "Me");
        db = StorageDatabase.getInstance();
        ann = contact("77011112233", "201");
        bob = contact("77024445566", "202");
        db.saveContacts();
    }

    private static Contact contact(String phone, String id) {
        Contact c = ContactsManager.getInstance().getOrCreateContact(phone);
        c.setSystemId(id);
        c.setStatus(1);
        return c;
    }

    private static Chat chat(ChatType type, Contact... members) {
        Chat c = new Chat();
        c.setType(type);
        for (Contact m : members) c.addParticipant(m);
        // The chat is only in memory until a test calls insertChat.
        ChatManager.getInstance().getChats().add(c);
        return c;
    }

    /** A stored text; from a sender it is unread, else it is ours with the given status. */
    private Message message(Chat chat, String systemId, Contact from, MessageStatus status, long timeSent) {
        Message m = chat.createMessage();
        m.setType(MessageType.TEXT);
        m.setSystemId(systemId);
        m.setTimeSent(timeSent);
        m.setStatus(status);
        // A sender makes it an incoming message marked unread; without one the read flag keeps its
        // default.
        if (from != null) {
            m.setSenderId(from.getSystemId());
            m.setRead(false);
        }
        db.insertMessage(m);
        tick();
        return m;
    }

    /** Waits for the clock to move on, so rows get distinct _created and _modified times. */
    private static void tick() {
        // Spins until the millisecond changes, so two rows inserted back to back never share a
        // time and any order by time is fixed.
        long t = System.currentTimeMillis();
        while (System.currentTimeMillis() == t) Thread.onSpinWait();
    }

    /** One column of each row, closing the cursor. */
    private static List<String> column(Cursor c, String name) {
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) l.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return l;
    }

    @Test
    public void messageQueries() {
        Chat one = chat(ChatType.TYPE_SINGLE, ann);
        Chat other = chat(ChatType.TYPE_SINGLE, bob);
        db.insertChat(one);
        db.insertChat(other);
        Message a = message(one, "s1", null, MessageStatus.SEND_PENDING, 300);
        message(one, "s2", ann, MessageStatus.RECEIVED, 100);
        Message c = message(one, "s3", null, MessageStatus.SENT, 200);
        Message d = message(other, "s4", null, MessageStatus.SEND_PENDING, 50);
        message(other, "s5", bob, MessageStatus.RECEIVED, 60);

        // Order is by insertion, newest first, not by timeSent: s3 was sent at 200 yet comes
        // before s1 at 300.
        assertEquals(Arrays.asList("s3", "s2", "s1"), column(db.getChatMessages(one), "_system_id"));
        // Only s2 came from a sender and is unread; our own messages never count.
        assertEquals(Arrays.asList("s2"), column(db.getUnreadMessages(one.getId()), "_system_id"));
        assertEquals(Arrays.asList("s5"), column(db.findMessageBySystemId("s5"), "_system_id"));
        List<String> pending = new ArrayList<>();
        for (Message m : (List<Message>) db.getPendingMessages()) pending.add(m.getSystemId());
        // Pending messages are read across both chats, giving s4 then s1.
        assertEquals(Arrays.asList("s4", "s1"), pending);

        // Marking s1 sent leaves s4 as the only pending message.
        db.updateMessageStatus(a.getId(), MessageStatus.SENT.getCode());
        assertEquals(String.valueOf(MessageStatus.SENT.getCode()), column(db.findMessageBySystemId("s1"), "status").get(0));
        assertEquals(1, db.getPendingMessages().size());

        // Only the listed messages of the named chat go.
        db.deleteMessages(one.getId(), Arrays.asList(a, c, d));
        assertEquals(Arrays.asList("s2"), column(db.getChatMessages(one), "_system_id"));
        // s4 is still there: listing it under one's id did not delete it.
        assertEquals(Arrays.asList("s5", "s4"), column(db.getChatMessages(other), "_system_id"));
    }

    @Test
    public void chatsLoadNewestFirstAndDeleteWithTheirMessages() {
        Chat single = chat(ChatType.TYPE_SINGLE, ann);
        db.insertChat(single);
        // The tick gives group a later creation time, which is why it loads first.
        tick();
        Chat group = chat(ChatType.TYPE_GROUP, ann, bob);
        group.setName("Team");
        db.insertChat(group);
        message(group, "g1", bob, MessageStatus.RECEIVED, 10);
        message(group, "g2", ann, MessageStatus.RECEIVED, 20);
        // Both incoming messages in the group count as unread.
        assertEquals(2, db.countUnread(group.getId()));

        List<Chat> loaded = db.loadChats();
        assertEquals(Arrays.asList(group.getId(), single.getId()), Arrays.asList(loaded.get(0).getId(), loaded.get(1).getId()));
        assertEquals("Team", loaded.get(0).getName());
        assertEquals(2, loaded.get(0).getParticipants().size());
        assertEquals(ann, loaded.get(1).getSingleCounterpart());

        db.deleteChat(group.getId());
        loaded = db.loadChats();
        assertEquals(1, loaded.size());
        assertEquals(single.getId(), loaded.get(0).getId());
        // Deleting the chat removed g1 from the messages as well.
        assertEquals(0, column(db.findMessageBySystemId("g1"), "_id").size());
    }
}
