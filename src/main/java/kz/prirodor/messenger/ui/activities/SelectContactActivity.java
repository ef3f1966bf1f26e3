/*
 * Contact picker whose behaviour depends on mode. In mode 0 a tap opens a chat with the tapped
 * item and closes the picker; in other modes taps toggle a selection, and the select button hands
 * that selection to SelectSendListener. filterContacts rebuilds the visible list from the contacts
 * manager on start, on search collapse and on each refresh that the base class schedules. A
 * swipe-to-refresh asks for a server contact sync only when reading contacts is allowed and a
 * connection is up.
 */
package kz.prirodor.messenger.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.listeners.ItemActionListener;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Chatable;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.ui.adapter.ContactListAdapter;
import kz.salem.R;

public class SelectContactActivity extends XmppBaseActivity implements ItemActionListener {
    private RecyclerView contactList;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
     * keeps the same reference.
     */
    private final List contacts = new ArrayList<>();
    ContactListAdapter adapter;
    private CheckBox securedBox;
    private Button selectButton;
    private SwipeRefreshLayout refreshLayout;
    EditText searchField;
    private final MenuItemCompat.OnActionExpandListener searchMenuListener = new SelectSearchListener(this);
    private final TextWatcher searchWatcher = new SelectSearchWatcher(this);
    /**
     * 0 means open a chat on tap. The group extra sets the mode, falling back to 1 if that extra
     * holds no int. SelectSendListener treats 1 as a new group and 2 as adding members.
     */
    int mode = 0;

    /**
     * Sync runs only if reading contacts was already allowed by preference or checkPermission
     * returns true (request code 1), and the connection is up. Otherwise the spinner is stopped
     * here; on the sync path it keeps spinning until refreshData stops it.
     */
    final void refreshContacts() {
        if ((Preferences.getBoolean("pref_contacts_read", false) || UiNotifier.checkPermission(this, Manifest.permission.READ_CONTACTS, 1)) && ConnectionManager.getInstance().isConnected()) {
            ContactsManager.getInstance().syncServerContacts();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(View v, Object item) {
        onContactClick(v, (Chatable)item);
    }

    public void onContactClick(View v, Chatable item) {
        if (mode == 0) {
            // The keyboard is hidden before the picker closes, so it does not stay over the chat
            // screen.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            Intent intent = new Intent(this, ChatActivity.class);
            // Chats and contacts are told apart by type, so ChatActivity receives either chat_id
            // or contact_id.
            if (item instanceof Chat) {
                intent.putExtra("chat_id", item.getId());
            } else {
                intent.putExtra("contact_id", item.getId());
            }
            // The box is hidden, but it is checked when this screen was opened with statusBadge,
            // so that flag carries on to the chat.
            if (securedBox.isChecked()) {
                intent.putExtra("statusBadge", true);
            }
            startActivity(intent);
            finish();
        } else {
            // In selection modes a tap toggles the item in the adapter's selected set, which
            // SelectSendListener reads later.
            adapter.toggleSelection(item);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only Contact items are listed. Each one is kept if matchesAvailable accepts the filter, and
     * a null filter is passed on start and on search collapse.
     */
    public void filterContacts(String filter) {
        contacts.clear();
        for (Contact contact : (List<Contact>) ContactsManager.getInstance().getContacts()) {
            if (contact.matchesAvailable(filter)) {
                contacts.add(contact);
            }
        }
        // Sorting uses Contact's natural order, and the adapter is told only after the list is
        // complete.
        Collections.sort(contacts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(View v, Object item) {
        return onContactLongClick(v, (Chatable)item);
    }

    public boolean onContactLongClick(View v, Chatable item) {
        // Long presses are not consumed here.
        return false;
    }

    @Override
    protected void refreshData() {
        // The current search text is applied again, so a refresh keeps the user's filter.
        String filter = searchField.getText().toString();
        filterContacts(filter);
        // Stops the spinner started by a swipe or by the permission result.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        contactList = (RecyclerView)findViewById(R.id.select_contact_list);
        securedBox = (CheckBox) findViewById(R.id.secured_box);
        selectButton = (Button) findViewById(R.id.button_select);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);

        securedBox.setVisibility(View.GONE);

        if (getIntent().hasExtra("statusBadge")) {
            securedBox.setChecked(true);
        }
        // The group extra switches to selection mode. The select button appears, and the secured
        // option is unchecked and kept hidden.
        if (getIntent().hasExtra("group")) {
            mode = getIntent().getIntExtra("group", 1);
            selectButton.setVisibility(View.VISIBLE);
            securedBox.setChecked(false);
            securedBox.setVisibility(View.GONE);
            selectButton.setOnClickListener(new SelectSendListener(this));
        }

        adapter = new ContactListAdapter(contacts, this);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SelectRefreshListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search field lives inside the action view of the search item, so it exists only once
        // the menu is built.
        this.searchField = (EditText) MenuItemCompat.getActionView(searchItem).findViewById(R.id.search_field);
        this.searchField.addTextChangedListener(searchWatcher);
        MenuItemCompat.setOnActionExpandListener(searchItem, searchMenuListener);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Result for request code 1 from refreshContacts. When granted, phone contacts are
                // synced, then, if connected, the spinner is shown and the server sync starts
                // after a 500 ms pause.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContactsManager.getInstance().syncPhoneContacts();
                    if (ConnectionManager.getInstance().isConnected()) {
                        refreshLayout.setRefreshing(true);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {

                        }
                        ContactsManager.getInstance().syncServerContacts();
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the unfiltered list each time the screen becomes visible.
        filterContacts(null);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Overridden so that any layout set through this method gets the picker title on its
        // toolbar.
        getToolbar().setTitle(R.string.title_select_contact);
    }
}
