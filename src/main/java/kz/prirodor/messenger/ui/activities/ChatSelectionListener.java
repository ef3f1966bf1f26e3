/*
 * Keeps ChatActivity's set of selected messages and links taps on message items to the action
 * mode. A first selection selects the tapped message and starts the mode. Later toggles flip
 * membership only while the mode is active. Each change refreshes the list adapter, and a toggle
 * that empties the set leads updateSelectionMenu to finish the mode.
 */
package kz.prirodor.messenger.ui.activities;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kz.prirodor.messenger.listeners.MessageSelectionListener;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.ui.view.ChatMessageItem;

class ChatSelectionListener implements MessageSelectionListener {
  final ChatActivity activity;
  /**
   * Membership uses equals, so no message is stored twice, and iterators see a snapshot that later
   * toggles do not change.
   */
  private final Set selectedMessages;

  ChatSelectionListener(ChatActivity activity) {
    this.activity = activity;
    selectedMessages = new CopyOnWriteArraySet();
  }

  public void toggleSelection(Message message) {
    // remove returns false when the message was absent, so one call both deselects and decides to
    // add; toggling the same message twice leaves the set as it was.
    if (!selectedMessages.remove(message)) {
      selectedMessages.add(message);
    }
  }

  @Override
  public void toggleSelected(ChatMessageItem item) {
    // Taps while no mode exists are ignored here; startSelection is the path that opens the mode.
    if (activity.actionMode != null) {
      Message message = item.getMessage();

      activity.selectionListener.toggleSelection(message);
      activity.messagesList.getAdapter().notifyDataSetChanged();

      activity.actionModeCallback.updateSelectionMenu(
              activity.actionMode.getMenu());
    }
  }

  @Override
  public boolean isSelectionMode() {
    // Depends only on the set being non-empty, not on whether actionMode exists.
    return selectedMessages.size() > 0;
  }

  @Override
  public Set getSelectedItems() {
    // Returns the live set rather than a copy, so clearSelection empties what callers hold.
    return selectedMessages;
  }

  /**
   * Acts only when no mode exists: toggles the item's message, then stores the result of
   * activity.startSupportActionMode as actionMode.
   */
  @Override
  public void startSelection(ChatMessageItem item) {
    if (activity.actionMode == null) {
      activity.selectionListener.toggleSelection(item.getMessage());

      activity.messagesList.getAdapter().notifyDataSetChanged();
      activity.actionMode = activity.startSupportActionMode(activity.actionModeCallback);
    }
  }

  public void clearSelection() {
    selectedMessages.clear();
  }
}
