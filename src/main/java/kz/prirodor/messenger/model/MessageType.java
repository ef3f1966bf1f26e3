/*
 * Kinds of message content with integer codes, plus two code lists filled once in a static block.
 * isAttachment and isPlayable check membership in those lists. TEXT, GEO, CONTACT and
 * UNKNOWN_ENCRYPTED are neither attachments nor playable.
 */
package kz.prirodor.messenger.model;

import java.util.ArrayList;

public enum MessageType {
    UNKNOWN_ENCRYPTED(0),
    TEXT(1),
    FILE(2),
    IMAGE(3),
    VIDEO(4),
    AUDIO(5),
    RECORD(6),
    GEO(7),
    CONTACT(8);

    /**
     * Hold boxed codes, so contains in isAttachment and isPlayable compares by value.
     */
    static final ArrayList attachmentCodes = new ArrayList();
    static final ArrayList streamableCodes = new ArrayList();
    private final int code;

    static {
        // Attachments are FILE through RECORD (codes 2 to 6), and only VIDEO, AUDIO and RECORD (4
        // to 6) are playable.
        attachmentCodes.add(FILE.code);
        attachmentCodes.add(IMAGE.code);
        attachmentCodes.add(VIDEO.code);
        attachmentCodes.add(AUDIO.code);
        attachmentCodes.add(RECORD.code);
        streamableCodes.add(VIDEO.code);
        streamableCodes.add(AUDIO.code);
        streamableCodes.add(RECORD.code);
    }

    MessageType(int code) {
        this.code = code;
    }

    public static MessageType fromCode(int code) {
        for (MessageType messageType : MessageType.values()) {
            if (messageType.getCode() == code)
                return messageType;
        }
        // Unlike the other code enums, an unknown code such as 9 gives UNKNOWN_ENCRYPTED rather
        // than null. Message.fromCursor therefore treats such rows as needing decryption.
        return UNKNOWN_ENCRYPTED;
    }

    boolean isAttachment() {
        return attachmentCodes.contains(this.code);
    }

    boolean isPlayable() {
        return streamableCodes.contains(this.code);
    }

    public int getCode() {
        return this.code;
    }
}
