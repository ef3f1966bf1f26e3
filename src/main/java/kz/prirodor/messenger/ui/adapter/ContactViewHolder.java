/*
 * View holder for a contact row; getView returns the item view cast back to the ListItemView it
 * was created with.
 */
package kz.prirodor.messenger.ui.adapter;

import android.support.v7.widget.RecyclerView;

import kz.prirodor.messenger.ui.view.ListItemView;

public class ContactViewHolder extends RecyclerView.ViewHolder
{
    public ContactViewHolder(ListItemView itemView) {
        super(itemView);
    }

    public ListItemView getView()
    {
        return (ListItemView)itemView;
    }
}
