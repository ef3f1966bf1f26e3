/*
 * Drives the contextual action bar shown while chat messages are selected. onCreateActionMode
 * inflates the selection menu, saves the status bar colour and darkens the bar. The delete item
 * opens ChatActivity's delete dialog for the selection and ends the mode. However the mode ends,
 * onDestroyActionMode clears the selection and restores the colour. Shares ChatActivity's
 * actionMode, selectionListener and messagesList, and sets actionMode to null on teardown.
 */
package kz.prirodor.messenger.ui.activities;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Set;

import kz.salem.R;

class ChatActionModeCallback implements ActionMode.Callback {

  final ChatActivity activity;
  /**
   * Set in onCreateActionMode and read in resetSelection, both only on Lollipop and later; below
   * that it is never written and stays 0.
   */
  private int savedStatusBarColor;

  ChatActionModeCallback(ChatActivity activity) {
    this.activity = activity;
  }

  /**
   * Teardown: empties the selection, restores the saved status bar colour and nulls actionMode, so
   * startSelection can start a new mode.
   */
  private void resetSelection() {
    activity.selectionListener.clearSelection();
    // Rebinds every row after the selection is emptied, so no row keeps a selected look.
    activity.messagesList.getAdapter().notifyDataSetChanged();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.getWindow().setStatusBarColor(savedStatusBarColor);
    }
    activity.actionMode = null;
  }

  // Finishes the action mode once nothing is selected any more.
  public void updateSelectionMenu(Menu menu) {
    final Set items = activity.selectionListener.getSelectedItems();

    // onCreateActionMode calls this while startSupportActionMode is still running, before its
    // result is stored, so actionMode can be null here.
    if (activity.actionMode != null) {
      int selectedCount = items.size();
      if (selectedCount == 0) {
        activity.actionMode.finish();
      }
    }
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    mode.getMenuInflater().inflate(R.menu.menu_selected_messages, menu);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      savedStatusBarColor = activity.getWindow().getStatusBarColor();
      activity.getWindow().setStatusBarColor(Color.DKGRAY);
    }
    updateSelectionMenu(menu);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returns false because nothing in the menu changes after it is created.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    boolean processed = false;

    switch (item.getItemId()) {
      case R.id.cab_delete:
        activity.showDeleteMessagesDialog(activity.chat,
                activity.selectionListener.getSelectedItems());
        processed = true;
        activity.actionMode.finish();
        break;
    }
    return processed;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    resetSelection();
  }
}
