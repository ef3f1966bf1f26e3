package kz.prirodor.messenger.ui.adapter;

import android.database.DataSetObserver;

/**
 * {@link android.database.DataSetObserver} that is registered with the cursor
 * of a {@link MessageListAdapter} to refresh that adapter.
 */
class MessageObserver extends DataSetObserver
{
    final MessageListAdapter adapter;

    MessageObserver(MessageListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // Content changes and invalidation both rebind every row, since the cursor callback names
        // no position.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        adapter.notifyDataSetChanged();
    }
}
