/*
 * Builds square avatar bitmaps for chat entries and keeps them in one shared LRU cache limited to
 * an eighth of the heap. A contact's avatar is its profile photo, decoded at a reduced sample
 * size, rotated by its orientation and center-cropped. Without a readable photo, a colored tile
 * showing the name's first letter is drawn instead. Entries are keyed by contact id or name plus
 * size, so each size is cached separately, and with cacheOnly set a miss returns null without
 * decoding or drawing.
 */
package kz.prirodor.messenger.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.model.Chatable;
import kz.prirodor.messenger.model.Contact;

public class BitmapCache {
    private final ArrayList loadedSizes = new ArrayList();
    private android.support.v4.util.LruCache cache;

    private BitmapCache() {
        // an eighth of the available memory, in kilobytes
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Measured in kilobytes, the same unit BitmapLruCache.sizeOf reports, so cached bitmaps
        // may total up to one eighth of the maximum heap.
        int maxSize = maxMemory / 8;
        cache = new BitmapLruCache(this, maxSize);
        cache.evictAll();
    }

    /**
     * Picks the largest power of two that still leaves both decoded sides at least reqSize. For
     * 4000x3000 at reqSize 500 the halves are 2000x1500, and the loop goes 1, 2, 4. It stops
     * because 1500/4 = 375 is not above 500, so the decode is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqSize || width > reqSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqSize && (halfWidth / inSampleSize) > reqSize) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static int colorForName(String name) {
        if (name.length() == 0)
            return 0xFF202020;

        // Masking to an unsigned 32-bit value keeps the remainder non-negative, so every name maps
        // to one of the 11 colors: "A" hashes to 65, and 65 % 11 = 10 picks the last. An empty
        // name gets the fixed color above instead.
        final long hash = (name.hashCode() & 0xffffffffL);
        final int[] colors = {0xFFe91e63, 0xFF9c27b0, 0xFF673ab7, 0xFF3f51b5, 0xFF5677fc, 0xFF03a9f4,
                0xFF00bcd4, 0xFF009688, 0xFFff5722, 0xFF795548, 0xFF607d8b};
        return colors[(int) (hash % colors.length)];
    }

    /**
     * On a miss, unless cacheOnly is set, this tries the profile photo, falls back to the lettered
     * tile and stores the result under the contact key. A fallback tile therefore ends up cached
     * under both its generic key and this one.
     */
    private Bitmap loadContactBitmap(Contact contact, int reqSize, boolean cacheOnly) {
        Bitmap bitmap;
        final String key = contactKey(contact, reqSize);
        bitmap = (Bitmap) cache.get(key);

        if (bitmap == null && !cacheOnly) {
            if (contact.getProfilePhoto() != null)
                bitmap = loadUriBitmap(Uri.parse(contact.getProfilePhoto()), reqSize);

            if (bitmap == null)
                bitmap = loadGenericBitmap(contact.getDisplayName(), reqSize, cacheOnly);

            cache.put(key, bitmap);
        }
        return bitmap;
    }

    private String genericKey(String name, int reqSize) {
        synchronized (loadedSizes) {
            if (!loadedSizes.contains(reqSize))
                loadedSizes.add(reqSize);
        }
        return "generic_" + name + "_" + String.valueOf(reqSize);
    }

    private String contactKey(Contact contact, int reqSize) {
        synchronized (loadedSizes) {
            if (!loadedSizes.contains(reqSize))
                loadedSizes.add(reqSize);
        }
        return "contact_" + contact.getId() + "_" + String.valueOf(reqSize);
    }

    private static volatile BitmapCache instance = null;

    /**
     * The volatile field lets the unlocked first read see only a fully built instance, and the
     * locked second check ensures a single BitmapCache is created.
     */
    public static BitmapCache getInstance() {
        BitmapCache localInstance = instance;
        if (localInstance == null) {
            synchronized (BitmapCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BitmapCache();
                }
            }
        }
        return localInstance;
    }

    /**
     * Fills the rectangle and draws the uppercased letter in near-white, sized to 80% of the
     * rectangle's width and centered horizontally by its measured width. The baseline sits half
     * the glyph's bound height below the middle, so the glyph looks vertically centered.
     */
    private void drawLetter(Canvas canvas, String letter, int color, int x0, int y0, int x1, int y1) {
        letter = letter.toUpperCase(Locale.getDefault());
        final Paint paint = new Paint();
        final Paint textPaint = new Paint();
        paint.setColor(color);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFAFAFA);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextSize((float) ((x1 - x0) * 0.8));
        Rect textBounds = new Rect();
        Rect rect = new Rect(x0, y0, x1, y1);
        canvas.drawRect(rect, paint);

        textPaint.getTextBounds(letter, 0, 1, textBounds);
        float textWidth = textPaint.measureText(letter);
        float textX = (x0 + x1) / 2 - textWidth / 2;
        int textY = (y0 + y1) / 2;

        canvas.drawText(letter, textX, textY + textBounds.height() / 2, textPaint);
    }

    /**
     * Because inJustDecodeBounds is set, only the image dimensions are read and no pixels are
     * decoded. The stream is then closed, so loadUriBitmap must open a second one for the real
     * decode. A uri that cannot be opened throws FileNotFoundException to the caller.
     */
    private int calculateSampleSize(Uri uri, int reqSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream = SalemApplication.appContext.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return calculateInSampleSize(options, reqSize);
    }

    /**
     * Scales src by the larger ratio so its shorter side fills reqSize, then centers it and clips
     * the overflow. For 1000x750 at 500 the ratio is about 0.667, giving roughly 667x500 placed at
     * left ≈ -83. src is recycled here, so callers must not use it afterward.
     */
    public Bitmap centerCrop(Bitmap src, int reqSize) {
        final int sourceWidth = src.getWidth();
        final int sourceHeight = src.getHeight();
        final float ratio = Math.max((float) reqSize / sourceHeight, (float) reqSize / sourceWidth);
        final float scaledWidth = sourceWidth * ratio;
        final float scaledHeight = sourceHeight * ratio;
        final float left = (reqSize - scaledWidth) / 2;
        final float top = (reqSize - scaledHeight) / 2;
        final RectF destRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        final Bitmap bmp = Bitmap.createBitmap(reqSize, reqSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(src, null, destRect, null);
        if (!src.isRecycled())
            src.recycle();
        return bmp;
    }

    /**
     * Returns null for a null uri, a missing or inaccessible image, or a failed decode. Otherwise
     * the image is decoded at the sampled size, rotated, and center-cropped to reqSize by reqSize.
     */
    public Bitmap loadUriBitmap(Uri uri, int reqSize) {
        if (uri != null) {
            InputStream stream = null;
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = calculateSampleSize(uri, reqSize);

                stream = SalemApplication.appContext.getContentResolver().openInputStream(uri);
                if (stream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                    if (bitmap != null) {
                        int rotation = MediaFiles.readOrientationFromUri(uri);
                        bitmap = MediaFiles.rotate(bitmap, rotation);
                        bitmap = centerCrop(bitmap, reqSize);
                        return bitmap;
                    }
                }

            } catch (SecurityException e) {
                // no access to the image, no bitmap
            } catch (FileNotFoundException e) {
                // missing image, no bitmap
            } finally {
                try {
                    if (stream != null)
                        stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The letter comes from the trimmed name, or "X" when the name is blank, but the color and
     * cache key use the untrimmed name. So " Ann" and "Ann" share a letter yet may differ in
     * color.
     */
    public Bitmap loadGenericBitmap(String name, int reqSize, boolean cacheOnly) {
        Bitmap bitmap;
        String key = genericKey(name, reqSize);
        bitmap = (Bitmap) cache.get(key);

        if (bitmap == null && !cacheOnly) {
            bitmap = Bitmap.createBitmap(reqSize, reqSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            String letter;
            String trimmed = name.trim();
            if (trimmed.length() == 0) {
                letter = "X";
            } else {
                letter = trimmed.substring(0, 1);
            }

            drawLetter(canvas, letter, colorForName(name), 0, 0, reqSize, reqSize);
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    public Bitmap loadAvatar(Chatable chatable, int reqSize) {
        return loadAvatar(chatable, reqSize, false);
    }

    /**
     * Contacts take the photo path; every other Chatable gets a lettered tile from its display
     * name.
     */
    public Bitmap loadAvatar(Chatable chatable, int reqSize, boolean cacheOnly) {
        Bitmap bitmap;
        if (chatable instanceof Contact) {
            bitmap = loadContactBitmap((Contact) chatable, reqSize, cacheOnly);
        } else {
            bitmap = loadGenericBitmap(chatable.getDisplayName(), reqSize, cacheOnly);
        }
        return bitmap;
    }

    public android.support.v4.util.LruCache getCache() {
        return cache;
    }


}
