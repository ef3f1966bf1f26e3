/*
 * Bitmap drawable that keeps a weak link to the task loading its image, so a view's pending load
 * can be found from the drawable it shows.
 */
package kz.prirodor.messenger.media;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

class AsyncBitmapDrawable extends BitmapDrawable {
    private final WeakReference taskRef;

    public AsyncBitmapDrawable(Resources res, Bitmap bitmap,
            BitmapLoadTask bitmapWorkerTask) {
        super(res, bitmap);
        taskRef = new WeakReference(bitmapWorkerTask);
    }

    /**
     * Returns null once the task has been garbage-collected.
     */
    public BitmapLoadTask getTask() {
        return (BitmapLoadTask)taskRef.get();
    }
}
