/*
 * A contact entity holding phone-book and server fields. fromCursor builds it from a database row,
 * and toContentValues produces values for storage. Both pass the shared columns through the
 * inherited readCursor and writeValues helpers, and both set the saved flag. As a Chatable, a
 * contact is identified by its system name and ordered by display name, ignoring case. The online
 * flag lives only in memory and is never read from or written to a row. matchesAvailable and
 * matchesUnavailable split contacts by the status value and filter them by search text.
 */
package kz.prirodor.messenger.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Locale;

public class Contact extends BaseEntity implements Chatable{
    protected String name = null;
    protected String systemName = null;
    protected String phoneName = null;
    protected String phoneId = null;
    protected String lastStatus;
    protected String profilePhoto;
    protected String avatarHash;
    public int phoneScanMark = 0;
    private boolean online = false;
    private boolean saved = false;

    /**
     * Raw status code; isAvailable treats only 1 as available, the value of
     * ContactStatus.STATUS_AVAILABLE.
     */
    protected int status = 0;

    public Contact() {
    }

    public Contact(String systemName) {
        this();
        this.systemName = systemName;
    }

    /**
     * Marks the contact as saved because it came from a stored row. NULL photo and hash columns
     * are mapped explicitly to null.
     */
    public static Contact fromCursor(Cursor cursor) {
        Contact contact = new Contact();
        readCursor(contact, cursor);
        contact.name = cursor.getString(cursor.getColumnIndex("name"));
        contact.systemName = cursor.getString(cursor.getColumnIndex("system_name"));
        contact.phoneName = cursor.getString(cursor.getColumnIndex("phone_name"));
        contact.phoneId = cursor.getString(cursor.getColumnIndex("phone_id"));
        if (cursor.isNull(cursor.getColumnIndex("profile_photo"))){
            contact.profilePhoto=null;
        }else {
            contact.profilePhoto = cursor.getString(cursor.getColumnIndex("profile_photo"));
        }
        if(cursor.isNull(cursor.getColumnIndex("avatar_hash"))){
            contact.avatarHash=null;
        }else {
            contact.avatarHash = cursor.getString(cursor.getColumnIndex("avatar_hash"));
        }
        contact.lastStatus = cursor.getString(cursor.getColumnIndex("last_status"));
        contact.status = cursor.getInt(cursor.getColumnIndex("status"));
        contact.saved = true;
        return contact;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isBlocked() {
        // Always false here; status is not consulted.
        return false;
    }

    @Override
    public String getIdentifier() {
        return getSystemName();
    }

    @Override
    public int compareTo(Object another) {
        // The argument is cast to Chatable, so a non-Chatable argument throws ClassCastException.
        return compareByName((Chatable) another);
    }

    public int compareByName(Chatable rhs) {
        // Uses display names, so a contact without a phone name sorts by its "name (systemName)"
        // form.
        return getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOnline(boolean online){
        this.online=online;
    }

    public void setAvatarHash(String hash){
        this.avatarHash=hash;
    }

    /**
     * Only available contacts can match, and a null or empty filter matches all of them. A filter
     * of several words matches only if each word matches, checked by calling this method again per
     * word. A single word matches a substring of the system name, which is not lowercased, or of
     * the lowercased display name. For example "Ann 701" splits into "ann" and "701", which match
     * display name "Anna" and system name "77011234567". A filter of only spaces trims to "" and
     * therefore matches.
     */
    public boolean matchesAvailable(String filter) {
        if (this.isAvailable()) {
            if (filter == null || filter.length() == 0) {
                return true;
            } else {
                filter = filter.toLowerCase(Locale.getDefault()).trim();
                String[] words = filter.split("\\s+");
                if (words.length > 1) {
                    for (String word : words) {
                        if (!matchesAvailable(word)) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return systemName.contains(filter)
                            || getDisplayName().toLowerCase(Locale.getDefault()).contains(filter);
                }
            }
        } else {
            return false;
        }
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Each conversion stamps the modification time with the current milliseconds before the
        // inherited writeValues runs.
        modifiedTime = new Date().getTime();
        writeValues(this, cv);
        cv.put("system_name", systemName);
        cv.put("name", name);
        cv.put("phone_id", phoneId);
        cv.put("phone_name", phoneName);
        if (avatarHash == null) cv.putNull("avatar_hash");
        else cv.put("avatar_hash", avatarHash);
        if (profilePhoto == null) cv.putNull("profile_photo");
        else cv.put("profile_photo", profilePhoto);
        cv.put("last_status", lastStatus);
        cv.put("status", status);
        // The online flag is not part of the stored values.
        saved = true;
        return cv;
    }

    /**
     * Mirrors matchesAvailable for contacts whose status is not 1. The two methods never both
     * return true for the same contact.
     */
    public boolean matchesUnavailable(String filter) {
        if (!this.isAvailable()) {
            if (filter == null || filter.length() == 0) {
                return true;
            } else {
                filter = filter.toLowerCase(Locale.getDefault()).trim();
                String[] words = filter.split("\\s+");
                if (words.length > 1) {
                    for (String word : words) {
                        if (!matchesUnavailable(word)) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return systemName.contains(filter)
                            || getDisplayName().toLowerCase(Locale.getDefault()).contains(filter);
                }
            }
        } else {
            return false;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAvailable() {
        return status == 1;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }

    public String getFormattedPhone() {
        // Requires systemName to hold at least ten characters; see Account.formatPhone.
        return Account.formatPhone(systemName);
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getAvatarHash(){
        return avatarHash;
    }
    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public boolean isSaved() {
        return saved;
    }

    public int getStatus() {
        return status;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public String getDisplayName() {
        // Prefers the phone-book name. Otherwise it combines name and system name, for example
        // "Ann (77011234567)"; a null name appears as the text "null".
        return phoneName != null ? phoneName : name + " (" + this.systemName + ")";
    }
}
