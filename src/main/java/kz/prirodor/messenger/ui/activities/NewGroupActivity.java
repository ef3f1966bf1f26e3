/*
 * Second step of creating a group: it receives the chosen member ids, shows those contacts sorted,
 * and creates the group once a name is given. The member ids come from the `new_group_members`
 * extra in `onCreate`, and `onStart` filters `ContactsManager`'s contacts down to them in the list
 * shared with the adapter. `createGroup` is reached through the select button's or the name
 * field's helper listener, both built with this activity. Taps and long presses on members do
 * nothing.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.prirodor.messenger.listeners.ItemActionListener;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Chatable;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.ui.adapter.ContactListAdapter;
import kz.salem.R;

public class NewGroupActivity extends XmppBaseActivity implements ItemActionListener {

    /**
     * Filled from the intent in `onCreate`; `loadContacts` and `createGroup` both read it.
     */
    private ArrayList memberIds = null;
    private Button selectButton;
    private RecyclerView itemsList;

    /**
     * Shared with the adapter, so it is refilled in place.
     */
    private final List contacts = new ArrayList();

    private ContactListAdapter adapter;
    private EditText groupNameField;

    /**
     * A blank or all-whitespace name does nothing, but a non-blank name is passed untrimmed.
     */
    final void createGroup() {
        String name = groupNameField.getText().toString();

        if (!name.trim().isEmpty()) {
            Chat chat = ChatManager.getInstance().createGroup(memberIds, name);
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("chat_id", chat.getId());
            startActivity(intent);
            // Finishing means back from the new chat skips this screen.
            finish();
        }
    }

    private void loadContacts() {
        this.contacts.clear();

        for (Contact contact : (List<Contact>) ContactsManager.getInstance().getContacts()) {
            // The inner loop stops at the first matching id, so a contact listed twice in
            // `memberIds` appears once. Ids with no matching contact are simply not shown.
            for (String memberId : (ArrayList<String>) this.memberIds) {
                if (memberId.equals(contact.getId())) {
                    this.contacts.add(contact);
                    break;
                }
            }
        }
        Collections.sort(this.contacts);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, Object entity) {
        onItemClick(view, (Chatable) entity);
    }

    /**
     * Tapping a member has no effect.
     */
    public void onItemClick(View view, Chatable entity) {
    }

    @Override
    public boolean onItemLongClick(View view, Object entity) {
        return onItemLongClick(view, (Chatable) entity);
    }

    public boolean onItemLongClick(View view, Chatable entity) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        this.selectButton = (Button) findViewById(R.id.button_select);
        this.groupNameField = (EditText) findViewById(R.id.group_name_field);
        // The keyboard shows a Done action, which `NewGroupEditorListener` receives.
        this.groupNameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.groupNameField.setOnEditorActionListener(new NewGroupEditorListener(this));

        this.itemsList = (RecyclerView) findViewById(R.id.items_list);
        // Requires the starting intent to carry extras.
        this.memberIds = getIntent().getExtras().getStringArrayList("new_group_members");
        this.selectButton.setOnClickListener(new NewGroupClickListener(this));

        this.adapter = new ContactListAdapter(this.contacts, this);
        this.itemsList.setLayoutManager(new LinearLayoutManager(this));
        this.itemsList.setAdapter(this.adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes the screen; true is returned for every item.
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

        // The member list is rebuilt on every start.
        loadContacts();
    }
}
