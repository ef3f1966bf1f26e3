package kz.prirodor.messenger.model;

/**
 * Something shown in chat lists: online or not, sortable and identified by id and identifier.
 */
public interface Chatable extends Comparable {
    boolean isOnline();

    boolean isBlocked();

    String getIdentifier();

    String getId();

    String getDisplayName();
}
