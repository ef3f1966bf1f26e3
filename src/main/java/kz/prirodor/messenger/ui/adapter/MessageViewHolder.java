/*
 * Plain view holder for a message row; getView returns the row view so the adapter can cast it to
 * StatusListener.
 */
package kz.prirodor.messenger.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MessageViewHolder extends RecyclerView.ViewHolder
{
    public MessageViewHolder(View itemView) {
        super(itemView);
    }

    public View getView()
    {
        return itemView;
    }
}
