/*
 * Exercises the key agreement that Crypto runs on a pair of Chat objects, and the text encryption
 * that follows it. The initiator's chat gets its key pair from generateParams. The responder's
 * chat stores the same modulus and generator, then deriveSessionKey takes the initiator's public
 * value and leaves a test token for verifyPeerKey on the other side. Both chats hold a key only
 * after that check passes and the responder has run restoreSession.
 */
package kz.prirodor.messenger.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.math.BigInteger;
import java.util.Arrays;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.DhKeySize;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the secured chat's key exchange and its encrypted text. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    /**
     * A new 512-bit probable prime each time the class loads, written in hex as the exchange calls
     * take it; every test pairs it with generator "2".
     */
    private static final String P = BigInteger.probablePrime(512, Crypto.getRandom()).toString(16);

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** A secured chat outside the app's lists: one device's half of the key exchange. */
    public static Chat secured(String roomId) {
        Chat chat = new Chat();
        chat.setSystemId(roomId);
        chat.setEncryption(DhKeySize.DH_2048);
        return chat;
    }

    /**
     * The chat keeps its public value as Base64 under param "A"; this gives the hex form the
     * exchange calls take, so one side's value can be handed to the other.
     */
    public static String publicKey(Chat chat) {
        return Crypto.toHex(Base64.decode(chat.getStringParam("A", ""), Base64.NO_WRAP));
    }

    @Test
    public void bothSidesOfTheHandshakeReachTheSameKey() {
        Chat initiator = secured("room-1");
        Chat responder = secured("room-1");
        Chat stranger = secured("room-9");
        Crypto.generateParams(initiator, P, "2");
        Crypto.generateParams(stranger, P, "2");
        // The responder only stores the modulus and generator here; its own public value and the
        // "test" token appear once deriveSessionKey has the initiator's value.
        Crypto.storeParams(responder, P, "2");
        Crypto.deriveSessionKey(responder, publicKey(initiator));
        String test = responder.getStringParam("test", "");

        // A value from another exchange gives a different shared secret, so the token fails to
        // check and the initiator is left with no key.
        assertFalse(Crypto.verifyPeerKey(initiator, publicKey(stranger), test));
        assertFalse(initiator.hasKey());
        assertTrue(Crypto.verifyPeerKey(initiator, publicKey(responder), test));
        // Even after the initiator accepts, the responder has no key until restoreSession runs.
        assertFalse(responder.hasKey());
        Crypto.restoreSession(responder);
        assertNotNull(initiator.getPlainKey());
        assertArrayEquals(initiator.getPlainKey(), responder.getPlainKey());
        // Neither the initiator's private "a" nor the responder's "tempKey" outlives the finished
        // exchange.
        assertFalse(initiator.hasParam("a") || responder.hasParam("tempKey"));
        // Cyrillic text encrypted with one side's key and read with the other's shows that the
        // keys work alike and that non-ASCII text survives.
        assertEquals("привет", Crypto.decryptString(responder, Crypto.encryptString(initiator, "привет")));
    }

    @Test
    public void aDegeneratePeerKeyIsRefusedAndOddHexDigitsReadAsTheKey() {
        Chat initiator = secured("room-1");
        Chat responder = secured("room-1");
        Crypto.generateParams(initiator, P, "2");
        Crypto.storeParams(responder, P, "2");
        // A peer's value of 1 gives the shared key 1 whatever the private key.
        Crypto.deriveSessionKey(responder, "1");
        // A refused peer value leaves no "test" token.
        assertFalse(responder.hasParam("test"));
        // A 48-byte key with zeros in its first 16 bytes and the SHA-256 of the single byte 1 in
        // its last 32 builds a token that a shared secret of 1 could give; with peer value "01" it
        // must still be refused.
        byte[] knownKey = new byte[48];
        System.arraycopy(Crypto.sha256Bytes(new byte[] {1}), 0, knownKey, 16, 32);
        assertFalse(Crypto.verifyPeerKey(initiator, "01", Base64.encodeToString(Crypto.encryptAes(knownKey, "room-1".getBytes()), Base64.NO_WRAP)));

        Crypto.deriveSessionKey(responder, publicKey(initiator));
        // Prefixing "0" gives an odd count of hex digits for the same number, which must still
        // verify.
        assertTrue(Crypto.verifyPeerKey(initiator, "0" + publicKey(responder), responder.getStringParam("test", "")));
    }

    @Test
    public void encryptedTextReadsBackAsTyped() {
        byte[] key = new byte[48];
        Arrays.fill(key, (byte) 9);
        Chat chat = secured("room-2");
        chat.setEncryptionKey(key);
        // The chat is stored and reloaded through ChatManager, so the message comes from the chat
        // as the app loads it.
        StorageDatabase.getInstance().insertChat(chat);
        ChatManager.getInstance().reload();
        chat = ChatManager.getInstance().findChatById(chat.getId());

        Message message = chat.createMessage();
        message.setType(MessageType.TEXT);
        message.setBody("Hello, \"мир\" {}");
        // The stored body is ciphertext, not the typed text.
        assertFalse(message.getBody().contains("Hello"));
        assertEquals("Hello, \"мир\" {}", message.getPreviewText());
        assertTrue(chat.lockWithPassword("pw"));
        // Once the chat is locked its key is gone, so the preview comes back empty.
        chat.lockChat();
        assertEquals("", message.getPreviewText());
    }
}
