/*
 * Shares text and an image into the app the way another app would and checks that they reach the
 * chosen chat. shareToBob checks that the share intent resolves to SendActivity, launches it,
 * waits for Bob in its list, taps him and returns the ChatActivity that SendActivity opens. Bob
 * first messages the app so exactly one chat exists, and both shares must land in that same chat.
 * Re-creating the screen that received the image must not send the image again.
 */
package kz.prirodor.messenger.jobs;

import static kz.prirodor.messenger.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.SendActivity;
import kz.prirodor.messenger.ui.view.ChatSendMessageBar;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: a share intent reaches SendActivity, which opens the chat picked from its list and hands it the content. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Shares into the app as another app would and picks Bob; returns the chat screen that opens. */
    private static ChatActivity shareToBob(Intent share) {
        // The first activity resolved for the intent is SendActivity, so the manifest accepts this
        // action and type.
        assertEquals(SendActivity.class.getName(), AppHost.app().getPackageManager()
                .queryIntentActivities(share, 0).get(0).activityInfo.name);
        // setClass keeps the action, type and extras while aiming the intent straight at
        // SendActivity.
        SendActivity send = AppHost.launch(SendActivity.class, share.setClass(AppHost.app(), SendActivity.class));
        assertTrue(waitFor(() -> AppHost.screenText(send).contains("Bob (77713000002)")));
        ((RecyclerView) send.findViewById(R.id.select_contact_list)).getChildAt(0).performClick();
        // Picking a contact finishes SendActivity; follow returns the chat screen it started.
        assertTrue(send.isFinishing());
        Activity top = AppHost.follow(send);
        assertTrue(waitFor(() -> AppHost.screenText(top).contains("Bob (77713000002)")));
        return (ChatActivity) top;
    }

    @Test
    public void sharedTextAndImageReachTheChosenChat() throws Exception {
        String me = AppHost.registerAndLogIn("77713000001", "Me");
        try (Peer bob = Peer.register(AppHost.server(), "77713000002", "pw", "Bob")) {
            AppHost.launch(SendActivity.class);
            // Bob's message creates the app's only chat, which the shares below must reuse.
            bob.request(Peer.packet("message:message", "id", "b1", "type", 1, "recipient_id", me, "body", "hi"));
            assertTrue(waitFor(() -> ChatManager.getInstance().getChats().size() == 1));
            Chat chat = ChatManager.getInstance().getChats().get(0);

            ChatActivity withText = shareToBob(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "shared words"));
            // Shared text is only placed in the send bar; the tap below sends it.
            assertEquals("shared words", ((ChatSendMessageBar) withText.findViewById(R.id.message_edit_bar)).getText());
            withText.findViewById(R.id.send_button).performClick();
            assertEquals("shared words", bob.awaitPush("message:message").getData().getString("body"));
            // The server received the text and the chat stored it as its last message.
            assertEquals("shared words", chat.getLastMessage().getBody());

            File picture = new File(AppHost.app().getCacheDir(), "shared.jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ChatActivity withImage = shareToBob(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
            // The shared image is sent without a tap, unlike the text.
            assertEquals(MessageType.IMAGE.getCode(), (int) bob.awaitPush("message:message").getData().getInteger("type"));
            assertEquals(MessageType.IMAGE, chat.getLastMessage().getType());

            // Turning the phone re-creates the screen with the same intent: the image is not sent again.
            ChatActivity turned = AppHost.recreate(withImage);
            ((ChatSendMessageBar) turned.findViewById(R.id.message_edit_bar)).setText("after turning");
            turned.findViewById(R.id.send_button).performClick();
            assertEquals("after turning", bob.awaitPush("message:message").getData().getString("body"));
            // A single image row after the text proves the re-created screen did not process the
            // shared image again.
            assertEquals(1, ChatTest.rows(turned).stream().filter(r -> r.getMessage().getType() == MessageType.IMAGE).count());
            // Both shares went to the existing chat; no new chat was created.
            assertEquals(1, ChatManager.getInstance().getChats().size());
        }
    }
}
