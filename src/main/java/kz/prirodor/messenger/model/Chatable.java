package kz.prirodor.messenger.model;

/**
 * Something shown in chat lists: selectable, sortable and identified by id and identifier.
 */
public interface Chatable extends Comparable {
    boolean isSelected();

    boolean isGroup();

    String getIdentifier();

    String getId();

    String getDisplayName();
}
