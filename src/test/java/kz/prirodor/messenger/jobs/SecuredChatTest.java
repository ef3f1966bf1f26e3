/*
 * Runs a full secured chat in which the peer's side of the protocol is computed by the app's own
 * Crypto on a second Chat object, so both ends must arrive at the same key. Picking Bob opens a
 * chat, and the app pushes secured:update with the room and parameters, then step 1 with its value
 * "a". Bob derives his key, answers with step 2 carrying "b" and the check value "c", and the app
 * confirms with step 3. Encrypted text then goes both ways, an image is uploaded encrypted with
 * the session key, and a chat password is set and later needed to unlock the chat after a reload.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.DhKeySize;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.SecuredSetlockActivity;
import kz.prirodor.messenger.ui.activities.SecuredUnlockActivity;
import kz.prirodor.messenger.ui.activities.SelectContactActivity;
import kz.prirodor.messenger.ui.view.ChatSendMessageBar;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.salem.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11: the secured:register/update/message key exchange, run on the peer's side by the app's own
 * Crypto on a second Chat; encrypted text both ways and an encrypted image; password set and unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class SecuredChatTest {
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // The image attachment reads a picked file and writes media files, so storage permissions
        // are granted before the flow starts.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void keyExchangeEncryptedMessagesAndPasswordLock() throws Exception {
        bob = Peer.register(AppHost.server(), "77711000002", "pw", "Bob");
        String myId = AppHost.logInWithContacts("77711000001", bob);
        SelectContactActivity select = AppHost.launch(SelectContactActivity.class, new Intent(AppHost.app(), SelectContactActivity.class).putExtra("statusBadge", true));
        AppHost.layOut(select);
        ((RecyclerView) select.findViewById(R.id.select_contact_list)).getChildAt(0).performClick();
        // follow returns the ChatActivity started by the tap on Bob's row.
        ChatActivity screen = (ChatActivity) AppHost.follow(select);

        // Bob's side of the handshake: the prime and generator, the app's "a", then his "b" and check value "c".
        Packet update = bob.awaitPush("secured:update");
        // The room id from secured:update names the secured chat on both sides for the rest of the
        // exchange.
        String roomId = update.getData().getString("room_id");
        Packet step1 = bob.awaitPush("secured:message");
        // Type 1 marks the app's opening step, which carries its public value "a".
        assertEquals(1, (int) step1.getData().getInteger("type"));
        Chat other = new Chat();
        other.setSystemId(roomId);
        other.setEncryption(DhKeySize.DH_2048);
        // Bob's Chat is given the same key size and the parameters "p" and "q" from
        // secured:update, so his derivation from the app's "a" matches the app's own.
        Crypto.storeParams(other, update.getData().getString("p"), update.getData().getString("q"));
        Crypto.deriveSessionKey(other, step1.getData().getString("a"));
        // Bob's public value is stored Base64-encoded under "A" but sent as hex in "b"; "c" is the
        // "test" value the app checks against its own derivation.
        bob.request(Peer.packet("secured:message", "room_id", roomId, "recipient_id", myId, "type", 2,
                "b", Crypto.toHex(Base64.decode(other.getStringParam("A", ""), Base64.NO_WRAP)), "c", other.getStringParam("test", "")));
        // Type 3 is the app's confirmation that the check passed.
        assertEquals(3, (int) bob.awaitPush("secured:message").getData().getInteger("type"));
        Crypto.restoreSession(other);
        Chat chat = ChatManager.getInstance().findChatByRoomId(roomId);
        assertTrue(chat.isAvailable());
        // Equal plain keys on both sides show that the exchange produced one shared key.
        assertArrayEquals(chat.getPlainKey(), other.getPlainKey());

        ChatSendMessageBar bar = (ChatSendMessageBar) screen.findViewById(R.id.message_edit_bar);
        // The send bar becomes visible only after the chat is available.
        assertTrue(AppHost.waitFor(() -> bar.getVisibility() == View.VISIBLE));
        bar.setText("secret plan");
        bar.findViewById(R.id.send_button).performClick();
        Packet text = bob.awaitPush("message:message");
        assertEquals(0, (int) text.getData().getInteger("type"));
        // On the wire the message has type 0 and no body; the real type and body travel inside the
        // encrypted JSON.
        assertFalse(text.getData().containsKey("body"));
        assertEquals("secret plan", new JSONObject(Crypto.decryptString(other, text.getData().getString("encrypted"))).getString("body"));
        // Bob's reply is built the same way: an inner JSON of type 1 with the body, encrypted with
        // his key.
        bob.request(Peer.packet("message:message", "id", "b1", "room_id", roomId, "type", 0,
                "encrypted", Crypto.encryptString(other, new JSONObject().put("type", 1).put("body", "hello back").toString())));
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(screen).contains("hello back")));

        File picked = new File(AppHost.app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 320x240 JPEG in the cache directory stands in for the picture the user picks.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        bar.onMenuItemClick(new RoboMenuItem(R.id.mi_attach_image));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The attach item starts an activity for result; feeding back the file's Uri completes the
        // pick.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The encrypted JSON of the image message carries type IMAGE and the server's
        // media_file_id.
        JSONObject media = new JSONObject(Crypto.decryptString(other, bob.awaitPush("message:message").getData().getString("encrypted")));
        assertEquals(MessageType.IMAGE.getCode(), media.getInt("type"));
        byte[] stored;
        try (InputStream in = new URL(Preferences.fromFileId(media.getString("media_file_id")).toString()).openStream()) {
            stored = in.readAllBytes();
        }
        Message sent = chat.getLastMessage();
        // The bytes stored on the server equal the app's local media file for the message.
        assertArrayEquals(Files.readAllBytes(MediaFiles.getMediaFile(sent).toPath()), stored);
        byte[] plain = Files.readAllBytes(new File(MediaFiles.getFileUri(sent, true).getPath()).toPath());
        assertFalse(Arrays.equals(plain, stored));
        // The plain image differs from the uploaded bytes, and Bob's key decrypts the upload back
        // to it, so the upload is encrypted with the session key.
        assertArrayEquals(plain, Crypto.decryptAes(other.getPlainKey(), stored));

        // Password: a mismatch is refused, a match locks; after a restart the chat asks for it.
        screen.onMenuItemClick(new RoboMenuItem(R.id.mi_chat_setlock));
        SecuredSetlockActivity setlock = (SecuredSetlockActivity) AppHost.follow(screen);
        ((TextView) setlock.findViewById(R.id.secured_setlock_password)).setText("1234");
        ((TextView) setlock.findViewById(R.id.secured_setlock_password_confirm)).setText("1243");
        setlock.findViewById(R.id.button_next).performClick();
        // A confirmation that differs from the password shows the error toast and leaves the chat
        // unprotected.
        assertEquals(setlock.getString(R.string.secured_password_confirm_error), ShadowToast.getTextOfLatestToast());
        assertFalse(chat.isPasswordProtected());
        ((TextView) setlock.findViewById(R.id.secured_setlock_password_confirm)).setText("1234");
        setlock.findViewById(R.id.button_next).performClick();
        assertTrue(setlock.isFinishing() && chat.isPasswordProtected());

        // Reloading the chat manager makes the chat come back locked without its key, as after a
        // restart.
        ChatManager.getInstance().reload();
        // Opening a password-protected chat leads to the unlock screen first; follow returns that
        // screen.
        SecuredUnlockActivity unlock = (SecuredUnlockActivity) AppHost.follow(
                AppHost.launch(ChatActivity.class, new Intent(AppHost.app(), ChatActivity.class).putExtra("chat_id", chat.getId())));
        ((TextView) unlock.findViewById(R.id.secured_unlock_password)).setText("4321");
        unlock.findViewById(R.id.button_next).performClick();
        assertEquals(unlock.getString(R.string.secured_unlock_error), ShadowToast.getTextOfLatestToast());
        // A wrong password shows the error toast and the chat stays locked without its key.
        assertTrue(ChatManager.getInstance().findChatById(chat.getId()).isLockedWithoutKey());
        ((TextView) unlock.findViewById(R.id.secured_unlock_password)).setText("1234");
        unlock.findViewById(R.id.button_next).performClick();
        ChatActivity reopened = (ChatActivity) AppHost.follow(unlock);
        assertFalse(ChatManager.getInstance().findChatById(chat.getId()).isLockedWithoutKey());
        // With the right password the chat opens and the earlier decrypted reply shows again.
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(reopened).contains("hello back")));
    }
}
