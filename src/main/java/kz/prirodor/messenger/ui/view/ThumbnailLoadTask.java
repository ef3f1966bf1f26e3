/*
 * Loads a chat's avatar from the bitmap cache at 48dp in the background and sets it on an image
 * view, clearing the view's background color. The view is held weakly, so a task that outlives its
 * view does nothing when it finishes.
 */
package kz.prirodor.messenger.ui.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Chatable;

class ThumbnailLoadTask extends AsyncTask<Chatable, Void, Bitmap> {

    Chatable item = null;
    final ListItemView itemView;

    private final WeakReference<ImageView> imageRef;

    public ThumbnailLoadTask(ListItemView itemView, ImageView view) {
        this.itemView = itemView;
        this.imageRef = new WeakReference<>(view);
    }

    protected Bitmap loadBitmap(Chatable... items) {
        // Only the first argument is used, so execute must be given at least one item.
        return BitmapCache.getInstance().loadAvatar(items[0], UiNotifier.dpToPx(48));
    }

    protected void showBitmap(Bitmap bitmap) {
        // A null bitmap leaves the view untouched.
        if (bitmap != null) {
            final ImageView view = imageRef.get();
            if (view != null) {
                view.setImageBitmap(bitmap);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Chatable... items) {
        return loadBitmap(items);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

}
