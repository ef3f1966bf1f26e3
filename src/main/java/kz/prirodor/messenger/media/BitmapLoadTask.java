/*
 * Loads a message's image off the UI thread and shows it in an ImageView if that view is still
 * alive. doInBackground hands its first parameter to decodeInBackground, and onPostExecute passes
 * the resulting bitmap to applyBitmap on the UI thread. The view is held weakly, so a discarded
 * view is not kept alive by the task.
 */
package kz.prirodor.messenger.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import kz.prirodor.messenger.model.Message;

class BitmapLoadTask extends AsyncTask {
    private final WeakReference viewRef;
    Message loadedMessage = null;
    public BitmapLoadTask(ImageView imageView) {
        viewRef = new WeakReference(imageView);
    }

    protected Bitmap decodeInBackground(Message... messages) {
    	loadedMessage = messages[0];
    	Bitmap result = null;
        try {
        	// A missing file leaves the result null, which applyBitmap ignores.
        	result = MediaFiles.loadBitmap(loadedMessage, 288, false);
        } catch (FileNotFoundException e) {
        }
        return result;
    }
    
    protected void applyBitmap(Bitmap result) {
    	if (result != null) {
            final ImageView imageView = (ImageView)viewRef.get();
            if (imageView != null) {
            	imageView.setImageBitmap(result);
            	// Clears any background colour behind the bitmap.
            	imageView.setBackgroundColor(Color.TRANSPARENT);
            }
    	}
    }
    
    @Override protected Object doInBackground(Object[] params) {
		// Only the first parameter is used, and it must be a Message.
		return decodeInBackground((Message) params[0]);
	}

	@Override protected void onPostExecute(Object result) {
		applyBitmap((Bitmap) result);
	}
}
