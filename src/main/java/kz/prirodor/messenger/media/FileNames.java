/*
 * Turns a content or file Uri into a filesystem path and maps between file names and MIME types.
 * getPathFromUri first checks for a document Uri and picks a branch by its provider authority. It
 * then rebuilds a query Uri and reads the "_data" column through getDataColumn. Other Uris fall
 * back to their scheme. MIME lookups check the small local table before the platform MimeTypeMap,
 * in both directions.
 */
package kz.prirodor.messenger.media;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

import kz.prirodor.messenger.SalemApplication;

public class FileNames
{
    /**
     * Entries here take precedence over MimeTypeMap in both getMimeType and getExtensionFromMime.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        MIME_TYPES.put("aac", "audio/aac");
    }

    /**
     * Returns the "_data" value of the first matching row. It gives null when the resolver returns
     * no cursor or no rows. The finally block closes the cursor on every path, including
     * exceptions.
     */
    public static String getDataColumn(final Context context, final Uri uri, final String selection, final String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null)
                return null;
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPathFromUri(final Uri uri)
    {
        // Stays null when no branch recognises the Uri.
        String filePath = null;
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitKat && DocumentsContract.isDocumentUri(SalemApplication.appContext, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as "primary:DCIM/a.jpg" splits into the volume "primary" and
                // the relative path. Other volumes leave the path null.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Newer platforms give ids such as "msf:12" or "raw:/path"; only a plain number is looked up.
                if (id.matches("\\d+")) {
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = getDataColumn(SalemApplication.appContext, contentUri, null, null);
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // An id such as "image:57" selects the Images table and queries the row with _id
                // 57. Types other than image, video and audio leave contentUri null and skip the
                // query.
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;
                switch(type) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                }
                final String selection = "_id=?";
                final String[] selectionArgs = {split[1]};
                if (contentUri != null)
                    filePath = getDataColumn(SalemApplication.appContext, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content Uri, not a document Uri, is queried as it stands.
            filePath = getDataColumn(SalemApplication.appContext, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Drops the ".enc" suffix before taking the extension, so "voice.aac.enc" resolves through
     * "aac" to "audio/aac".
     */
    public static String getMimeType(final String fileName)
    {
        String type = null;
        String name = fileName;
        // Encrypted files carry an extra ".enc" suffix.
        if (name.endsWith(".enc"))
            name = name.substring(0, name.length() - 4);
        final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        if (extension != null)  {
            if (MIME_TYPES.containsKey(extension))
                type = MIME_TYPES.get(extension);
            else
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Matches the MIME type case-insensitively against the local table first, so "AUDIO/AAC" gives
     * "aac", then asks MimeTypeMap.
     */
    public static String getExtensionFromMime(final String mime)
    {
        for (final Map.Entry<String, String> entry : MIME_TYPES.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(mime))
                return entry.getKey();
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }

    /**
     * Each check compares only the Uri's authority with the platform provider's fixed authority.
     */
    public static boolean isExternalStorageDocument(final Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(final Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(final Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
