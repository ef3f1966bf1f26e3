/*
 * Checks three parts of Chat: matchesQuery for the chat list search, compareTo for the list's
 * order, and the password that locks a secured chat's key. The lock test stores a chat, reloads it
 * through ChatManager and follows the key through locking, wrong and right passwords, lockChat and
 * removing the password.
 */
package kz.prirodor.messenger.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 11: the chat list's search and order, and a secured chat's password lock. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /**
     * A lastSent of 0 leaves the group without a last message, so its place in the order rests on
     * modifiedTime.
     */
    private static Chat group(String name, long lastSent) {
        Chat chat = new Chat();
        chat.setType(ChatType.TYPE_GROUP);
        chat.setName(name);
        if (lastSent > 0) {
            Message m = new Message();
            m.setTimeSent(lastSent);
            chat.setLastMessage(m);
        }
        return chat;
    }

    @Test
    public void searchMatchesEveryWordAndSkipsHiddenChats() {
        Chat chat = group("Ann Smith", 0);
        assertTrue(chat.matchesQuery("ann"));
        // Words match in any case and any order, and spaces around them are ignored.
        assertTrue(chat.matchesQuery("  SMITH ann "));
        // Every word must match; one that doesn't fails the whole query.
        assertFalse(chat.matchesQuery("ann bob"));
        assertFalse(group("", 0).matchesQuery("ann"));
        // An unnamed group is found by "noname" but not by other words.
        assertTrue(group("", 0).matchesQuery("noname"));
        chat.setStatus(ContactStatus.STATUS_DISABLED_HIDDEN);
        // A hidden chat matches no words, yet an empty or null query still lets it through.
        assertFalse(chat.matchesQuery("ann"));
        assertTrue(chat.matchesQuery(""));
        assertTrue(chat.matchesQuery(null));
    }

    @Test
    public void newestChatSortsFirst() {
        Chat old = group("old", 1000);
        Chat newer = group("newer", 2000);
        Chat empty = group("empty", 0);
        // Without a last message, modifiedTime decides; 1500 * 1000 must sort between sends at
        // 1000 and 2000, so it counts at a thousandth of its value.
        empty.modifiedTime = 1500 * 1000L;
        List<Chat> chats = new ArrayList<>(Arrays.asList(old, empty, newer));
        Collections.sort(chats);
        assertEquals(Arrays.asList(newer, empty, old), chats);
        // Chats last active at the same time are equal, either way round.
        assertEquals(0, group("twin", 1000).compareTo(old));
    }

    @Test
    public void passwordLockSurvivesReloadAndOnlyTheRightPasswordUnlocks() {
        byte[] key = new byte[48];
        Arrays.fill(key, (byte) 5);
        Chat plain = group("plain", 0);
        // A chat without encryption can be neither locked nor unlocked with a password.
        assertFalse(plain.lockWithPassword("secret"));
        assertFalse(plain.unlock("secret"));

        Chat chat = group("secured", 0);
        chat.setEncryption(DhKeySize.DH_2048);
        chat.setEncryptionKey(key);
        // Inserted first so the lock is stored and survives the reload below.
        StorageDatabase.getInstance().insertChat(chat);
        assertFalse(chat.isPasswordProtected());
        assertTrue(chat.lockWithPassword("secret"));
        assertTrue(chat.isPasswordProtected());
        // Locking keeps the key in memory until the chat is reloaded or lockChat runs.
        assertFalse(chat.isLockedWithoutKey());

        ChatManager.getInstance().reload();
        Chat loaded = ChatManager.getInstance().findChatById(chat.getId());
        // The reloaded chat has the password but no key, so it is unavailable and encrypts to an
        // empty string.
        assertTrue(loaded.isLockedWithoutKey());
        assertFalse(loaded.isAvailable());
        assertEquals("", loaded.encryptText("hello"));
        // A locked chat cannot take a new password, and a wrong one leaves it locked.
        assertFalse(loaded.lockWithPassword("other"));
        assertFalse(loaded.unlock("wrong"));
        assertTrue(loaded.isLockedWithoutKey());
        assertTrue(loaded.unlock("secret"));
        assertArrayEquals(key, loaded.getPlainKey());

        // lockChat drops the key of a password-protected chat; the password brings it back.
        loaded.lockChat();
        assertNull(loaded.getPlainKey());
        assertTrue(loaded.unlock("secret"));
        // An empty password removes the protection, after which lockChat keeps the key.
        assertTrue(loaded.lockWithPassword(""));
        assertFalse(loaded.isPasswordProtected());
        loaded.lockChat();
        assertArrayEquals(key, loaded.getPlainKey());
    }
}
