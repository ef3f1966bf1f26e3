/*
 * Exercises MainActivity against a live app host and registered peers. Chats arriving from two
 * peers must list newest first and filter by search, and the navigation drawer must show the
 * logged-in profile. Drawer and floating-button entries must start the right screen or dialog, and
 * a long press on a chat offers remove or clear behind a confirmation dialog. Graphics run in
 * native mode so the screen can be saved as a PNG. Each test first calls openMain or
 * chatsFromAnnThenBob, which set main and, for the latter, the two peers tearDown closes.
 */
package kz.prirodor.messenger.jobs;

import static kz.prirodor.messenger.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.activities.SelectContactActivity;
import kz.prirodor.messenger.ui.activities.SettingsActivity;
import kz.prirodor.messenger.ui.view.ListItemView;
import kz.salem.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 5: MainActivity's chat list, search, drawer, drawer and floating-button actions, remove/clear chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Set by openMain. Every view helper below reads from it, so they need openMain to have run
     * first.
     */
    private MainActivity main;
    /**
     * Created only by chatsFromAnnThenBob, together with bob. Both stay null in tests that never
     * call it.
     */
    private Peer ann;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() throws Exception {
        // Both peers are created together, so checking one is enough. In the test that only calls
        // openMain, nothing is closed.
        if (bob != null) {
            ann.close();
            bob.close();
        }
    }

    private String openMain(String phone) throws Exception {
        // Registers and logs in under the given phone, then launches the main screen. The returned
        // id is what peers address their messages to.
        String me = AppHost.registerAndLogIn(phone, "Maria");
        main = AppHost.launch(MainActivity.class);
        return me;
    }

    /** Logs in as phone+1, opens the main screen, and has Ann then Bob (a second later) write to it. */
    private void chatsFromAnnThenBob(String phone) throws Exception {
        // Phones are the given prefix with 1, 2 or 3 appended, so each test's prefix keeps its
        // accounts apart. For example, prefix 7770500001 gives the app 77705000011.
        String me = openMain(phone + "1");
        ann = Peer.register(AppHost.server(), phone + "2", "pw", "Ann");
        bob = Peer.register(AppHost.server(), phone + "3", "pw", "Bob");
        ann.request(Peer.packet("message:message", "id", "a1", "type", 1, "recipient_id", me, "body", "hi"));
        // Waiting for the first chat before the second message keeps the arrival order fixed.
        assertTrue(waitFor(() -> ChatManager.getInstance().getChats().size() == 1));
        // Waiting until currentTimeMillis()/1000 passes the current second makes the second
        // message at least a whole second later. The two chats then cannot share a timestamp of
        // second resolution, and their newest-first order is certain.
        long second = System.currentTimeMillis() / 1000;
        assertTrue(waitFor(() -> System.currentTimeMillis() / 1000 > second));
        bob.request(Peer.packet("message:message", "id", "b1", "type", 1, "recipient_id", me, "body", "hey"));
        // Two rows means both chats reached the on-screen list, not only ChatManager.
        assertTrue(waitFor(() -> rows().getChildCount() == 2));
    }

    @Test
    public void chatListNewestFirstWithSearchAndDrawerProfile() throws Exception {
        chatsFromAnnThenBob("7770500001");
        // Row 0 is the later sender, and each name is shown with its phone in brackets.
        assertEquals("Bob (77705000013)", rowName(0));
        assertEquals("Ann (77705000012)", rowName(1));
        // Lower-case "ann" must match the row shown as "Ann (...)", and the list must narrow to
        // that single row.
        searchField().setText("ann");
        assertTrue(waitFor(() -> rows().getChildCount() == 1 && rowName(0).startsWith("Ann")));

        // The drawer is expected to be open at this point without the test opening it, so the PNG
        // shows it.
        AppHost.savePng(main, "target/main_drawer.png");
        NavigationView nav = (NavigationView) main.findViewById(R.id.navdrawer);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(nav));
        View header = nav.getHeaderView(0);
        assertEquals("Maria", ((TextView) header.findViewById(R.id.profile_name_text)).getText().toString());
        // The profile phone is the login number 77705000011, shown with a plus sign and digit
        // groups of 1, 3, 3 and 4.
        assertEquals("+7 770 500 0011", ((TextView) header.findViewById(R.id.profile_username_text)).getText().toString());
        assertTrue(((ImageView) header.findViewById(R.id.profile_image)).getDrawable() != null);
        assertTrue(AppHost.screenText(main).contains(main.getString(R.string.menu_settings)));
    }

    @Test
    public void drawerAndFloatingButtonOpenTheirScreens() throws Exception {
        openMain("77705000021");
        NavigationView nav = (NavigationView) main.findViewById(R.id.navdrawer);
        // performIdentifierAction runs the item as a tap would. Each started activity is then read
        // from the shadow in order.
        nav.getMenu().performIdentifierAction(R.id.mi_new_chat, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectContactActivity.class.getName(), next.getComponent().getClassName());
        // A plain new chat carries neither the group extra nor the statusBadge extra. The secured
        // entry sets statusBadge, and the group entry sets group.
        assertFalse(next.hasExtra("group") || next.hasExtra("statusBadge"));
        nav.getMenu().performIdentifierAction(R.id.mi_new_secured_chat, 0);
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("statusBadge", false));
        nav.getMenu().performIdentifierAction(R.id.mi_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((ViewGroup) main.findViewById(R.id.fab_main)).getChildAt(0).performClick();
        // The floating button's first child opens a popup menu. fabItem then fires that popup's
        // click listener for the chosen entry.
        fabItem(R.id.mi_new_group_chat);
        // A new group chat passes group=1 to the contact picker. The default 0 would mean the
        // extra was missing.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("group", 0));
        ((ViewGroup) main.findViewById(R.id.fab_main)).getChildAt(0).performClick();
        fabItem(R.id.mi_about);
        // About opens a fragment tagged dialog_about rather than an activity, so the test polls
        // the fragment manager.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog_about") != null));
    }

    @Test
    public void longPressRemovesOrClearsChatAfterConfirm() throws Exception {
        chatsFromAnnThenBob("7770500003");
        // Rows are read before any change. Index 0 holds the newer chat, index 1 the older one.
        Chat bobChat = (Chat) ((ListItemView) rows().getChildAt(0)).getListItem();
        Chat annChat = (Chat) ((ListItemView) rows().getChildAt(1)).getListItem();

        chatMenu(1, 1); // clear Ann's chat
        // The message must still be there before confirming, so the menu choice alone changes
        // nothing until the positive button is pressed.
        assertTrue(StorageDatabase.getInstance().getLastMessage(annChat.getId()) != null);
        confirm();
        assertNull(StorageDatabase.getInstance().getLastMessage(annChat.getId()));
        // Clearing removes the messages but keeps the chat in ChatManager.
        assertTrue(ChatManager.getInstance().getChats().contains(annChat));

        chatMenu(0, 0); // remove Bob's chat
        // Removal also waits for confirmation. Afterwards the chat leaves ChatManager and the list
        // shrinks to one row.
        assertTrue(ChatManager.getInstance().getChats().contains(bobChat));
        confirm();
        assertFalse(ChatManager.getInstance().getChats().contains(bobChat));
        assertTrue(waitFor(() -> rows().getChildCount() == 1));
    }

    private RecyclerView rows() {
        return (RecyclerView) main.findViewById(R.id.items_list);
    }

    private String rowName(int i) {
        return ((TextView) rows().getChildAt(i).findViewById(R.id.contact_name)).getText().toString();
    }

    private EditText searchField() {
        // The search item is expanded first, as a user's tap would, before its action view's text
        // field is read.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (EditText) MenuItemCompat.getActionView(item).findViewById(R.id.search_field);
    }

    private static void fabItem(int id) {
        // Takes the most recently shown PopupMenu, so it must follow the floating-button click
        // that opened it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** Long-presses row i and picks entry n of its popup menu (0 remove, 1 clear). */
    private void chatMenu(int i, int n) {
        rows().getChildAt(i).performLongClick();
        // The popup window's content is used as a ListView. performItemClick with position and id
        // both n selects that entry.
        ListView list = (ListView) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, n, n);
    }

    /**
     * Presses the positive button of the latest AlertDialog. Package-visible and static, so it
     * needs no instance.
     */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition lets the confirmed action's queued work run before the caller
        // checks its effect.
        waitFor(() -> true);
    }
}
