/*
 * Shows the phone's contacts that pass `matchesUnavailable` for the typed search text, sorted, and
 * turns a tap on one into an SMS invitation. The `contacts` list is the same object the adapter
 * draws from, so `filterContacts` refills it in place and then notifies the adapter. `onCreate`
 * builds the adapter, and `onStart` fills the list. The search field comes from the toolbar menu
 * in `onCreateOptionsMenu`, and `refreshData` filters by its current text. Picking a contact hands
 * off to the messaging app and closes this screen.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.prirodor.messenger.listeners.ItemActionListener;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.model.Chatable;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.ui.adapter.ContactListAdapter;
import kz.salem.R;

public class InviteContactActivity extends XmppBaseActivity implements ItemActionListener {

    private RecyclerView contactList;
    private ContactListAdapter adapter;

    /**
     * The adapter keeps this exact list instance, so it must be cleared and refilled, never
     * reassigned.
     */
    private final List contacts = new ArrayList();

    /**
     * Assigned in `onCreateOptionsMenu`, not in `onCreate`, because it lives inside the search
     * menu item's action view.
     */
    EditText searchField;

    /**
     * Both listeners are built once with the activity and attached to the search item each time
     * the menu is created.
     */
    private final MenuItemCompat.OnActionExpandListener expandListener = new InviteSearchMenuListener(this);
    private final TextWatcher searchWatcher = new InviteSearchWatcher(this);
    /**
     * Read once in `onCreate` and appended to the store link of the invite text.
     */
    private String packageName;

    @Override
    public void onItemClick(View view, Object entity) {
        sendInvite(view, (Chatable) entity);
    }

    public void sendInvite(View view, Chatable entity) {

        // The keyboard is hidden first so it does not linger once the messaging app and then the
        // closing of this screen take over.
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        // The contact's identifier is run through `Account.formatPhone` and used as the `smsto:`
        // recipient.
        Uri uri = Uri.parse("smsto:" + Account.formatPhone(entity.getIdentifier()));
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // The body is the localized invite message, a newline, then the store page link for this
        // app's own package.
        intent.putExtra("sms_body", getString(R.string.invite_contact_message) + "\nhttps://play.google.com/store/apps/details?id=" + packageName);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so returning from the messaging app
        // lands on the screen before it.
        this.finish();
    }

    public void filterContacts(final String filter) {
        this.contacts.clear();
        // Every known contact is tested, and the contact's own `matchesUnavailable` decides
        // whether the filter keeps it.
        for (final Contact contact : (List<Contact>) ContactsManager.getInstance().getContacts()) {
            if (contact.matchesUnavailable(filter)) {
                this.contacts.add(contact);
            }
        }
        // Sorting uses the contacts' natural ordering, so `Contact` must be comparable.
        Collections.sort(this.contacts);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshData() {
        // A refresh keeps whatever the user has typed applied.
        this.filterContacts(this.searchField.getText().toString());
    }

    @Override
    public boolean onItemLongClick(View view, Object entity) {
        return onItemLongClick(view, (Chatable) entity);
    }

    /**
     * Long presses do nothing here, and returning false leaves the event unconsumed.
     */
    public boolean onItemLongClick(View view, Chatable entity) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // True is returned for every item, including ids not handled above.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        this.searchField = (EditText) MenuItemCompat.getActionView(searchItem).findViewById(R.id.search_field);
        this.searchField.addTextChangedListener(this.searchWatcher);

        MenuItemCompat.setOnActionExpandListener(searchItem, this.expandListener);

        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout set on this screen gets the invite title, applied right after the toolbar
        // exists.
        getToolbar().setTitle(R.string.title_activity_invite_contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_contact);

        this.contactList = (RecyclerView) findViewById(R.id.select_contact_list);
        this.adapter = new ContactListAdapter(this.contacts, this);

        this.contactList.setLayoutManager(new LinearLayoutManager(this));
        this.contactList.setAdapter(this.adapter);
        // The application context's package name is what the store link needs.
        packageName = getApplicationContext().getPackageName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start so contacts changed while stopped appear, with a null filter passed
        // to `matchesUnavailable`.
        this.filterContacts(null);
    }
}
