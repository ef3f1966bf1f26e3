/*
 * Runs a group chat's life cycle from the app's side, with two peers on the test server as its
 * other members. The app picks one contact, names the group and lands in its ChatActivity. A
 * peer's room:update push gives the room id, which the test uses to find the chat, add the second
 * peer, receive a group message, list the members and leave. row finds list rows by name prefix
 * after a layout pass, and ChatTest.row finds message rows.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.GroupSummaryActivity;
import kz.prirodor.messenger.ui.activities.NewGroupActivity;
import kz.prirodor.messenger.ui.activities.SelectContactActivity;
import kz.prirodor.messenger.ui.view.ListItemView;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: a group made from picked contacts and named, updated by room:update, grown, listed and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** The list row showing name, once the screen is laid out. */
    private static View row(Activity screen, int listId, String name) {
        // The screen is laid out first, because a RecyclerView has no children until then.
        // Matching is by prefix because names are shown followed by the phone number in
        // parentheses.
        AppHost.layOut(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ListItemView) list.getChildAt(i)).getListItem().getDisplayName().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        // Throws instead of returning null, so a click on a missing row fails with the name.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void createUpdateIncludeListAndLeave() throws Exception {
        Peer bob = Peer.register(AppHost.server(), "77710000002", "pw", "Bob");
        Peer carol = Peer.register(AppHost.server(), "77710000003", "pw", "Carol");
        // The app logs in with both peers already in its contacts. myId is its own account id.
        String myId = AppHost.logInWithContacts("77710000001", bob, carol);

        // The group extra opens the picker for building a group, so the select button then leads
        // to NewGroupActivity.
        SelectContactActivity select = AppHost.launch(SelectContactActivity.class, new Intent(AppHost.app(), SelectContactActivity.class).putExtra("group", 1));
        row(select, R.id.select_contact_list, "Bob").performClick();
        select.findViewById(R.id.button_select).performClick();
        NewGroupActivity naming = (NewGroupActivity) AppHost.follow(select);
        ((EditText) naming.findViewById(R.id.group_name_field)).setText("Team");
        ((EditText) naming.findViewById(R.id.group_name_field)).onEditorAction(EditorInfo.IME_ACTION_NEXT); // comes without a key event
        naming.findViewById(R.id.button_select).performClick();
        ChatActivity screen = (ChatActivity) AppHost.follow(naming);
        assertTrue(AppHost.screenText(screen).contains("Team"));
        // Two members: the app and the one picked contact.
        Packet update = bob.awaitPush("room:update");
        assertEquals("Team", update.getData().getString("name"));
        assertEquals(2, update.getData().getList("members").size());
        String roomId = update.getData().getString("room_id");
        // The local chat appears asynchronously, so it is looked up only after the wait.
        assertTrue(AppHost.waitFor(() -> ChatManager.getInstance().findChatByRoomId(roomId) != null));
        Chat chat = ChatManager.getInstance().findChatByRoomId(roomId);
        // Creating the group must not add any other chat.
        assertEquals(1, ChatManager.getInstance().getChats().size());

        // Menu clicks go straight to the activity's listener through a RoboMenuItem, without
        // opening a menu.
        screen.onMenuItemClick(new RoboMenuItem(R.id.mi_chat_group_add));
        SelectContactActivity add = (SelectContactActivity) AppHost.follow(screen);
        row(add, R.id.select_contact_list, "Carol").performClick();
        add.findViewById(R.id.button_select).performClick();
        // Three members in the push, and two participants in the local chat.
        assertEquals(3, bob.awaitPush("room:update").getData().getList("members").size());
        assertTrue(AppHost.waitFor(() -> chat.getParticipants().size() == 2));
        bob.request(Peer.packet("message:message", "id", "g1", "room_id", roomId, "type", 1, "body", "from Bob"));
        // A group message carries room_id instead of recipient_id, and its row shows the sender's
        // name.
        assertTrue(AppHost.waitFor(() -> ChatTest.row(screen, "from Bob") != null));
        assertEquals("Bob (77710000002)", ((TextView) ChatTest.row(screen, "from Bob").findViewById(R.id.message_sender)).getText().toString());

        screen.onMenuItemClick(new RoboMenuItem(R.id.mi_chat_group_members));
        Activity members = AppHost.follow(screen);
        assertTrue(members instanceof GroupSummaryActivity);
        row(members, R.id.items_list, "Bob");
        row(members, R.id.items_list, "Carol");

        // Leaving asks for confirmation; the positive button of the latest dialog confirms it.
        screen.onMenuItemClick(new RoboMenuItem(R.id.mi_chat_group_leave));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chat must be gone both from memory and from the database.
        assertTrue(AppHost.waitFor(() -> ChatManager.getInstance().findChatById(chat.getId()) == null));
        assertTrue(StorageDatabase.getInstance().loadChats().stream().noneMatch(c -> ((Chat) c).getId().equals(chat.getId())));
        // The remaining members' list shrinks to two and no longer holds the app's id.
        PacketList left = bob.awaitPush("room:update").getData().getList("members");
        assertEquals(2, left.size());
        for (int i = 0; i < left.size(); i++) {
            assertFalse(left.getMap(i).getString("id").equals(myId));
        }

        // A group another member registers reaches the app through room:update alone.
        bob.request(Peer.packet("room:register", "name", "Bob's", "members", Peer.list(Peer.map("id", myId, "rank", 0))));
        // A group registered by a peer, with the app as a member, must appear from the push alone,
        // with no action in the app.
        assertTrue(AppHost.waitFor(() -> ChatManager.getInstance().getChats().stream().anyMatch(c -> c.getDisplayName().equals("Bob's"))));
    }
}
