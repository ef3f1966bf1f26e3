/*
 * Lists the members of the chat named by the chat_id extra as sorted contacts, each looked up by
 * its member's contact id; the up button closes the screen.
 */
package kz.prirodor.messenger.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ChatMember;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.ui.adapter.ContactListAdapter;
import kz.salem.R;

public class GroupSummaryActivity extends XmppBaseActivity {
    private final List members = new ArrayList();
    private ContactListAdapter adapter;
    private RecyclerView itemsList;
    private String chatId;
    private Chat chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_summary);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.itemsList = (RecyclerView) this.findViewById(R.id.items_list);
        // The intent must carry extras holding chat_id, as the chat lookup below depends on it.
        this.chatId = this.getIntent().getExtras().getString("chat_id");
        // The adapter wraps the same members list that is filled below, so notifyDataSetChanged() after filling
        // is enough to show it.
        this.adapter = new ContactListAdapter(this.members);
        this.itemsList.setLayoutManager(new LinearLayoutManager(this));
        this.itemsList.setAdapter(this.adapter);

        // Shows the up arrow that onOptionsItemSelected answers with finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The chat is resolved only after the adapter is attached; the list behind it is filled
        // and refreshed below.
        this.chat = ChatManager.getInstance().requireChat(chatId);
        this.members.clear();
        // One contact per member entry, looked up by id. The result of findById is
        // added as it is.
        for (Map.Entry entry : (Set<Map.Entry>) this.chat.getParticipants().entrySet()) {
            Contact contact = ContactsManager.getInstance().findById(((ChatMember) entry.getValue()).getContactId());
            members.add(contact);
        }
        // Sorting uses the contacts' natural order before the refresh, so each entry must be
        // comparable with the rest; an empty participant map leaves the list empty.
        Collections.sort(members);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen; every item, home or not, is reported handled by returning
        // true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }
}
