/*
 * Stores chats, messages, chat members, contacts and a packet queue in a per-account SQLite
 * database. Queries read only rows whose _status is 0. Writes go through the overridden
 * getWritableDatabase, which enables foreign keys each time so the ON DELETE CASCADE links to
 * chats and contacts take effect. loadContacts and saveContacts move contacts between the contacts
 * table and ContactsManager. Methods returning a Cursor leave it open for the caller to close.
 */
package kz.prirodor.messenger.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ChatMember;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;

public class StorageDatabase extends SQLiteOpenHelper {


    private static volatile StorageDatabase instance = null;

    /**
     * Double-checked locking on the class; the first call fixes the database name to whatever
     * account id is current at that moment.
     */
    public static StorageDatabase getInstance() {
        StorageDatabase localInstance = instance;
        if (localInstance == null) {
            synchronized (StorageDatabase.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new StorageDatabase();
                }
            }
        }
        return localInstance;
    }

    public StorageDatabase() {
        // The file name ends in the account id (for example, account "42" gives salem_storage_42),
        // and the schema version is 1.
        super(SalemApplication.appContext, "salem_storage_" + Account.getInstance().getAccountId(), null, 1);
    }
    /**
     * @param chatId
     * delete all of the messages from the chat
     */
    public void deleteMessagesByChat(String chatId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("messages", "chat_id=?", new String[]{chatId});
    }

    /**
     * Sets the status column, not _status, of the message with this _id; if no row matches,
     * nothing changes.
     */
    public void updateMessageStatus(String messageId, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "_id=?";
        String[] args = new String[]{messageId};
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        db.update("messages", cv, where, args);
    }

    /**
     * read_status is a NUMBER column but receives the string value as given.
     */
    public void updateReadStatus(String messageId, String readStatus) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id=?";
        String[] args = new String[]{messageId};
        ContentValues cv = new ContentValues();
        cv.put("read_status", readStatus);
        db.update("messages", cv, where, args);
    }

    /**
     * Builds one placeholder per message; for example, three messages give "chat_id=? AND _id IN
     * (?,?,?)" with args [chatId, id1, id2, id3]. Only ids inside the given chat are removed.
     */
    public void deleteMessages(String chatId, List<Message> messages) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "chat_id=? AND _id IN (";
        String[] args = new String[messages.size() + 1];
        args[0] = chatId;
        for (int i = 0; i < messages.size(); i++) {
            args[i + 1] = messages.get(i).getId();
            where += i == 0 ? "?" : ",?";
        }
        db.delete("messages", where + ")", args);
    }

    /**
     * Inserts the chat row first, then a chat_contacts row only for participants whose isActive()
     * returns false. Each insert runs separately, with no transaction around them.
     */
    public void insertChat(Chat chat) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("chats", null, chat.toContentValues());
        for(Map.Entry entry : (Set<Map.Entry>) chat.getParticipants().entrySet()){
            if(!((ChatMember)entry.getValue()).isActive()) {
                db.insert("chat_contacts", null, ((ChatMember) entry.getValue()).toContentValues());
            }
        }
    }

    public void insertMessage(Message message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("messages", null, message.toContentValues());
    }

    /**
     * The manager is cleared before loading, so afterwards it holds exactly the contacts rows with
     * _status 0.
     */
    public void loadContacts() {
        Cursor cursor = this.getReadableDatabase().query("contacts", null,
                "_status=?", new String[]{String.valueOf(0)}, null, null, null);
        ContactsManager contactsManager = ContactsManager.getInstance();
        contactsManager.clearContacts();
        while (cursor.moveToNext()) {
            Contact contact = Contact.fromCursor(cursor);
            contactsManager.addContact(contact);
        }
        cursor.close();
    }

    /**
     * With foreign keys on, deleting the chats row also cascades to that chat's messages.
     */
    public void deleteChat(String chatId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] where = {chatId};
        db.delete("chat_contacts", "chat_id=?", where);
        db.delete("chats", "_id=?", where);
    }

    /**
     * The chat's chat_contacts rows are written anew: members gone from the chat lose their row,
     * active participants get none and the others get a row inserted. Afterwards,
     * removeFinishedParticipants is called on the chat.
     */
    public void updateChat(Chat chat) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] where = {chat.getId()};
        // Only updates an existing row; a chat with no row is not inserted here.
        db.update("chats", chat.toContentValues(), "_id=?", where);
        db.delete("chat_contacts", "chat_id=?", where);
        for(Map.Entry entry : (Set<Map.Entry>) chat.getParticipants().entrySet()){
            if(((ChatMember)entry.getValue()).isActive())
                db.delete("chat_contacts", "contact_id=? and chat_id=?", new String[]{((ChatMember)entry.getValue()).getContactId(), ((ChatMember)entry.getValue()).getChatId()});
            else
                db.insert("chat_contacts", null, ((ChatMember)entry.getValue()).toContentValues());
        }
        chat.removeFinishedParticipants();
    }

    /**
     * Overwrites every column that toContentValues supplies for the row with this _id.
     */
    public void updateMessage(Message message) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] where = {message.getId()};
        db.update("messages", message.toContentValues(), "_id=?", where);
    }

    /**
     * For each managed contact: saved and deleted means delete the row, saved means update it, and
     * anything else is inserted as a new row.
     */
    public void saveContacts() {
        ContactsManager contactsManager = ContactsManager.getInstance();
        SQLiteDatabase db = this.getWritableDatabase();
        for (Contact contact : (List<Contact>) contactsManager.getContacts()) {
            String id = contact.getId();
            if(contact.isSaved()) {
                String[] where = {id};
                if (contact.isDeleted())
                    db.delete("contacts", "_id=?", where);
                else
                    db.update("contacts", contact.toContentValues(), "_id=?",where);
            } else
                db.insert("contacts", null, contact.toContentValues());
        }
    }

    /**
     * The limit "1" returns at most one row, even if several share the system id.
     */
    public Cursor findMessageBySystemId(String systemId) {
        return getReadableDatabase().query("messages", null,
                "_status=0 and _system_id=?", new String[]{systemId},
                null, null, null, "1");
    }

    /**
     * Newest first by _created.
     */
    public Cursor getChatMessages(Chat chat) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("messages", null,
                "_status=0 and chat_id=?", new String[]{ "" + chat.getId() },
                null, null, "_created DESC", null);
    }

    /**
     * Chats come out most recently modified first. Only non-single chats get members read from
     * chat_contacts, keyed by contact id, so a repeated contact id keeps only its last row.
     */
    public CopyOnWriteArrayList loadChats() {
        CopyOnWriteArrayList chats = new CopyOnWriteArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from chats where _status = 0 order by _modified desc", null);
        while (cursor.moveToNext()) {
            Chat chat = Chat.fromCursor(cursor);
            chats.add(chat);

            if (!chat.isSingle()) {
                Cursor chatContactsCursor = db.rawQuery("select * from chat_contacts where chat_id=?",
                        new String[]{chat.getId()});
                while (chatContactsCursor.moveToNext()) {
                    ChatMember chatMember = new ChatMember();
                    ChatMember.fromCursor(chatMember, chatContactsCursor);
                    chat.getParticipants().put(chatMember.getContactId(), chatMember);
                }
                chatContactsCursor.close();
            }
        }
        cursor.close();
        return chats;
    }

    public Cursor getUnreadMessages(String chatId) {
        SQLiteDatabase db = getReadableDatabase();
        // read_status is matched through a bound "0" argument, while countUnread uses the literal
        // 0.
        return db.query("messages", null, "_status=0 and chat_id=? and read_status=?", new String[]{chatId, "0" }, null, null, null);
    }

    /**
     * The query sorts by time_sent descending, but the cursor is walked from last to first, so the
     * list is oldest first. For example, rows at 3, 2, 1 yield [1, 2, 3]; an empty result gives an
     * empty list.
     */
    public List getPendingMessages() {
        ArrayList messages = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("messages", null,
                "_status=0 and status=?",
                new String[]{ "" + MessageStatus.SEND_PENDING.getCode() },
                null, null, "time_sent DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            do {
                messages.add(Message.fromCursor(cursor));
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return messages;
    }

    /**
     * Newest by _created with limit 1; returns null when the chat has no live messages. The cursor
     * is closed even if fromCursor throws.
     */
    public Message getLastMessage(String chatId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("messages", null, "_status=0 and chat_id=?", new String[]{chatId }, null, null, "_created DESC", "1");
        Message lastMessage = null;
        try {
            while (cursor.moveToNext()) {
                lastMessage = Message.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return lastMessage;
    }

    public int countUnread(String chatId) {
        SQLiteDatabase db = getReadableDatabase();
        String[] args = new String[]{chatId};
        // Only the _id column is fetched, since just the row count is used.
        Cursor cursor = db.query("messages", new String[]{"_id"}, "_status=0 and chat_id=? and read_status=0", args, null, null, null);
        int count = 0;
        try {
            count = cursor.getCount();
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * foreign_keys is a per-connection setting, so it is issued again on every call; reads through
     * getReadableDatabase do not get it from here.
     */
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON;");
        return db;
    }

    /**
     * Runs only when the database file is first created. messages and chat_contacts reference
     * contacts before that table exists, which SQLite accepts because foreign keys are resolved
     * when rows are written. packet_queue rows get an autoincrement id and a default creation
     * timestamp.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        db.execSQL("PRAGMA foreign_keys=ON;");
        sql = "create table chats (" +
                "_id TEXT PRIMARY KEY, " +
                "_system_id TEXT, " +
                "_flags NUMBER, " +
                "_params TEXT, " +
                "_created NUMBER, " +
                "_modified NUMBER, " +
                "_status NUMBER DEFAULT 0, " +
                "system_name TEXT, " +
                "name TEXT, " +
                "single_counterpart_id TEXT, " +
                "encryption TEXT, " +
                "key TEXT, " +
                "avatar_hash TEXT, " +
                "status NUMBER, " +
                "type NUMBER);";
        db.execSQL(sql);
        sql = "create table messages( " +
                "_id TEXT PRIMARY KEY, " +
                "_system_id TEXT, " +
                "_flags NUMBER, " +
                "_params TEXT, " +
                "_created NUMBER, " +
                "_modified NUMBER, " +
                "_status NUMBER DEFAULT 0, " +
                "chat_id TEXT, " +
                "sender_id TEXT, " +
                "type NUMBER, " +
                "status NUMBER, " +
                "time_sent NUMBER, " +
                "read_status NUMBER, " +
                "body TEXT, " +
                "FOREIGN KEY(sender_id) REFERENCES contacts(_id) ON DELETE CASCADE," +
                "FOREIGN KEY(chat_id) REFERENCES chats(_id) ON DELETE CASCADE" +
                ");";
        db.execSQL(sql);
        sql = "create table chat_contacts( " +
                "chat_id TEXT, " +
                "contact_id TEXT, " +
                "contact_rank NUMBER, " +
                "FOREIGN KEY(contact_id) REFERENCES contacts(_id) ON DELETE CASCADE," +
                "FOREIGN KEY(chat_id) REFERENCES chats(_id) ON DELETE CASCADE" +
                ");";
        db.execSQL(sql);
        sql = "create table contacts(" +
                "_id TEXT PRIMARY KEY, " +
                "_system_id TEXT, " +
                "_flags NUMBER, " +
                "_params TEXT, " +
                "_created NUMBER, " +
                "_modified NUMBER, " +
                "_status NUMBER DEFAULT 0, " +
                "system_name TEXT, " +
                "name TEXT, " +
                "phone_id TEXT, " +
                "phone_name TEXT, " +
                "profile_photo TEXT, " +
                "avatar_hash TEXT, " +
                "last_status TEXT, " +
                "status NUMBER);";
        db.execSQL(sql);
        sql = "create table packet_queue( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                " t TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                " body TEXT);";
        db.execSQL(sql);

    }

    /**
     * The constructor always passes version 1, so no upgrade step is defined.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
