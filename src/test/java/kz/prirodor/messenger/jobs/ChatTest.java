/*
 * Drives a one-to-one chat end to end under Robolectric. setUp registers a peer account on the
 * test server and logs the app in as a second account. openChat then starts MainActivity, switches
 * to ChatActivity for that peer and waits until the connection is up and the contact has a server
 * id. The helpers rows, row, find and choose force a layout pass and search the view tree;
 * GroupTest reuses row. The single test runs in a fixed order: a blank send is ignored; a sent
 * message walks through its status icons as the peer answers; an incoming message and presence
 * changes show up; and a message from a third account appears on the main list.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.view.ChatMessageItem;
import kz.prirodor.messenger.ui.view.ChatSendMessageBar;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.salem.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: one-to-one chat in ChatActivity: send (not blank), receive, status icons, the peer's presence. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The second party of the chat. It is created in setUp and closed in tearDown, so every test
     * gets its own peer and connection.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        peer = prepare("77016000002", "77016000001", "Dana");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so the peer's connection never outlives its
        // test.
        peer.close();
    }

    /** Registers a peer and the app's account and logs the app in; returns the peer. */
    static Peer prepare(String phone, String peerPhone, String peerName) throws Exception {
        AppHost.setUp();
        // The peer is registered first, so its account exists on the server before the app logs
        // in.
        Peer peer = Peer.register(AppHost.server(), peerPhone, "pw", peerName);
        AppHost.registerAndLogIn(phone, "Me");
        return peer;
    }

    /**
     * Opens the chat with a phone-book contact for peerPhone from the main screen as
     * SelectContactActivity does, once connected and synced.
     */
    static ChatActivity openChat(String peerPhone) throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The contact starts with only a phone number. Its system id is filled in later by the
        // sync that the wait below checks for.
        Contact contact = ContactsManager.getInstance().getOrCreateContact(peerPhone);
        StorageDatabase.getInstance().saveContacts();
        Intent intent = new Intent(AppHost.app(), ChatActivity.class).putExtra("contact_id", contact.getId());
        ChatActivity chat = AppHost.switchTo(main, ChatActivity.class, intent);
        // Both halves must hold. A live connection alone is not enough, because the contact's
        // system id (the server account id) stays null until the phone number has been matched on
        // the server.
        BooleanSupplier synced = () -> ConnectionManager.getInstance().isConnected()
                && ContactsManager.getInstance().findById(contact.getId()).getSystemId() != null;
        // The message carries the connection state, so a timeout shows whether connecting or the
        // contact match failed.
        assertTrue("connected " + ConnectionManager.getInstance().isConnected(), AppHost.waitFor(synced));
        return chat;
    }

    /** The message rows, after a layout pass of the list. */
    static List<ChatMessageItem> rows(ChatActivity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messages_list);
        // Robolectric does not lay views out by itself, so the list is measured and laid out at a
        // fixed 480 by 800 pixels. Only rows that fit in that area become children and are
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<ChatMessageItem> rows = new ArrayList<>();
        // Children are the bound, visible rows in screen order. Each is cast to ChatMessageItem,
        // so any other row type throws ClassCastException.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((ChatMessageItem) list.getChildAt(i));
        }
        return rows;
    }

    /** The row showing text; null if none. */
    static View row(ChatActivity chat, String text) {
        // The text must match exactly, not as a prefix. If two rows hold the same text, the first
        // laid-out one is returned.
        for (ChatMessageItem row : rows(chat)) {
            if (((TextView) row.findViewById(R.id.message_text)).getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** Clicks the item of the popup menu shown last (PopupMenu's list). */
    static void choose(int itemId) {
        // The predicate accepts every ListView, so the first ListView in the popup's content view
        // is used.
        ListView list = find(shadowOf(AppHost.app()).getLatestPopupWindow().getContentView(), ListView.class, l -> true);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The click passes i as both position and id; no row view is needed.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The first view of type under v (v included) that passes test; null if none. */
    static <T extends View> T find(View v, Class<T> type, Predicate<T> test) {
        // The search is depth-first and pre-order: v itself is tested before its children, and
        // children are scanned in index order, so the first match in that order wins.
        if (type.isInstance(v) && test.test(type.cast(v))) {
            return type.cast(v);
        }
        // The instanceof check sits in the loop condition, so a plain View ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the drawable resource id the status icon was created from, read through
     * Robolectric's shadow. Icons are compared by resource, not by pixels.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.message_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sendReceiveStatusAndPresence() throws Exception {
        ChatActivity chat = openChat("77016000001");
        ChatSendMessageBar bar = (ChatSendMessageBar) chat.findViewById(R.id.message_edit_bar);

        // Text of only spaces: the send button must not add a message, so the adapter stays at
        // zero items.
        bar.setText("   ");
        chat.findViewById(R.id.send_button).performClick();
        AppHost.waitFor(() -> true);
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.messages_list)).getAdapter().getItemCount());

        // The latch blocks the send handler's thread, so the message stays unsent and its row
        // shows the clock icon. gate.countDown later releases it, and the row moves to the single
        // check.
        CountDownLatch gate = new CountDownLatch(1);
        UiHandler.sendHandler.post(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        bar.setText("Hello Dana");
        chat.findViewById(R.id.send_button).performClick();
        assertTrue(AppHost.waitFor(() -> row(chat, "Hello Dana") != null));
        assertEquals(R.drawable.ic_clock, icon(row(chat, "Hello Dana")));
        // The input is already cleared while sending is still blocked.
        assertEquals("", bar.getText());
        gate.countDown();
        assertTrue(AppHost.waitFor(() -> icon(row(chat, "Hello Dana")) == R.drawable.ic_check));
        // Waits for the packet the server pushes to the peer. Its sender_id is the app's own
        // account id, which is reused as recipient_id below.
        Packet got = peer.push("message:message");
        assertEquals("Hello Dana", got.getData().getString("body"));
        String appId = got.getData().getString("sender_id");

        // A delivered status turns the icon into the double check. The displayed status after it
        // is checked through a green MULTIPLY colour filter on the icon, not through its drawable.
        peer.request(Peer.packet("message:status", "recipient_id", appId, "status", "delivered",
                "messages", Peer.list(got.getData().getString("id"))));
        assertTrue(AppHost.waitFor(() -> icon(row(chat, "Hello Dana")) == R.drawable.ic_check_all));
        peer.request(Peer.packet("message:status", "recipient_id", appId, "status", "displayed",
                "messages", Peer.list(got.getData().getString("id"))));
        assertTrue(AppHost.waitFor(() -> new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY)
                .equals(((ImageView) row(chat, "Hello Dana").findViewById(R.id.message_status)).getColorFilter())));

        // An incoming message: type 1, an id chosen by the peer, and the app's account as
        // recipient.
        peer.request(Peer.packet("message:message", "id", "d1", "recipient_id", appId, "type", 1, "body", "Hi, me here"));
        assertTrue(AppHost.waitFor(() -> row(chat, "Hi, me here") != null));
        // Incoming rows have no status icon view at all, so findViewById returns null.
        assertNull(row(chat, "Hi, me here").findViewById(R.id.message_status));
        assertTrue(((ChatMessageItem) row(chat, "Hi, me here")).getMessage().isIncoming());
        assertFalse(((ChatMessageItem) row(chat, "Hello Dana")).getMessage().isIncoming());

        ImageView online = (ImageView) chat.findViewById(R.id.indicator_online_status);
        // Before any presence packet arrives, the peer is shown as offline.
        assertEquals(R.drawable.indicator_offline, shadowOf(online.getDrawable()).getCreatedFromResId());
        peer.request(Peer.packet("presence:online"));
        assertTrue(AppHost.waitFor(() -> shadowOf(online.getDrawable()).getCreatedFromResId() == R.drawable.indicator_online));
        peer.request(Peer.packet("presence:offline"));
        assertTrue(AppHost.waitFor(() -> shadowOf(online.getDrawable()).getCreatedFromResId() == R.drawable.indicator_offline));

        // Back on the main screen, a chat from someone new shows up in the list.
        MainActivity main = (MainActivity) AppHost.back(chat);
        // A third account the app has no contact for. try-with-resources closes it when the check
        // ends.
        try (Peer other = Peer.register(AppHost.server(), "77016000003", "pw", "Erlan")) {
            other.request(Peer.packet("message:message", "id", "e1", "recipient_id", appId, "type", 1, "body", "Hello"));
            RecyclerView list = (RecyclerView) main.findViewById(R.id.items_list);
            // The screen is laid out on every poll, because the list's children change only after
            // a layout. Two rows means the earlier chat plus the new one.
            assertTrue(AppHost.waitFor(() -> {
                AppHost.layOut(main);
                return list.getChildCount() == 2;
            }));
        }
    }
}
