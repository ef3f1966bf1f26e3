package kz.prirodor.messenger.attachments;

/**
 * Marker type with no methods. Chat holds one as its attachment.
 */
public interface Attachable {
}
