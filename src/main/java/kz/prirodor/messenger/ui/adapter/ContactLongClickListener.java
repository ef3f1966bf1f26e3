/*
 * Forwards a long press on a contact row to the adapter's ItemActionListener with the row's list
 * item, and returns that listener's answer as the consumed flag.
 */
package kz.prirodor.messenger.ui.adapter;

import android.view.View;

import kz.prirodor.messenger.ui.view.ListItemView;

class ContactLongClickListener implements View.OnLongClickListener
{
    final ContactListAdapter adapter;

    ContactLongClickListener(ContactListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View view)
    {
        return adapter.listener.onItemLongClick(view, ((ListItemView)view).getListItem());
    }
}
