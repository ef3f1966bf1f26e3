/*
 * Callbacks for a tap and a long press on an item view with its data; a long press returns a
 * boolean.
 */
package kz.prirodor.messenger.listeners;

import android.view.View;

public interface ItemActionListener {
    void onItemClick(View v, Object data);

    boolean onItemLongClick(View v, Object data);
}
