/*
 * Keeps the in-memory list of chats and a weak cache of loaded messages, and reacts to server
 * "room" and "secured" pushes by updating chats, contacts and storage. Outgoing requests
 * (register, include, exclude) go through ConnectionManager, and the callback classes in this
 * package finish them by storing the server room id or deleting the chat. Int params such as
 * "group_request_state" and "secured_request_state" are set to 10 while a request is in flight,
 * and the callbacks reset them to 0. The secured branch runs a three-step key exchange (message
 * types 1, 2 and 3) between the chat's initiator and the other side.
 */
package kz.prirodor.messenger.cache;

import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ChatEvent;
import kz.prirodor.messenger.model.ChatMember;
import kz.prirodor.messenger.model.ChatType;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.ContactStatus;
import kz.prirodor.messenger.model.DhKeySize;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;
import kz.prirodor.messenger.xml.packet.PacketMap;

public class ChatManager implements Iterable<Chat> {
    /**
     * CopyOnWriteArrayList, so for-each loops over this manager walk a snapshot and are not broken
     * by adds or removes from push handlers on other threads.
     */
    private final List<Chat> chats = new CopyOnWriteArrayList<>();
    /**
     * Keyed by database row id. Messages are held weakly, so they can be collected once nothing
     * else uses them; the entry then stays in the map but yields null.
     */
    private final Map<String, WeakReference<Message>> weakRefs = new ConcurrentHashMap<>();

    private static volatile ChatManager instance = null;

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock means
     * only one instance is created even when several threads call this at once.
     */
    public static ChatManager getInstance() {
        ChatManager localInstance = instance;
        if (localInstance == null) {
            synchronized (ChatManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ChatManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Handles only commands from "room" and "secured"; a packet from any other source is ignored
     * without a reply.
     */
    public static void handleEvent(Packet packet) {
        if (packet.isCommandFrom("room")) {
            if (packet.getCommandName().equals("update")) {
                final String systemId = packet.getData().getString("room_id");
                final String groupName = packet.getData().getString("name");
                final PacketList newMembers = packet.getData().getList("members");
                Chat chat = ChatManager.getInstance().findChatByRoomId(systemId);
                boolean isNew = false;
                boolean contactsUpdated = false;

                boolean isMember = false;

                // A room id we have never seen creates a new group chat; it is only stored further
                // down.
                if (chat == null) {
                    isNew = true;
                    chat = new Chat();
                    chat.setSystemId(systemId);
                    chat.setType(ChatType.TYPE_GROUP);
                }

                chat.setName(groupName);
                // Participants are rebuilt from scratch, so members missing from this push drop
                // out of the chat.
                chat.clearParticipants();

                for(int i=0;newMembers != null && i<newMembers.size();i++) {
                    final PacketMap member = newMembers.getMap(i);
                    final String memberId = member.getString("id");
                    final String name = member.getString("name");
                    final String uname = member.getString("username");

                    // A member with no id, or with our own account id, marks us as still in the
                    // room and is not added as a participant.
                    if (memberId == null) {
                        isMember = true;
                    } else {
                        if (Account.getInstance().getAccountId().equals(memberId)) {
                            isMember = true;
                        } else {
                            Contact contact = ContactsManager.getInstance().findBySystemId(memberId);
                            if (contact == null) {
                                // Unknown members become contacts with status 1. The contacts are
                                // written once after the loop rather than once per member.
                                contact = ContactsManager.getInstance().getOrCreateContact(uname);
                                contact.setStatus(1);
                                contact.setSystemId(memberId);
                                contact.setName(name);
                                ContactsManager.getInstance().addContact(contact);
                                contactsUpdated = true;
                            }
                            chat.addParticipant(contact, member.getInteger("rank"));
                        }
                    }
                }

                if (contactsUpdated)
                    StorageDatabase.getInstance().saveContacts();

                // A new chat is added whether or not we appear among its members. An existing chat
                // that no longer lists us is deleted locally, with its messages.
                if (isNew) {
                    ChatManager.getInstance().chats.add(chat);
                    StorageDatabase.getInstance().insertChat(chat);
                } else {
                    if (isMember)
                        StorageDatabase.getInstance().updateChat(chat);
                    else
                        ChatManager.getInstance().deleteChat(chat);
                }

                // The acknowledgement is sent only for "update", but the UI is told to refresh for
                // any room command.
                ConnectionManager.getInstance().sendMessageNoCallback(packet.createReply());
            }
            UiNotifier.notifyChanged();
        } else if (packet.isCommandFrom("secured")) {
            // Taken before packet is reused for the packets sent below, so the push's own id is answered.
            final Packet reply = packet.createReply();
            if (packet.getCommandName().equals("update")) {
                final String remoteId = packet.getData().getString("room_id");
                final String groupName = packet.getData().getString("name");
                final String pStr = packet.getData().getString("p");
                final String qStr = packet.getData().getString("q");
                final PacketList newMembers = packet.getData().getList("members");
                Chat chat = ChatManager.getInstance().findChatByRoomId(remoteId);
                boolean isNew = false;

                // An unknown room id here starts a one-to-one chat encrypted with DH_2048 on the
                // receiving side.
                if (chat == null) {
                    isNew = true;
                    chat = new Chat();
                    chat.setSystemId(remoteId);
                    chat.setEncryption(DhKeySize.DH_2048);
                    chat.setType(ChatType.TYPE_SINGLE);
                }

                // An already available chat is refused with error 2; the method returns early, so
                // neither the normal reply nor the UI refresh below is sent.
                if (chat.isAvailable()) {
                    ConnectionManager.getInstance().sendMessageNoCallback(packet.withError(2));
                    return;
                }

                if (groupName != null)
                    chat.setName(groupName);

                boolean updated = false;

                for(int i=0;newMembers != null && i<newMembers.size();i++) {
                    final PacketMap member = newMembers.getMap(i);
                    final String memberId = member.getString("id");
                    final String name = member.getString("name");
                    final String uname = member.getString("username");
                    final String avatarHash = member.getString("avatarhash");

                    // Our own entry and entries without an id are skipped; other members are
                    // added, and unknown ones are created as contacts with their avatar hash.
                    if (memberId != null && !Account.getInstance().getAccountId().equals(memberId)) {
                        Contact contact = ContactsManager.getInstance().findBySystemId(memberId);
                        if (contact == null) {
                            contact = ContactsManager.getInstance().getOrCreateContact(uname);
                            contact.setStatus(1);
                            contact.setSystemId(memberId);
                            contact.setName(name);
                            contact.setAvatarHash(avatarHash);
                            ContactsManager.getInstance().addContact(contact);
                            updated = true;
                        }
                        chat.addParticipant(contact);
                    }
                }

                if (updated)
                    StorageDatabase.getInstance().saveContacts();

                // A chat created by this push marks us as the non-initiator. An existing chat is
                // one we registered ourselves through registerSecured, which marked us as the
                // initiator.
                if  (isNew) {
                    chat.setParam("secured_initiator", false);
                    ChatManager.getInstance().chats.add(chat);
                    StorageDatabase.getInstance().insertChat(chat);
                } else {
                    StorageDatabase.getInstance().updateChat(chat);
                }

                // The initiator computes its parameters from p and q, saves them, and sends step 1
                // carrying its "A" param. "A" is stored as Base64 and sent as hex.
                if (!isNew) {
                    Crypto.generateParams(chat, pStr, qStr);
                    StorageDatabase.getInstance().updateChat(chat);

                    packet = new Packet("secured:message");
                    packet.getData().putString("id", chat.getSystemId());
                    packet.getData().putString("room_id", chat.getSystemId());
                    packet.getData().putString("recipient_id", chat.getSingleCounterpart().getSystemId());
                    packet.getData().putInteger("type", 1);
                    packet.getData().putString("a", Crypto.toHex(Base64.decode(chat.getStringParam("A", ""), Base64.NO_WRAP)));

                    ConnectionManager.getInstance().sendMessageNoCallback(packet);
                } else {
                    // The responder only stores p and q here and waits for step 1 before deriving
                    // anything.
                    Crypto.storeParams(chat, pStr, qStr);
                }
                
                ConnectionManager.getInstance().sendMessageNoCallback(reply);
            } else if (packet.getCommandName().equals("message")) {
                final String remoteId = packet.getData().getString("room_id");
                final String senderId = packet.getData().getString("sender_id");
                final Integer type = packet.getData().getInteger("type");
                final String aStr = packet.getData().getString("a");
                final String bStr = packet.getData().getString("b");
                final String cStr = packet.getData().getString("c");

                Chat chat = ChatManager.getInstance().findChatByRoomId(remoteId);
                Contact sender = ContactsManager.getInstance().findBySystemId(senderId);

                // Exchange messages are acted on only for a known chat and sender, in an encrypted
                // chat whose role flag is set and which has no key yet. Anything else is
                // acknowledged and dropped.
                if (chat != null && sender != null && type != null && chat.hasParam("secured_initiator")
                        && chat.isEncrypted() && !chat.hasKey()) {
                    // Step 1 (initiator to responder) carries "a". Step 2 (responder back) carries
                    // "b" and the check value "c". Step 3 (initiator) confirms, and each side
                    // ignores the steps meant for the other role.
                    switch (type) {
                        case 1:
                            if (chat.getBooleanParam("secured_initiator", false))
                                break;

                            // The responder derives the session key from the initiator's "a"
                            // before answering, so its own "A" and "test" params are ready for the
                            // reply.
                            Crypto.deriveSessionKey(chat, aStr);
                            // send response

                            packet = new Packet("secured:message");
                            packet.getData().putString("id", chat.getSystemId());
                            packet.getData().putString("room_id", chat.getSystemId());
                            packet.getData().putString("recipient_id", chat.getSingleCounterpart().getSystemId());
                            packet.getData().putInteger("type", 2);
                            packet.getData().putString("b", Crypto.toHex(Base64.decode(chat.getStringParam("A", ""), Base64.NO_WRAP)));
                            packet.getData().putString("c", chat.getStringParam("test", ""));

                            ConnectionManager.getInstance().sendMessageNoCallback(packet);
                            break;
                        case 2:
                            if (!chat.getBooleanParam("secured_initiator", false))
                                break;

                            // On success the initiator reloads the room's messages and sends step
                            // 3. On failure it starts again from registration, which re-sends the
                            // room id if one is known.
                            if (Crypto.verifyPeerKey(chat, bStr, cStr)) {
                                MessageHandler.refreshRoomMessages(chat.getId());

                                packet = new Packet("secured:message");
                                packet.getData().putString("id", chat.getSystemId());
                                packet.getData().putString("room_id", chat.getSystemId());
                                packet.getData().putString("recipient_id", chat.getSingleCounterpart().getSystemId());
                                packet.getData().putInteger("type", 3);

                                ConnectionManager.getInstance().sendMessageNoCallback(packet);
                            } else {
                                registerSecured(chat);
                            }
                            break;
                        case 3:
                            if (chat.getBooleanParam("secured_initiator", false))
                                break;

                            // The responder sets up its session only after the initiator confirms,
                            // then reloads the room's messages so older ones can be decrypted.
                            Crypto.restoreSession(chat);
                            MessageHandler.refreshRoomMessages(chat.getId());
                            break;
                    }
                }

                // Every "message" push is acknowledged with the original packet's id, whether or
                // not it was acted on.
                ConnectionManager.getInstance().sendMessageNoCallback(reply);
            }
            UiNotifier.notifyChanged();
        }
    }

    /**
     * Does nothing for single chats or for chats the server has not yet given a room id. New
     * members are sent with rank 0.
     */
    private void requestInclude(final Chat chat, final List<Contact> contacts) {
        if (chat.getSystemId() == null || chat.isSingle())
            return;

        // Marks the group request as pending; IncludeCallback clears it whatever the outcome.
        chat.setParam("group_request_state", 10);

        final Packet request = new Packet("room:include");
        request.getData().putString("room_id", chat.getSystemId());
        final PacketList members = new PacketList();
        for (Contact contact : contacts) {
            final PacketMap member = new PacketMap();
            member.putString("id", contact.getSystemId());
            member.putInteger("rank", 0);
            members.add(member);
        }
        request.getData().putList("members", members);

        ConnectionManager.getInstance().sendMessage(request, new IncludeCallback(this, chat));
    }

    /**
     * The lock only orders this removal against reload and expireSecured, which lock the same
     * list.
     */
    private void removeChat(final Chat chat) {
        synchronized (chats) {
            chats.remove(chat);
        }
    }

    /**
     * Returns early only when the chat has no room id and a request is already pending (state 10).
     * Otherwise it marks us as the initiator and shows the chat as initializing until the server
     * answers.
     */
    private static void registerSecured(final Chat chat) {
        if (chat.getSystemId() == null && chat.getIntegerParam("secured_request_state", 0) == 10)
            return;

        chat.setParam("secured_request_state", 10);
        chat.setParam("secured_initiator", true);
        chat.setStatus(ContactStatus.STATUS_INITIALIZING);

        final Packet request = new Packet("secured:register");
        request.getData().putString("name", chat.getName());
        request.getData().putString("recipient_id", chat.getSingleCounterpart().getSystemId());
        // A known room id is sent along, so a retry after a failed key check names the same room.
        if (chat.getSystemId() != null)
            request.getData().putString("room_id", chat.getSystemId());
        ConnectionManager.getInstance().sendMessage(request, new SecuredRegisterCallback(chat));
    }

    /**
     * Returns early only when the chat has no room id and a group request is already pending. For
     * group chats it sends ourselves with rank 100, followed by every participant with the rank
     * stored for them.
     */
    private void registerGroup(final Chat chat) {
        if (chat.getSystemId() == null && chat.getIntegerParam("group_request_state", 0) == 10)
            return;

        chat.setParam("group_request_state", 10);

        final Packet request = new Packet("room:register");
        request.getData().putString("name", chat.getName());

        if (!chat.isSingle()) {
            final PacketList members = new PacketList();
            final PacketMap self = new PacketMap();
            self.putString("id", Account.getInstance().getAccountId());
            self.putInteger("rank", 100);
            members.add(self);
            for (Map.Entry<String, ChatMember> entry : ((Map<String, ChatMember>) chat.getParticipants()).entrySet()) {
                final PacketMap member = new PacketMap();
                Contact contact = ContactsManager.getInstance().findById(entry.getValue().getContactId());
                member.putString("id", contact.getSystemId());
                member.putInteger("rank", entry.getValue().getRank());
                members.add(member);
            }
            request.getData().putList("members", members);
        }

        ConnectionManager.getInstance().sendMessage(request, new GroupRegisterCallback(this, chat));
    }

    /**
     * Matches only unencrypted one-to-one chats containing the given contact.
     */
    public Chat findSingleChat(final String contactId) {
        for (Chat chat : this) {
            if (!chat.isEncrypted() && chat.isSingle() && chat.hasParticipant(contactId))
                return chat;
        }
        return null;
    }

    /**
     * An unencrypted request reuses the first plain single chat with the contact. An encrypted
     * request always creates a fresh chat. Returns null if the contact id is unknown.
     */
    public Chat getOrCreateChat(final String contactId, final boolean encrypted) {
        Chat chat = null;

        if (!encrypted)
            chat = findSingleChat(contactId);

        if (chat == null) {
            final Contact contact = ContactsManager.getInstance().findById(contactId);
            if (contact == null)
                return null;

            chat = new Chat();

            if (encrypted) {
                chat.setEncryption(DhKeySize.DH_2048);
                chat.setParam("secured_state", 0);
            }

            chat.addParticipant(contact);
            // The chat is stored and listed before registerSecured runs, so
            // SecuredRegisterCallback can update a row that already exists.
            StorageDatabase.getInstance().insertChat(chat);
            chats.add(chat);

            if (encrypted)
                ChatManager.registerSecured(chat);
        }
        return chat;
    }

    /**
     * The group is stored locally first with no room id, then registered; GroupRegisterCallback
     * later fills in the room id.
     */
    public Chat createGroup(final ArrayList<String> contactIds, final String groupName) {
        Chat chat = new Chat();
        chat.setType(ChatType.TYPE_GROUP);
        chat.setName(groupName);

        for (String contactId : contactIds) {
            Contact contact = ContactsManager.getInstance().findById(contactId);
            chat.addParticipant(contact);
        }

        chat.setParam("group_owner", true);

        StorageDatabase.getInstance().insertChat(chat);
        chats.add(chat);

        registerGroup(chat);

        return chat;
    }

    /**
     * Status changes apply only to our own outgoing messages (sender_id null) in the chat chatId
     * names. They only move forward: a code lower than or equal to the stored one is ignored.
     */
    public void updateMessageStatus(final String chatId, final String messageId, final MessageStatus status) {
        // Worked example: a stored status with code 2 and an incoming status with code 2 give 2 >=
        // 2, so nothing changes; an incoming code 3 is written. Nothing happens unless exactly one
        // row matches the system id.
        final Cursor c = StorageDatabase.getInstance().findMessageBySystemId(messageId);
        try {
            if (c.getCount() == 1) {
                c.moveToFirst();
                final String dbId = c.getString(c.getColumnIndexOrThrow("_id"));
                if (!c.isNull(c.getColumnIndexOrThrow("sender_id")))
                    return;
                if (!chatId.equals(c.getString(c.getColumnIndexOrThrow("chat_id"))))
                    return;
                if (MessageStatus.fromCode(c.getInt(c.getColumnIndex("status"))).getCode() >= status.getCode())
                    return;
                // The live cached object is updated as well, so a message already on screen shows
                // the new status without being reloaded.
                Message cachedMessage = getCachedMessage(dbId);
                if (cachedMessage != null) {
                    cachedMessage.setStatus(status);
                }
                StorageDatabase.getInstance().updateMessageStatus(dbId, status.getCode());
            }
        } finally {
            c.close();
        }
    }

    public void cacheMessage(final String dbId, final Message message) {
        weakRefs.put(dbId, new WeakReference<Message>(message));
    }

    public Message getCachedMessage(final String dbId) {
        WeakReference<Message> ref = weakRefs.get(dbId);
        if (ref != null)
            return ref.get();
        else
            return null;
    }

    /**
     * Drops the chat from memory and its notifications first, then deletes its messages and
     * finally the chat row.
     */
    public void deleteChat(final Chat chat) {
        removeChat(chat);
        NewMessageNotifier.getInstance().clearChat(chat);

        StorageDatabase.getInstance().deleteMessagesByChat(chat.getId());
        StorageDatabase.getInstance().deleteChat(chat.getId());
        UiNotifier.notifyChanged();
    }

    /**
     * Ignored for single chats and for groups without a room id. Contact ids that are already
     * participants are skipped, and nothing is saved or sent if none are new.
     */
    public void addMembers(Chat chat, ArrayList<String> contactIds) {
        if (chat.isSingle() || chat.getSystemId() == null)
            return;

        List<Contact> contacts = new ArrayList<>();
        for (String contactId : contactIds) {
            if (chat.getParticipants().containsKey(contactId))
                continue;
            Contact contact = ContactsManager.getInstance().findById(contactId);
            chat.addParticipant(contact);
            contacts.add(contact);
        }

        if (contacts.size() > 0) {
            StorageDatabase.getInstance().updateChat(chat);
            requestInclude(chat, contacts);
            UiNotifier.notifyChanged();
        }
    }

    /**
     * Returns null unless exactly one stored message has this system id.
     */
    public Message loadMessage(final String id) {
        final Cursor c = StorageDatabase.getInstance().findMessageBySystemId(id);
        try {
            if (c.getCount() != 1)
                return null;
            c.moveToFirst();
            return Message.fromCursor(c);
        } finally {
            c.close();
        }
    }

    /**
     * Passing null to setLastMessage makes it re-read the newest remaining message from storage.
     */
    public void deleteMessages(Chat chat, List<Message> messages) {
        StorageDatabase.getInstance().deleteMessages(chat.getId(), messages);
        setLastMessage(chat, null);
        chat.dispatchEvent(ChatEvent.MESSAGE_DELETED);
    }

    /**
     * A null message means "look it up": the chat's newest stored message is used.
     */
    public void setLastMessage(Chat chat, Message message) {
        if (message == null)
            message = StorageDatabase.getInstance().getLastMessage(chat.getId());
        chat.setLastMessage(message);
    }

    public Chat findChatById(final String chatId) {
        for (Chat chat : this) {
            if (chat.getId().equals(chatId))
                return chat;
        }
        return null;
    }

    /**
     * Chats without a room id never match, and a null argument matches nothing.
     */
    public Chat findChatByRoomId(final String systemId) {
        for (Chat chat : this) {
            if (chat.getSystemId() != null && chat.getSystemId().equals(systemId))
                return chat;
        }
        return null;
    }

    /**
     * Only messages still cached in memory are retried; collected ones and those already decrypted
     * are skipped.
     */
    public void retryDecrypt(final String chatId) {
        Set<Map.Entry<String, WeakReference<Message>>> all = weakRefs.entrySet();
        for (Map.Entry<String, WeakReference<Message>> item : all) {
            Message message = item.getValue().get();
            if (message != null && message.getChatId().equals(chatId) && message.getType() == MessageType.UNKNOWN_ENCRYPTED) {
                MessageHandler.decryptAndSave(message);
            }
        }
    }

    /**
     * The lock keeps clear and addAll together against other locked blocks. Plain iterators taken
     * in between can still see an empty list.
     */
    public void reload() {
        synchronized (chats) {
            chats.clear();
            chats.addAll(StorageDatabase.getInstance().loadChats());
        }
    }

    public void clearHistory(Chat chat) {
        chat.setLastMessage(null);
        StorageDatabase.getInstance().deleteMessagesByChat(chat.getId());
        chat.dispatchEvent(ChatEvent.MESSAGE_DELETED);
        UiNotifier.notifyChanged();
    }

    /**
     * The chat is hidden at once. group_state 2 marks an exclude as pending, and it stays 2 until
     * ExcludeCallback succeeds, so refreshGroups can retry. The chat is saved in both cases.
     */
    public void exitGroup(final Chat chat) {
        chat.setStatus(ContactStatus.STATUS_DISABLED_HIDDEN);

        if (chat.getSystemId() != null) {
            chat.setParam("group_state", 2);

            final Packet request = new Packet("room:exclude");
            request.getData().putString("room_id", chat.getSystemId());

            final PacketList members = new PacketList();
            final PacketMap self = new PacketMap();
            self.putString("id", Account.getInstance().getAccountId());
            members.add(self);

            request.getData().putList("members", members);

            ConnectionManager.getInstance().sendMessage(request, new ExcludeCallback(this, chat));
        }

        StorageDatabase.getInstance().updateChat(chat);
    }

    /**
     * A retry pass: groups with no room id are registered again, and hidden groups still in
     * group_state 2 have their exit re-sent.
     */
    public void refreshGroups() {
        for (Chat chat : this.chats) {
            if (chat.getType() == ChatType.TYPE_GROUP) {
                if (chat.getSystemId() == null) {
                    registerGroup(chat);
                } else {
                    if (chat.getStatus() == ContactStatus.STATUS_DISABLED_HIDDEN) {
                        if (chat.getIntegerParam("group_state", 0) == 2) {
                            exitGroup(chat);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks each unread message read in storage and in the cache, and returns their server system
     * ids. The returned list is empty if nothing was unread.
     */
    public List<String> readMessages(final Chat chat) {
        List<String> systemIds = new ArrayList<>();

        final Cursor c = StorageDatabase.getInstance().getUnreadMessages(chat.getId());
        try {
            while (c.moveToNext()) {
                final String id = c.getString(c.getColumnIndexOrThrow("_id"));
                Message cached = getCachedMessage(id);
                if (cached != null)
                    cached.setRead(true);
                String remoteId = c.getString(c.getColumnIndexOrThrow("_system_id"));
                systemIds.add(remoteId);

                chat.resetUnreadCount();
                StorageDatabase.getInstance().updateReadStatus(id, "1");
            }
        } finally {
            c.close();
        }

        return systemIds;
    }

    /**
     * Locks every encrypted chat that has a password.
     */
    public void expireSecured() {
        synchronized (chats) {
            for (Chat chat : this.chats) {
                if (chat.isEncrypted() && chat.isPasswordProtected())
                    chat.lockChat();
            }
        }
    }

    @Override
    public Iterator<Chat> iterator() {
        return chats.iterator();
    }

    /**
     * Returns the live list itself, so changes made through it affect this manager.
     */
    public List<Chat> getChats() {
        return chats;
    }

    public Chat getOrCreateSingleChat(String contactId) {
        return getOrCreateChat(contactId, false);
    }

    /**
     * Same as findChatById, but logs a warning before returning null for an unknown id.
     */
    public Chat requireChat(String chatId) {
        Chat chat = findChatById(chatId);
        if (chat == null) {
            Log.w("SALEMLOGTAG", "Requested for unknown chat by Id:" + chatId);
        }
        return chat;
    }
}
