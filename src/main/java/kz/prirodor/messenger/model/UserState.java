/*
 * Presence states with codes 0 to 3; ChatMember starts each member as STATE_OFFLINE.
 */
package kz.prirodor.messenger.model;

public enum UserState {
    STATE_OFFLINE(0),
    STATE_ONLINE(1),
    STATE_PRINTING(2),
    STATE_RECORDING(3);

    private final int code;

    UserState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
