/*
 * Uploads one message's media file on its own thread, following the same flow as the download
 * thread: progress goes into the message's media state through updateProgress, and on success the
 * message becomes SEND_PENDING and is saved. Whatever the outcome, run() then clears the media
 * state, detaches itself from the message and hands the result to MessageHandler.sendIfRequested.
 */
package kz.prirodor.messenger.services;

import java.io.IOException;

import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;

public class FileUploadThread extends Thread implements ProgressListener
{
    private Message message;

    private Integer progress = null;

    /**
     * Set only after a successful upload and save; an IOException or a false result leaves it
     * false.
     */
    private boolean uploaded = false;

    public FileUploadThread(Message message)
    {
        this.message = message;
        message.setThread(this);
    }

    @Override
    public boolean updateProgress(Integer newProgress)
    {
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
            if (MapDownloader.upload(MediaFiles.getMediaFile(message), Preferences.fromFileId(message.getStringParam("file_id", "0")), this))
            {
                message.setStatus(MessageStatus.SEND_PENDING);
                StorageDatabase.getInstance().updateMessage(message);
                uploaded = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        message.setMediaState(null);
        message.setThread(null);
        // Called last, after the message is detached, with false when the upload failed or threw.
        MessageHandler.sendIfRequested(message, uploaded);
    }
}
