/*
 * Keeps the app's Handlers as static fields, created once when the class loads. Two of them post
 * to the main looper and four to named background HandlerThreads. The static helpers post, delay,
 * cancel or run tasks on the main thread only.
 */
package kz.prirodor.messenger.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The app's handlers: mainThread and uiThread run on the main looper, the others each on their
 * own background thread. connectHandler gets a thread to itself because an XmppConnection posted
 * there blocks in its read loop until its socket closes.
 */
public class UiHandler {
    public static final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * uiThread shares the main looper with mainThread. cancel only removes tasks posted through
     * mainThread, not those posted through uiThread.
     */
    public static final Handler uiThread = new Handler(Looper.getMainLooper());

    public static final Handler connectHandler = startThread("connect");
    public static final Handler sendHandler = startThread("send");
    public static final Handler delayedHandler = startThread("delayed");
    public static final Handler contactsHandler = startThread("contacts");

    /**
     * Each HandlerThread is started and never quit, so its looper lives as long as the process.
     */
    private static Handler startThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        // start must come before getLooper. getLooper waits until the new thread has made its
        // looper.
        thread.start();
        return new Handler(thread.getLooper());
    }

    public static void post(Runnable task) {
        mainThread.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainThread.postDelayed(task, delayMillis);
    }

    public static void cancel(Runnable task) {
        mainThread.removeCallbacks(task);
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable task) {
        // Comparing loopers tells whether the calling thread is the main thread, so a call made
        // there runs before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainThread.post(task);
        }
    }
}
