/*
 * Contact states with integer codes as stored in Contact's status column. fromCode returns null
 * for any code outside 1 to 7.
 */
package kz.prirodor.messenger.model;

public enum ContactStatus {
    STATUS_AVAILABLE(1),
    STATUS_MUTE(2),
    STATUS_BLOCKED(3),
    STATUS_DISABLED(4),
    STATUS_DISABLED_HIDDEN(5),
    STATUS_REMOVED_ON_REMOTE_SIDE(6),
    STATUS_INITIALIZING(7);

    final int code;

    ContactStatus(int code) {
        this.code = code;
    }

    public static ContactStatus fromCode(int code) {
        for (ContactStatus s : ContactStatus.values()) {
            if (s.getCode() == code)
                return s;
        }
        return null;
    }

    public int getCode() {
        return this.code;
    }
}
