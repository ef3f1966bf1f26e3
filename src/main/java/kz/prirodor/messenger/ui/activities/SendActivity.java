/*
 * Share target. It lists contacts with a search field, and a tap opens a chat with the tapped
 * item, carrying over any text or images from the intent that started this screen, then closes.
 * filterContacts rebuilds the list from the contacts manager on start, on search collapse and on
 * each refresh that the base class schedules.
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
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.listeners.ItemActionListener;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Chatable;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.ui.adapter.ContactListAdapter;
import kz.salem.R;

public class SendActivity extends XmppBaseActivity implements ItemActionListener {
    private RecyclerView contactList;
    /**
     * Backing list shared with the adapter and refilled in place by filterContacts.
     */
    private final List contacts = new ArrayList<>();
    private ContactListAdapter adapter;
    private CheckBox securedBox;
    EditText searchField;
    private final MenuItemCompat.OnActionExpandListener searchMenuListener = new SendSearchListener(this);
    private final TextWatcher searchWatcher = new SendSearchWatcher(this);

    @Override
    public void onItemClick(View v, Object item) {
        sendTo(v, (Chatable)item);
    }

    public void sendTo(View v, Chatable item) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the chat opens.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        Intent intent = new Intent(this, ChatActivity.class);
        // Chats and contacts are told apart by type, so ChatActivity receives either chat_id or
        // contact_id.
        if (item instanceof Chat) {
            intent.putExtra("chat_id", item.getId());
        } else {
            intent.putExtra("contact_id", item.getId());
        }
        // The shared content is read from the intent that opened this screen.
        Intent receivingIntent = getIntent();
        String action = receivingIntent.getAction();
        String type = receivingIntent.getType();
        // The chat takes a text as EXTRA_TEXT and images as a list under EXTRA_STREAM.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                intent.putExtra(Intent.EXTRA_TEXT, receivingIntent.getStringExtra(Intent.EXTRA_TEXT));
            } else if (type.startsWith("image/")) {
                // A single shared image is wrapped in a one-element list; for example, one uri
                // becomes [uri].
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Collections.singletonList((Uri) receivingIntent.getParcelableExtra(Intent.EXTRA_STREAM))));
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
            // A multi-image share passes its list through as is. Any other action or type opens
            // the chat with no shared content.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, receivingIntent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        startActivity(intent);
        finish();
    }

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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        contactList = (RecyclerView)findViewById(R.id.select_contact_list);
        securedBox = (CheckBox) findViewById(R.id.secured_box);

        adapter = new ContactListAdapter(contacts, this);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.setAdapter(adapter);

        // A statusBadge extra on the incoming intent checks the secured box.
        if (getIntent().hasExtra("statusBadge")) {
            securedBox.setChecked(true);
        }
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
