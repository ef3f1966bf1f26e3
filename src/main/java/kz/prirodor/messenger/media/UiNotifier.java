/*
 * Static UI helpers. notifyChanged routes through UiHandler to the main thread and then through
 * ClientMainService's static listener. The other methods convert dp to pixels, format seconds as
 * minutes and seconds, and check or request a runtime permission through ActivityCompat.
 */
package kz.prirodor.messenger.media;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Locale;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.listeners.Updatable;
import kz.prirodor.messenger.services.ClientMainService;

/**
 * UI helpers: tells the screen bound to ClientMainService that data changed, converts sizes and
 * durations, and checks runtime permissions.
 */
public class UiNotifier {
    /**
     * One shared Runnable, so all notifications use the same task, which looks up the listener
     * only when it runs.
     */
    private static final Runnable notifyTask = new NotifyTask();

    /**
     * Calls the bound screen's onUpdate on the main thread; nothing happens while no screen is
     * bound.
     */
    public static void notifyChanged() {
        UiHandler.runOnUiThread(notifyTask);
    }

    public static int dpToPx(int dp) {
        // The density multiplies the value and the result is rounded: at density 1.5, 3 dp gives
        // 4.5 and rounds to 5 px.
        return Math.round(dp * SalemApplication.appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * For example 75 seconds become "1:15".
     */
    public static String formatDuration(long seconds) {
        // Minutes are not capped at hours, so 3725 seconds gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * True when the permission is granted; otherwise asks for it with requestCode, which the
     * activity's onRequestPermissionsResult receives, and returns false.
     */
    public static boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static boolean requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {
        // Same result and side effect as checkPermission: a false return means a request dialog
        // has been started.
        return checkPermission(activity, permission, requestCode);
    }

    private static class NotifyTask implements Runnable {
        @Override
        public void run() {
            // The volatile listener is read once, so a screen that unbinds between the check and
            // the call cannot cause a null call.
            Updatable listener = ClientMainService.getListener();
            if (listener != null) {
                listener.onUpdate();
            }
        }
    }
}
