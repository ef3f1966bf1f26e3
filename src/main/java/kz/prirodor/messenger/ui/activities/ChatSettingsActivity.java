/*
 * Reads chat_id from the launching intent, finds the chat with ChatManager.findChatById and turns
 * each participant entry into a contact through ContactsManager, then hands the list to a
 * ContactListAdapter on the members view.
 */
package kz.prirodor.messenger.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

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

/**
 * Loads and lists a chat's member contacts, sorted. Personal chats leave the list empty.
 */
public class ChatSettingsActivity extends XmppBaseActivity {
	private final List members = new ArrayList();
	private Chat chat;
	private String chatId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chat_settings);
		this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
		// The launching intent must carry extras with chat_id, and the lookup must find that chat,
		// since isSingle is called on the result.
		this.chatId = this.getIntent().getExtras().getString("chat_id");
		this.chat = ChatManager.getInstance().findChatById(chatId);
		this.members.clear();
		if (!this.chat.isSingle()) {
			for (Map.Entry entry : (Set<Map.Entry>) this.chat.getParticipants().entrySet()) {
				Contact contact = ContactsManager.getInstance().findById(((ChatMember) entry.getValue()).getContactId());
				members.add(contact);
			}
		}
		// Sorting uses the contacts' natural order, so every element must be comparable with the
		// rest.
		Collections.sort(members);
		((RecyclerView) this.findViewById(R.id.chat_members_fragment)).setAdapter(new ContactListAdapter(this.members));
	}
}
