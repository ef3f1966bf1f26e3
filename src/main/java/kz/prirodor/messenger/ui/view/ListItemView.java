/*
 * Shows one contact or chat row and loads its avatar. bind fills the name, online dot and
 * selection background, then shows the avatar. The avatar comes from BitmapCache at once, or else
 * from a ThumbnailLoadTask held inside an AsyncBitmapDrawable set on the ImageView. Because the
 * drawable carries the task, showAvatar and reset can later find it and cancel it. A recycled row
 * therefore never shows an avatar that finished loading for an earlier item.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Chatable;
import kz.salem.R;

/**
 * Row root of contact_item: a contact or chat with its name, letter avatar and online dot. The
 * avatar is loaded by ThumbnailLoadTask unless it is already cached.
 */
public class ListItemView extends LinearLayout {

    /**
     * The item last passed to bind; null after reset.
     */
    private Chatable listItem;

    private ImageView avatarView;
    private TextView nameView;
    private View onlineView;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child views are looked up once, after inflation, so bind and reset rely on the layout
     * having been inflated before they are called.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.contact_avatar);
        nameView = (TextView) findViewById(R.id.contact_name);
        onlineView = findViewById(R.id.contact_online);
    }

    public Chatable getListItem() {
        return listItem;
    }

    /**
     * Shows the item with its online state; membership in selected is the
     * row's selection.
     */
    public void bind(Chatable item, Set selected) {
        listItem = item;
        nameView.setText(item.getDisplayName());
        onlineView.setVisibility(item.isOnline() ? VISIBLE : GONE);
        // Selection is decided by the set's contains, so it depends on how Chatable defines
        // equality; a row whose item is not in the set gets a transparent background.
        setBackgroundColor(selected.contains(item) ? getResources().getColor(R.color.chat_item_selected) : Color.TRANSPARENT);
        showAvatar(item);
    }

    /**
     * Called when the row is recycled: a running avatar task is cancelled so it cannot land on
     * the next item.
     */
    public void reset() {
        // Only an AsyncBitmapDrawable can carry a task; a plain cached bitmap has nothing to
        // cancel.
        Drawable current = avatarView.getDrawable();
        if (current instanceof AsyncBitmapDrawable && ((AsyncBitmapDrawable) current).getTask() != null) {
            ((AsyncBitmapDrawable) current).getTask().cancel(true);
        }
        listItem = null;
        // Clearing the drawable also drops the task reference, so a later showAvatar starts fresh.
        avatarView.setImageDrawable(null);
    }

    private void showAvatar(Chatable item) {
        // A 48 dp avatar converted to pixels, so the cache lookup and the loading task use the
        // same size on every screen density.
        final int size = UiNotifier.dpToPx(48);
        Bitmap bitmap = BitmapCache.getInstance().loadAvatar(item, size, true);
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
            // Clears the placeholder background that an earlier pending load may have set on this
            // recycled view.
            avatarView.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        // A task already loading this item is left running; one loading another item is cancelled.
        Drawable current = avatarView.getDrawable();
        if (current instanceof AsyncBitmapDrawable) {
            ThumbnailLoadTask running = ((AsyncBitmapDrawable) current).getTask();
            if (running != null) {
                // Compared by identity, so a rebind with the same object while its load is running
                // starts no second task; an equal but separate object still cancels and reloads.
                if (running.item == item) {
                    return;
                }
                running.cancel(true);
            }
        }

        // Placeholder background shown while the avatar loads.
        avatarView.setBackgroundColor(0xaaeeeeee);
        ThumbnailLoadTask task = new ThumbnailLoadTask(this, avatarView);
        task.item = item;
        // The drawable is set before execute, so the running task is already visible through
        // getDrawable to any bind or reset that comes next.
        avatarView.setImageDrawable(new AsyncBitmapDrawable(getResources(), null, task));
        try {
            // If the executor refuses the task, the row keeps its placeholder and no avatar is
            // loaded for it.
            task.execute(item);
        } catch (RejectedExecutionException ignored) {
        }
    }

}
