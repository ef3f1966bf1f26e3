/*
 * RecyclerView adapter that shows chat messages read from a database cursor. getItemViewType reads
 * each row's status to pick the sent (0) or received (1) layout. bindMessage turns the row into a
 * Message, kept in a small LRU cache of soft references keyed by the row's "_id", and hands it to
 * the row view's StatusListener. changeCursor registers a MessageObserver so that cursor changes
 * refresh the whole list, and each row gets click and long-click handlers that drive the
 * MessageSelectionListener.
 */
package kz.prirodor.messenger.ui.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;

import kz.prirodor.messenger.listeners.MessageSelectionListener;
import kz.prirodor.messenger.listeners.StatusListener;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;
import kz.salem.R;

public class MessageListAdapter extends RecyclerView.Adapter
{
    private final DataSetObserver observer = new MessageObserver(this);

    private Cursor cursor;

    /**
     * Holds at most 32 entries; each value is a SoftReference, so the GC may clear a Message, and
     * loadMessage then rebuilds it from the cursor.
     */
    private final LruCache
            messageCache = new LruCache(32);

    MessageSelectionListener selectionListener;

    public MessageListAdapter(MessageSelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
        if (cursor != null)
        {
            cursor.registerDataSetObserver(observer);
        }
    }

    /**
     * Closes and unregisters the previous cursor before taking the new one, so only the current
     * cursor notifies this adapter; the new cursor must not be null, as it is registered at once.
     */
    public void changeCursor(Cursor cursor)
    {
        if (this.cursor != null)
        {
            this.cursor.unregisterDataSetObserver(observer);
            this.cursor.close();
        }
        this.cursor = cursor;
        this.cursor.registerDataSetObserver(observer);
    }

    @SuppressWarnings("unchecked")
    private Message loadMessage(String key, Cursor cursor)
    {
        Message message = null;
        // A hit only counts if the soft reference still holds its Message.
        SoftReference<Message> ref = (SoftReference<Message>) messageCache.get(key);
        if (ref != null)
        {
            message = ref.get();
        }

        if (message == null)
        {
            // On a miss or a cleared entry the Message is built from the cursor's current row, so
            // the cursor must already sit on the row for this key.
            message = Message.fromCursor(cursor);

            ref = new SoftReference<Message>(message);
            messageCache.put(key, ref);
        }

        return message;
    }

    @Override
    public int getItemCount()
    {
        if (cursor != null)
        {
            Log.d("AS", "Count:" + cursor.getCount());
            return cursor.getCount();
        } else
        {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    /**
     * viewType comes from getItemViewType: 0 inflates the sent layout, 1 the received one, and any
     * other value throws.
     */
    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        switch (viewType)
        {
        case 0:
            {
                view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_message_item_sent, parent, false);
                break;
            }
        case 1:
            {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_message_item_received, parent, false);
                break;
            }
        default:
            {
                throw new IllegalArgumentException("Unsupported message type given to MessageListAdapter");
            }
        }

        view.setOnClickListener(new MessageClickListener(this, view));
        view.setOnLongClickListener(new MessageLongClickListener(this, view));

        return new MessageViewHolder(view);
    }

    public void recycleHolder(MessageViewHolder holder)
    {
        StatusListener listener = (StatusListener)holder.getView();
        listener.onReset();
    }

    // Binds the message at the given cursor position, loading it through the cache
    public void bindMessage(MessageViewHolder holder, int position)
    {
        if( cursor != null )
        {
            // Moves the shared cursor to the row first, since getItemViewType may have moved it
            // elsewhere and loadMessage reads the current row; a null cursor binds nothing.
            if( cursor.moveToPosition(position) )
            {
                Message message = loadMessage(
                        cursor.getString(cursor.getColumnIndexOrThrow("_id")), cursor
                );

                StatusListener listener = (StatusListener)holder.getView();
                listener.onBind(message, selectionListener);

            } else
            {
                throw new IllegalStateException("Unexpected position: " + position);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder)holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((MessageViewHolder)holder);
    }

    // Adapter requests type of message at particular position in order to know
    // which MessageViewHolder to create (with proper layout, etc.)
    @Override
    public final int getItemViewType(int position)
    {
        int type = 0;
        if( cursor != null )
        {
            if (cursor.moveToPosition(position))
            {
                MessageStatus messageStatus = MessageStatus.fromCode(cursor.getInt(
                        cursor.getColumnIndexOrThrow("status")
                ));

                // Example: a status code whose MessageStatus reports isReceived gives 1, the
                // received layout; every other status gives 0. With no cursor every row is type 0.
                type = messageStatus.isReceived() ? 1 : 0;
            } else
            {
                throw new IllegalStateException("Unexpected position!");
            }
        }

        return type;
    }

    /**
     * Closes and drops the cursor, after which getItemCount returns 0.
     */
    public void releaseCursor()
    {
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }
}
