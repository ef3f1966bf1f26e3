/*
 * Checks MediaFiles' image handling against files the test writes itself. It covers EXIF
 * orientation read from a stream, and an attached photo that is scaled, turned upright and given a
 * preview. It also covers decoding at a target size with a power-of-two sample and the bitmap
 * cache, and FileNames refusing a path for one kind of downloads URI. image() writes a solid blue
 * bitmap as JPEG or PNG and may add an orientation tag; size() decodes a file fully to report its
 * dimensions.
 */
package kz.prirodor.messenger.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 8 rules: EXIF orientation, sample size and scaling of attached and shown images; the path of a picked download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFilesTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Setup and login run before each test; the attachment test builds its contact, chat and
        // message on top of them.
        AppHost.setUp();
        AppHost.logIn("77010000001", "pw", "100", "Me");
        // Every image the tests write goes under the app's cache directory.
        dir = AppHost.app().getCacheDir();
    }

    /** A w x h image written as JPEG or PNG, with the EXIF orientation tag when given. */
    private File image(String name, int w, int h, Bitmap.CompressFormat format, String orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(format, 90, out);
        }
        // The tag is written into the already compressed file; the PNG cases pass null, so only
        // JPEGs carry one.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return f;
    }

    private static String size(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            // Decoded at full size, so the result is the file's own dimensions.
            Bitmap b = BitmapFactory.decodeStream(in);
            return b.getWidth() + "x" + b.getHeight();
        }
    }

    private static int orientation(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return MediaFiles.readOrientation(in);
        }
    }

    @Test
    public void orientationComesFromTheExifTag() throws Exception {
        // Pairs of EXIF tag and expected degrees; "2" is a mirrored orientation, which reads as no
        // turn.
        String[][] cases = {{"1", "0"}, {"3", "180"}, {"6", "90"}, {"8", "270"}, {"2", "0"}};
        for (String[] c : cases)
            assertEquals("tag " + c[0], Integer.parseInt(c[1]), orientation(image("o" + c[0] + ".jpg", 8, 4, Bitmap.CompressFormat.JPEG, c[0])));
        // With no tag, both a JPEG and a PNG read as 0.
        assertEquals(0, orientation(image("plain.jpg", 8, 4, Bitmap.CompressFormat.JPEG, null)));
        assertEquals(0, orientation(image("plain.png", 8, 4, Bitmap.CompressFormat.PNG, null)));
    }

    @Test
    public void attachedImageIsScaledRotatedAndShownAtTheTargetSize() throws Exception {
        Contact ann = ContactsManager.getInstance().getOrCreateContact("77011112233");
        ann.setSystemId("201");
        Chat chat = ChatManager.getInstance().getOrCreateChat(ann.getId(), false);
        Message m = chat.createMessage();
        m.setType(MessageType.IMAGE);

        // 2400x1200 turned a quarter: scaled to 1920 on the long side, then rotated upright.
        File stored = MediaFiles.importImage(m, Uri.fromFile(image("photo.jpg", 2400, 1200, Bitmap.CompressFormat.JPEG, "6")));
        // 2400x1200 scaled by 1920/2400 gives 1920x960, and the 90-degree turn from tag 6 makes it
        // 960x1920.
        assertEquals("960x1920", size(stored));
        // The message records the upright size, not the source's.
        assertEquals("960x1920", m.getIntProperty("width", 0) + "x" + m.getIntProperty("height", 0));
        // The preview keeps the same 1:2 shape.
        assertEquals("32x64", size(MediaFiles.getPreviewFile(m)));

        // Shown at 300: decoded with a sample size that keeps it above 300, then scaled to it.
        Bitmap shown = MediaFiles.loadBitmap(m, 300, false);
        // The stored 960x1920 with its long side brought to 300 is 150x300.
        assertEquals("150x300", shown.getWidth() + "x" + shown.getHeight());
        // The second call returns the very same object, so it is served from the cache rather than
        // decoded again.
        assertSame(shown, MediaFiles.loadBitmap(m, 300, true));

        // No scaling up: at 4000 the stored image comes back as it is.
        BitmapCache.getInstance().getCache().evictAll();
        Bitmap full = MediaFiles.loadBitmap(m, 4000, false);
        assertEquals("960x1920", full.getWidth() + "x" + full.getHeight());
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatStaysAboveTheTarget() throws Exception {
        // calcSampleSize is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method calc = MediaFiles.class.getDeclaredMethod("calcSampleSize", int.class, int.class, int.class);
        calc.setAccessible(true);
        // Each case is width, height, target and expected sample. They require the largest power
        // of two that keeps the shorter side above the target: 3000 at 500 takes 4, since 3000/4 =
        // 750 but 3000/8 = 375. 400 at 100 takes 2, since 400/4 = 100 is no longer above it.
        int[][] cases = {{3000, 4000, 500, 4}, {600, 800, 500, 1}, {400, 8000, 100, 2}};
        for (int[] c : cases)
            assertEquals(c[0] + "x" + c[1], c[3], (int) (Integer) calc.invoke(null, c[0], c[1], c[2]));
    }

    @Test
    public void aDownloadOfNewerPlatformsWithAPrefixedIdGivesNoPath() {
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        // Registers a documents provider for the downloads authority, so the URI built below
        // resolves to a known provider.
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        // The document id carries a prefix instead of a bare number, and getPathFromUri must give
        // null for it.
        assertNull(FileNames.getPathFromUri(DocumentsContract.buildDocumentUri(downloads, "msf:42")));
    }
}
