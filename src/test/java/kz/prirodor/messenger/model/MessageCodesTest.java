/*
 * Checks that every MessageStatus and MessageType reads back from its stored code, and what each
 * one reports: received or complete for statuses, playable or attachment for types. Unknown codes
 * differ: a status gives null, a type gives UNKNOWN_ENCRYPTED.
 */
package kz.prirodor.messenger.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Jobs 6 and 8: stored status and type codes, and what each code means for a message. */
public class MessageCodesTest {

    @Test
    public void statusCodesSplitOutgoingFromIncoming() {
        for (MessageStatus s : MessageStatus.values()) {
            assertEquals(s, MessageStatus.fromCode(s.getCode()));
            // Received means at or after RECEIVED in declaration order, so where a new status goes
            // in the enum changes what it reports.
            assertEquals(s.ordinal() >= MessageStatus.RECEIVED.ordinal(), s.isReceived());
            assertEquals(s != MessageStatus.UNSENT && s != MessageStatus.SEND_MEDIA_UPLOAD_REGISTERED
                    && s != MessageStatus.RECEIVED_NOT_DOWNLOADED, s.isComplete());
        }
        assertNull(MessageStatus.fromCode(100));
    }

    @Test
    public void typeCodesMarkAttachmentsAndPlayables() {
        for (MessageType t : MessageType.values()) {
            assertEquals(t, MessageType.fromCode(t.getCode()));
            boolean media = t == MessageType.VIDEO || t == MessageType.AUDIO || t == MessageType.RECORD;
            assertEquals(media, t.isPlayable());
            assertEquals(media || t == MessageType.FILE || t == MessageType.IMAGE, t.isAttachment());
        }
        assertEquals(MessageType.UNKNOWN_ENCRYPTED, MessageType.fromCode(42));
    }
}
