/*
 * Selection state for chat messages: the mode check, toggling an item, starting with a first item,
 * and the selected set.
 */
package kz.prirodor.messenger.listeners;

import java.util.Set;

import kz.prirodor.messenger.ui.view.ChatMessageItem;

public interface MessageSelectionListener {
    boolean isSelectionMode();
    void toggleSelected(ChatMessageItem item);
    void startSelection(ChatMessageItem item);
    Set getSelectedItems();
}
