/*
 * Builds an outgoing media message on a background thread started by
 * MessageHandler.startMediaSend. It creates the message in the chat and fills it from the URI
 * according to the media type. It then attaches any preview file as Base64, stores the message and
 * refreshes the UI. Finally it hands the message to MessageHandler.checkMediaUpload, which either
 * asks the server for a file id or resumes sending.
 */
package kz.prirodor.messenger.media;

import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;
import kz.prirodor.messenger.model.MessageType;

final class MediaSendThread extends Thread {
    final Chat room;
    final MessageType mediaType;
    final Uri mediaUri;
    
    MediaSendThread(Chat roomToSend, MessageType type, Uri uri) {
        room = roomToSend;
        mediaType = type;
        mediaUri = uri;
    }

    @Override
	public void run() {
        Message msg = room.createMessage();
        msg.setType(mediaType);
        // Only GEO sets SEND_PENDING here, because a location has no file to import. For other
        // types the status is whatever room.createMessage and the MediaFiles call leave on the
        // message.
        switch (mediaType) {
            case GEO:
                // The coordinates and zoom come from the URI query string; a missing parameter
                // yields null.
                msg.setProperty ("latitude", mediaUri.getQueryParameter("latitude"));
                msg.setProperty ("longitude", mediaUri.getQueryParameter("longitude"));
                msg.setProperty ("zoom", mediaUri.getQueryParameter("zoom"));
                msg.setStatus(MessageStatus.SEND_PENDING);
                break;
            case RECORD:
                MediaFiles.importFile(msg, new File(mediaUri.getPath()));
                break;
            case IMAGE:
                MediaFiles.importImage(msg, mediaUri);
                break;
            case AUDIO:
                MediaFiles.saveFromUri(msg, mediaUri);
                break;
            case VIDEO:
                MediaFiles.saveVideoFromUri(msg, mediaUri);
                break;
            case FILE:
                MediaFiles.copyFromUri(msg, mediaUri);
                break;
        }
    
        File previewFile = MediaFiles.getPreviewFile(msg);
        
        // Attach an existing preview inline as Base64
        if (previewFile.exists()) {
            try {
                BufferedInputStream previewStream = new BufferedInputStream(new FileInputStream(previewFile));
                try {
                    // The buffer is sized to the whole file, so the preview goes out as one Base64
                    // string.
                    byte [] preview = new byte[(int) previewFile.length()];

                    previewStream.read(preview, 0, preview.length);
                    msg.setProperty ("preview", Base64.encodeToString(preview, Base64.DEFAULT));
                } finally {
                    previewStream.close();
                }
            } catch (IOException e) {
                // If the read fails, the message has no preview property but is still stored and
                // sent.
                e.printStackTrace();
            }
        }
        
        // The message is inserted before the upload check so that later updateMessage calls, such
        // as those in MediaCheckListener, change an existing row.
        StorageDatabase.getInstance().insertMessage(msg);
        UiNotifier.notifyChanged();
        MessageHandler.checkMediaUpload(msg);
    }
}
