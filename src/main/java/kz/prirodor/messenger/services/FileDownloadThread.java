/*
 * Downloads one message's media file on its own thread and reports progress into the message.
 * run() sets the media state to 0, then calls MapDownloader.download with the media file, a value
 * derived from the "file_id" param (default "0") and itself as progress listener. When that
 * returns true, it marks the message RECEIVED, may evict its cached bitmap and saves it to the
 * database.
 */
package kz.prirodor.messenger.services;

import java.io.IOException;

import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;
import kz.prirodor.messenger.model.MessageType;

public class FileDownloadThread extends Thread implements ProgressListener
{
    private Message message;

    /**
     * Last progress value pushed to the message; null until the first update.
     */
    Integer progress = null;

    /**
     * The message points back at this thread until run() finishes.
     */
    public FileDownloadThread(Message message)
    {
        this.message = message;
        message.setThread(this);
    }

    @Override
    public boolean updateProgress(Integer newProgress)
    {
        // Returns false once this thread is interrupted, without touching the message, so the
        // interruption is reported back through the listener call.
        if(!isInterrupted())
        {
            if(progress != newProgress)
            {
                message.setMediaState(newProgress);
                progress = newProgress;
            }

            return true;
        }

        return false;
    }

    @Override
    public void run()
    {
        message.setMediaState(0);

        try
        {
            if (MapDownloader.download(MediaFiles.getMediaFile(message), Preferences.fromFileId(message.getStringParam("file_id", "0")), this))
            {
                message.setStatus(MessageStatus.RECEIVED);
                // The cached bitmap for this message id is dropped unless the message is an
                // encrypted video; e.g. an encrypted image is evicted, while an encrypted video
                // keeps its entry.
                if(!message.isEncrypted() || message.getType() != MessageType.VIDEO)
                {
                    BitmapCache.getInstance().getCache().remove(message.getId());
                }
                StorageDatabase.getInstance().updateMessage(message);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Runs after success or IOException to clear progress and detach the thread from the message.
        message.setMediaState(null);
        message.setThread(null);
    }
}
