/*
 * A row model linking a contact to a chat, with an optional rank. fromCursor loads it from a
 * database row and toContentValues builds one for storage. Both set the synced flag, which marks
 * the object as matching a stored row.
 */
package kz.prirodor.messenger.model;

import android.content.ContentValues;
import android.database.Cursor;

public class ChatMember {
    private String contactId;
    private String chatId;
    /**
     * Defaults to 0; it becomes null only when fromCursor reads a NULL contact_rank column.
     */
    private Integer rank = 0;
    private UserState state = UserState.STATE_OFFLINE;
    private boolean active;
    private boolean synced = false;

    public ChatMember() {
    }

    /**
     * A null rank keeps the default 0, so members built here never carry a null rank.
     */
    public ChatMember(Chat chat, Contact contact, Integer rank) {
        this.chatId = chat.getId();
        this.contactId = contact.getId();
        if (rank != null) {
            this.rank = rank;
        }
    }

    /**
     * Fills an existing member instead of creating one. A NULL contact_rank becomes null rather
     * than 0.
     */
    public static void fromCursor(ChatMember member, Cursor cursor) {
        member.chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
        member.contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
        if (cursor.isNull(cursor.getColumnIndex("contact_rank")))
            member.rank = null;
        else
            member.rank = cursor.getInt(cursor.getColumnIndex("contact_rank"));
        member.synced = true;
    }

    public boolean isActive() {
        return active;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("chat_id", getChatId());
        cv.put("contact_id", getContactId());
        // Null is written as SQL NULL, so a load and store round trip keeps the difference between
        // no rank and rank 0.
        if (this.rank == null) {
            cv.putNull("contact_rank");
        } else {
            cv.put("contact_rank", this.rank);
        }
        // Building the values marks the member as synced, whether or not the caller goes on to
        // store them.
        this.synced = true;
        return cv;
    }

    public String getChatId() {
        return this.chatId;
    }

    public String getContactId() {
        return this.contactId;
    }

    public Integer getRank() {
        return this.rank;
    }
}
