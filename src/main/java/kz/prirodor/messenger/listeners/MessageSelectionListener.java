package kz.prirodor.messenger.listeners;

import java.util.Set;

import kz.prirodor.messenger.ui.view.ChatMessageItem;

public interface MessageSelectionListener {
    boolean isSelectionMode();
    void addSelected(ChatMessageItem item);
    void removeSelected(ChatMessageItem item);
    Set getSelectedItems();
}
