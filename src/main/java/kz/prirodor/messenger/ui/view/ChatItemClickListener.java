package kz.prirodor.messenger.ui.view;

import android.view.View;

class ChatItemClickListener implements View.OnClickListener {

    final ChatMessageItem item;

    ChatItemClickListener(ChatMessageItem item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // In selection mode a tap selects or deselects the item instead of calling handleClick.
        if (item.selectionListener.isSelectionMode()) {
            item.selectionListener.toggleSelected(item);
        } else {
            item.handleClick();
        }
    }
}
