/*
 * A bitmap drawable that remembers which thumbnail load task produced it. It holds the task only
 * weakly, so the task can still be garbage-collected.
 */
package kz.prirodor.messenger.ui.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

class AsyncBitmapDrawable extends BitmapDrawable {

    private final WeakReference<ThumbnailLoadTask> taskRef;

    public AsyncBitmapDrawable(Resources resources, Bitmap bitmap, ThumbnailLoadTask task) {
        super(resources, bitmap);
        taskRef = new WeakReference<>(task);
    }

    /**
     * Returns null once the task has been collected.
     */
    public ThumbnailLoadTask getTask() {
        return taskRef.get();
    }

}
