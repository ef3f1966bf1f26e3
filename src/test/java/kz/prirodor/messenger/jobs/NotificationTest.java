/*
 * Exercises new-message notifications end to end against the test server. Each test registers two
 * peers and a logged-in app account, opens the main screen and waits for the connection before any
 * peer writes. send() routes a peer's message through the server and blocks until ChatManager has
 * stored it, so every check sees the notification after the app has handled that message. title()
 * reads the single notification posted under the id R.string.title_salem; that one slot shows
 * either one sender or a count of unread chats. The tests cover the summary, silence for the open
 * chat, dismissal, a removed chat, the on/off preference and quiet time.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.util.Calendar;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.salem.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 7: new-message notifications: one chat or a summary, none for the open chat, cleared, off, quiet time. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Incremented in every setUp so each test builds its own phone numbers: with run = 1 Ann is
     * 77017010001, with run = 2 she is 77017020001.
     */
    private static int run;
    /**
     * Shadow of the system NotificationManager, which keeps posted notifications so the tests can
     * read them back by id.
     */
    private ShadowNotificationManager notifications;
    private Peer ann;
    private Peer bob;
    private String appId;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        run++;
        ann = Peer.register(AppHost.server(), "770170" + run + "0001", "pw", "Ann");
        bob = Peer.register(AppHost.server(), "770170" + run + "0002", "pw", "Bob");
        appId = AppHost.registerAndLogIn("770170" + run + "0003", "Me");
        // Taken after AppHost.setUp so it wraps the manager of the application that setUp
        // prepared.
        notifications = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
        main = AppHost.launch(MainActivity.class);
        // Peers' messages reach the app only over a live connection, so every test starts
        // connected.
        assertTrue(AppHost.waitFor(() -> ConnectionManager.getInstance().isConnected()));
    }

    @After
    public void tearDown() throws Exception {
        // Both peers hold their own server connections, which are closed after every test.
        ann.close();
        bob.close();
    }

    /** The peer sends text; returns the app's chat once the app has stored the message. */
    private Chat send(Peer peer, String text) throws Exception {
        // The text also serves as the message id in the request; the id the server answers with is
        // the one waited for below.
        String id = peer.request(Peer.packet("message:message", "id", text, "recipient_id", appId, "type", 1, "body", text))
                .getData().getString("id");
        // Blocks until the app has stored the message, so notification state is read only after
        // the app processed it.
        assertTrue(AppHost.waitFor(() -> ChatManager.getInstance().loadMessage(id) != null));
        // Maps the peer's server account to the local contact and then to that contact's
        // one-to-one chat.
        return ChatManager.getInstance().findSingleChat(ContactsManager.getInstance().findBySystemId(peer.accountId).getId());
    }

    private CharSequence title() {
        Notification n = notifications.getNotification(R.string.title_salem);
        // Null means nothing is posted under the id, which the tests read as cleared or silenced.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void oneChatSummaryOpenChatAndDismiss() throws Exception {
        Chat annChat = send(ann, "hello from Ann");
        // With one unread chat the title is the sender's name and number, for example "Ann
        // (77017010001)" when run is 1.
        assertEquals("Ann (770170" + run + "0001)", title());
        send(bob, "hello from Bob");
        // A second chat turns the same notification into a summary built from the unread_chats
        // string with the count 2.
        assertEquals(AppHost.app().getString(R.string.unread_chats, 2), title());

        // Opening Ann's chat takes her out of the notification, leaving only Bob's chat in it.
        AppHost.launch(ChatActivity.class, new Intent(AppHost.app(), ChatActivity.class).putExtra("chat_id", annChat.getId()));
        // A condition that is already true only gives the new screen's queued work a turn.
        AppHost.waitFor(() -> true);
        assertEquals("Bob (770170" + run + "0002)", title());
        Notification shown = notifications.getNotification(R.string.title_salem);
        send(ann, "Ann again");
        // A message into the open chat must not repost the notification, so the very same
        // Notification object stays in place.
        assertSame(shown, notifications.getNotification(R.string.title_salem));

        // Firing the delete intent plays the user swiping the notification away; the app then
        // cancels it.
        shown.deleteIntent.send();
        assertTrue(AppHost.waitFor(() -> title() == null));
    }

    @Test
    public void removedChatLeavesTheNotification() throws Exception {
        send(ann, "before removal");
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.items_list);
        assertTrue(AppHost.waitFor(() -> AppHost.layOut(main) != null && rows.getChildCount() == 1));
        // Long-pressing the only chat row opens its popup menu; its first item removes the chat,
        // and MainScreenTest.confirm answers the dialog that follows.
        rows.getChildAt(0).performLongClick();
        ((ListView) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        MainScreenTest.confirm();
        // Removing the chat also clears its notification.
        assertTrue(AppHost.waitFor(() -> title() == null));

        send(ann, "after removal");
        // A message after removal posts a fresh single-chat notification, so the removal left no
        // stale state behind.
        assertEquals("Ann (770170" + run + "0001)", title());
        notifications.getNotification(R.string.title_salem).deleteIntent.send();
        assertTrue(AppHost.waitFor(() -> title() == null));
    }

    @Test
    public void offAndQuietTime() throws Exception {
        // commit() writes synchronously, so the app reads the new value before the next message
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("notifications_new_message", false).commit();
        send(ann, "silenced");
        assertNull(title());

        Calendar c = Calendar.getInstance();
        // Milliseconds since local midnight; at 14:30:05 this is ((14 * 60 + 30) * 60 + 5) * 1000
        // = 52205000, and the window set next runs from an hour before that to an hour after.
        long now = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000L;
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("notifications_new_message", true)
                .putBoolean("enable_quiet_time", true).putLong("quiet_time_start", now - 3600000)
                .putLong("quiet_time_end", now + 3600000).commit();
        send(ann, "at night");
        // Inside quiet time the notification is still posted, but without sound or vibration.
        assertNull(notifications.getNotification(R.string.title_salem).sound);
        assertNull(notifications.getNotification(R.string.title_salem).vibrate);

        // Moving the end to half an hour before now puts the current moment outside the window, so
        // the next notification has a sound again.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putLong("quiet_time_end", now - 1800000).commit();
        send(ann, "by day");
        assertNotNull(notifications.getNotification(R.string.title_salem).sound);
    }
}
