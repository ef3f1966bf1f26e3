/*
 * Message delivery states with integer codes. Outgoing states sit below 2000, and received ones
 * are 2000 and above. fromCode returns null for an unknown code.
 */
package kz.prirodor.messenger.model;

import java.util.ArrayList;

public enum MessageStatus {
    UNSENT(0),
    SEND_MEDIA_UPLOAD_REGISTERED(200),
    SEND_PENDING(300),
    SENT(400),
    SEND_RECEIVED(500),
    SEND_DISPLAYED(600),
    RECEIVED(2000),
    RECEIVED_NOT_DOWNLOADED(2100),
    RECEIVED_ENCRYPTED(2200);

    /**
     * Filled in the static block once the constants exist. It holds boxed codes, so contains
     * compares the autoboxed code by value.
     */
    static final ArrayList incompleteCodes = new ArrayList();
    private final int code;

    static {
        incompleteCodes.add(UNSENT.code);
        incompleteCodes.add(SEND_MEDIA_UPLOAD_REGISTERED.code);
        incompleteCodes.add(RECEIVED_NOT_DOWNLOADED.code);
    }

    MessageStatus(int code) {
        this.code = code;
    }

    public static MessageStatus fromCode(int code) {
        for (MessageStatus status : MessageStatus.values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }

    public static int getReceivedCode() {
        return RECEIVED.getCode();
    }

    public int getCode() {
        return this.code;
    }

    boolean isComplete() {
        // False only for UNSENT, SEND_MEDIA_UPLOAD_REGISTERED and RECEIVED_NOT_DOWNLOADED.
        return !incompleteCodes.contains(this.code);
    }

    public boolean isReceived() {
        // For example SEND_DISPLAYED (600) is not received, while RECEIVED_ENCRYPTED (2200) is.
        return this.code >= getReceivedCode();
    }
}
