/*
 * Forwards a tap on a contact row to the adapter's ItemActionListener along with the row's list
 * item; the adapter attaches it only when that listener is set.
 */
package kz.prirodor.messenger.ui.adapter;

import android.view.View;

import kz.prirodor.messenger.ui.view.ListItemView;

class ContactClickListener implements View.OnClickListener
{
    final ContactListAdapter adapter;

    ContactClickListener(ContactListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view)
    {
        adapter.listener.onItemClick(view, ((ListItemView)view).getListItem());
    }
}
