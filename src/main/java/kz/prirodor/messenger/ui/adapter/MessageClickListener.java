package kz.prirodor.messenger.ui.adapter;

import android.view.View;

import kz.prirodor.messenger.ui.view.ChatMessageItem;

class MessageClickListener implements View.OnClickListener
{
    final MessageListAdapter adapter;

    final View item;

    MessageClickListener(MessageListAdapter adapter, View item)
    {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view)
    {
        if (adapter.selectionListener != null)
        {
            // Uses the captured row, which must be a ChatMessageItem; a click adds it to the
            // selection or takes it out.
            adapter.selectionListener.toggleSelected((ChatMessageItem) item);
        }
    }
}
