/*
 * Long-press handler for a message row that starts selection with the row captured at creation,
 * cast to ChatMessageItem. It returns true even when no selection listener is set, so the long
 * press is always consumed.
 */
package kz.prirodor.messenger.ui.adapter;

import android.view.View;

import kz.prirodor.messenger.ui.view.ChatMessageItem;

class MessageLongClickListener implements View.OnLongClickListener
{
    final MessageListAdapter adapter;

    final View item;

    MessageLongClickListener(MessageListAdapter adapter, View item)
    {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View view)
    {
        if (adapter.selectionListener != null)
        {
            // A long press starts the selection with the row.
            adapter.selectionListener.startSelection((ChatMessageItem) item);
        }
        return true;
    }
}
