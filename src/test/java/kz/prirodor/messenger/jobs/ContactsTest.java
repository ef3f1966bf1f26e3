/*
 * Checks contact syncing between the device phone book and the server. setUp resets the host,
 * empties the shared phoneBook rows that ContactsManagerTest.PhoneBook serves as the contacts
 * provider, and grants READ_CONTACTS. The first test syncs two phone-book entries, only one of
 * them a registered account. It then adds a third through a content change and a pull to refresh,
 * and checks the search filter, the invite list and its SMS intent. The second test checks that a
 * message from an account not in the phone book creates a contact and a chat for it.
 */
package kz.prirodor.messenger.jobs;

import static kz.prirodor.messenger.AppHost.waitFor;
import static kz.prirodor.messenger.cache.ContactsManagerTest.phoneBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.ContactsManagerTest;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.ui.activities.InviteContactActivity;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.activities.SelectContactActivity;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: phone-book sync with the server, SelectContactActivity, InviteContactActivity, unknown senders. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ContactsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // phoneBook is a static field shared by every test, so it is emptied before each one.
        phoneBook.clear();
        // The provider is registered under the real contacts authority, so the app's
        // ContactsContract queries reach these rows.
        Robolectric.buildContentProvider(ContactsManagerTest.PhoneBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Creates the account through a peer connection that is closed at once, then logs the app in
     * with it. Returns the account id so tests can address packets to the app.
     */
    private static String logIn(String phone, String name) throws Exception {
        Peer p = Peer.register(AppHost.server(), phone, "pw", name);
        p.close();
        AppHost.logIn(phone, "pw", p.accountId, name);
        return p.accountId;
    }

    @Test
    public void phoneBookSyncsWithServerAndScreensListContacts() throws Exception {
        logIn("77704000001", "Me");
        Peer.register(AppHost.server(), "77704000002", "pw", "Bob").close();
        Peer.register(AppHost.server(), "77704000003", "pw", "Carl").close();
        SalemApplication.startServices();
        // The first number belongs to a registered account, written with spaces and a plus sign.
        // The second belongs to no account, so it must stay off the contact screen but appear
        // under invite.
        phoneBook.add(new String[]{"1", "Bob Book", "+7 770 400 0002", "k1"});
        phoneBook.add(new String[]{"2", "Dina Book", "8 (770) 400-00-09", "k2"});
        ContactsManager.getInstance().syncPhoneContacts(); // as registration ends
        // The sync runs in the background; the test waits for the preference flag it sets.
        assertTrue(waitFor(() -> Preferences.getBoolean("pref_contacts_read", false)));

        SelectContactActivity select = AppHost.launch(SelectContactActivity.class);
        // Also waits until no contact is left with status 0, so every contact has its server
        // answer before the screen is checked.
        assertTrue(waitFor(() -> AppHost.screenText(select).contains("Bob Book") && ((List<Contact>) ContactsManager
                .getInstance().getContacts()).stream().noneMatch(c -> c.getStatus() == 0)));
        phoneBook.add(new String[]{"3", "Carl Book", "77704000003", "k3"});
        // notifyChange on the Contacts URI alone makes the app re-read the phone book. The count
        // of 3 includes the unregistered entry.
        AppHost.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        assertTrue(waitFor(() -> ContactsManager.getInstance().getContacts().size() == 3));
        SwipeRefreshLayout pull = (SwipeRefreshLayout) select.findViewById(R.id.swipe_refresh_layout);
        pullToRefresh(pull);
        // The refresh must both show the new entry and end the spinner.
        assertTrue(waitFor(() -> AppHost.screenText(select).contains("Carl Book") && !pull.isRefreshing()));
        // The unregistered entry is in getContacts but is not shown on this screen.
        assertFalse(AppHost.screenText(select).contains("Dina"));
        // A lower-case query removes rows that do not match it.
        searchField(select).setText("carl");
        assertTrue(waitFor(() -> !AppHost.screenText(select).contains("Bob Book")));

        // The invite screen is opened through the navigation drawer's menu action, as a tap would.
        MainActivity main = AppHost.launch(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navdrawer)).getMenu().performIdentifierAction(R.id.mi_invite, 0);
        InviteContactActivity invite = (InviteContactActivity) AppHost.follow(main);
        assertTrue(waitFor(() -> AppHost.screenText(invite).contains("Dina Book")));
        assertEquals(invite.getString(R.string.title_activity_invite_contact),
                ((Toolbar) invite.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        assertFalse(AppHost.screenText(invite).contains("Bob Book"));
        ((RecyclerView) invite.findViewById(R.id.select_contact_list)).getChildAt(0).performClick();
        // Clicking the only invitable row starts an SMS intent and finishes the screen. The
        // address is the number reformatted, not the phone-book text.
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+7 770 400 0009", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("?id=kz.salem"));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void messageFromUnknownSenderFetchesIt() throws Exception {
        String me = logIn("77704000011", "Me");
        SelectContactActivity select = AppHost.launch(SelectContactActivity.class);
        try (Peer stranger = Peer.register(AppHost.server(), "77704000012", "pw", "Stranger")) {
            // The stranger sends straight to the app's account id; the app has no contact for it
            // beforehand.
            stranger.request(Peer.packet("message:message", "id", "m1", "type", 1, "recipient_id", me, "body", "hi"));
            // Both the fetched contact and its new chat must exist before the checks.
            assertTrue(waitFor(() -> ContactsManager.getInstance().findBySystemId(stranger.accountId) != null
                    && ChatManager.getInstance().getChats().size() == 1));
            Contact c = ContactsManager.getInstance().findBySystemId(stranger.accountId);
            // The display name combines the server name with the phone number in parentheses.
            assertEquals("Stranger (77704000012)", c.getDisplayName());
            assertTrue(waitFor(() -> AppHost.screenText(select).contains("Stranger")));
        }
    }

    /**
     * The search field lives in the toolbar item's action view, which exists only once the item is
     * expanded.
     */
    private static EditText searchField(Activity a) {
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (EditText) MenuItemCompat.getActionView(item).findViewById(R.id.search_field);
    }

    /** What the layout does when a pull is let go (Robolectric does not run its spinner animation). */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The listener has no public getter, so the private mListener field is read. Refreshing is
        // set first so the app can turn it off when done.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }
}
