/*
 * Measures each entry as its bitmap's pixel bytes divided by 1024, so the maxSize passed in is a
 * kilobyte budget; a 48x48 ARGB_8888 bitmap counts as 9.
 */
package kz.prirodor.messenger.cache;

import android.graphics.Bitmap;

class BitmapLruCache extends android.support.v4.util.LruCache {
    final BitmapCache owner;

    BitmapLruCache(BitmapCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    protected int bitmapSize(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    // size of an entry, in kilobytes
    @Override
    protected int sizeOf(Object key, Object value) {
        return bitmapSize((String) key, (Bitmap) value);
    }
}
