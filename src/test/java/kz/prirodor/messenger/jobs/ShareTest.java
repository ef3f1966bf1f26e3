package kz.prirodor.messenger.jobs;

import static kz.prirodor.messenger.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.SendActivity;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: a share intent reaches SendActivity, which opens the chat picked from its list. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void sharedTextAndImageOpenTheChosenChat() throws Exception {
        Peer me = Peer.register(AppHost.server(), "77713000001", "pw", "Me");
        me.close();
        AppHost.logIn("77713000001", "pw", me.accountId, "Me");
        try (Peer bob = Peer.register(AppHost.server(), "77713000002", "pw", "Bob")) {
            AppHost.launch(SendActivity.class);
            bob.request(Peer.packet("message:message", "id", "b1", "type", 1, "recipient_id", me.accountId, "body", "hi"));
            assertTrue(waitFor(() -> ChatManager.getInstance().getChats().size() == 1));
        }

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look");
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
        for (Intent share : new Intent[]{text, image}) {
            assertEquals(SendActivity.class.getName(), AppHost.app().getPackageManager()
                    .queryIntentActivities(share, 0).get(0).activityInfo.name);
            SendActivity send = AppHost.launch(SendActivity.class, share.setClass(AppHost.app(), SendActivity.class));
            assertTrue(waitFor(() -> AppHost.screenText(send).contains("Bob (77713000002)")));
            ((RecyclerView) send.findViewById(R.id.select_contact_list)).getChildAt(0).performClick();
            assertTrue(send.isFinishing());
            Activity top = AppHost.follow(send);
            assertTrue(top instanceof ChatActivity);
            assertTrue(waitFor(() -> AppHost.screenText(top).contains("Bob (77713000002)")));
            assertEquals(1, ChatManager.getInstance().getChats().size());
        }
    }
}
