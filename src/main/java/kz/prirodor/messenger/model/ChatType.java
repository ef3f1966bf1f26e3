/*
 * Chat kinds with integer codes. fromCode returns null for an unknown code such as 0, so callers
 * must check the result.
 */
package kz.prirodor.messenger.model;

public enum ChatType {
    TYPE_SINGLE(1),
    TYPE_GROUP(2);

    final int code;

    ChatType(int code) {
        this.code = code;
    }

    public static ChatType fromCode(int code) {
        for (ChatType s : ChatType.values()) {
            if (s.getCode() == code)
                return s;
        }
        return null;
    }

    public int getCode() {
        return this.code;
    }
}
