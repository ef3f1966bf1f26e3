/*
 * Checks selecting and deleting messages in ChatActivity, using a peer that ChatTest.prepare sets
 * up. Three messages are sent; a long press starts action mode with "one" selected and a plain tap
 * adds "two", and both rows take the selection colour. The delete action in the contextual bar,
 * once confirmed, leaves only "three". Clearing the chat through the overflow menu keeps the rows
 * when the dialog is cancelled and empties the chat when it is confirmed.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.view.ChatSendMessageBar;
import kz.salem.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: select messages (long press, action mode) and delete them; clear the chat; each behind a confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class SelectMessagesTest {
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        peer = ChatTest.prepare("77012000002", "77012000001", "Erlan");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.waitFor(() -> true);
    }

    @Test
    public void deleteSelectedAndClear() throws Exception {
        ChatActivity chat = ChatTest.openChat("77012000001");
        ChatSendMessageBar bar = (ChatSendMessageBar) chat.findViewById(R.id.message_edit_bar);
        for (String text : new String[]{"one", "two", "three"}) {
            bar.setText(text);
            chat.findViewById(R.id.send_button).performClick();
        }
        assertTrue(AppHost.waitFor(() -> ChatTest.rows(chat).size() == 3));

        // performLongClick returns true only when the long press was handled, so this checks that
        // it started the selection.
        assertTrue(ChatTest.row(chat, "one").findViewById(R.id.message_bubble).performLongClick());
        // In action mode a plain tap adds the row to the selection, as the colour checks below
        // show.
        ChatTest.row(chat, "two").findViewById(R.id.message_bubble).performClick();
        AppHost.waitFor(() -> true);
        int selected = chat.getResources().getColor(R.color.chat_item_selected);
        assertEquals(selected, ((ColorDrawable) ChatTest.row(chat, "one").getBackground()).getColor());
        assertEquals(selected, ((ColorDrawable) ChatTest.row(chat, "two").getBackground()).getColor());
        // The delete action is found as an ActionMenuItemView by its item id anywhere in the
        // window's decor view, where the contextual bar is placed.
        ActionMenuItemView delete = ChatTest.find(chat.getWindow().getDecorView(), ActionMenuItemView.class,
                item -> item.getItemData().getItemId() == R.id.cab_delete);
        assertNotNull(delete);
        delete.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Only the unselected message remains after the confirmed delete.
        assertTrue(AppHost.waitFor(() -> ChatTest.rows(chat).size() == 1 && ChatTest.row(chat, "three") != null));

        chat.findViewById(R.id.popup_menu_button).performClick();
        ChatTest.choose(R.id.mi_chat_clear);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the clear dialog leaves the remaining row in place.
        assertEquals(1, ChatTest.rows(chat).size());
        chat.findViewById(R.id.popup_menu_button).performClick();
        ChatTest.choose(R.id.mi_chat_clear);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Confirming the clear removes every row.
        assertTrue(AppHost.waitFor(() -> ChatTest.rows(chat).isEmpty()));
    }
}
