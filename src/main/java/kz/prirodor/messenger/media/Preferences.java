/*
 * Static access to the app's settings in the default SharedPreferences. Every read and write goes
 * through preferences(), which loads the store on first use, so callers need no setup order. Typed
 * get and put helpers wrap the store. Named helpers fix the keys and defaults for the welcome
 * flag, the drawer hint and the server address. fromFileId builds media URLs from the host and
 * file port settings.
 */
package kz.prirodor.messenger.media;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kz.prirodor.messenger.SalemApplication;

/**
 * The app's settings, kept in the default SharedPreferences under the keys the code names. The
 * server host and the ports are settings (EditTextPreference stores them as strings), so the
 * defaults point at this machine.
 */
public class Preferences {
    /**
     * Timestamp used in the names of camera images and voice recordings.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Volatile, so a store loaded on one thread is seen by the others. Two threads that race
     * through preferences() both call load, which only sets the field twice.
     */
    private static volatile SharedPreferences preferences;

    public static void load() {
        // Any thread may call this, and calling it again only replaces the reference.
        preferences = PreferenceManager.getDefaultSharedPreferences(SalemApplication.appContext);
    }

    // Loads on first use, so a read before SalemApplication.startServices still finds the settings.
    private static SharedPreferences preferences() {
        if (preferences == null) {
            load();
        }
        return preferences;
    }

    public static String get(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static long get(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    /**
     * The getX names only forward to the overloaded get, and the argument type picks the overload.
     */
    public static String getString(String key, String defValue) {
        return get(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // next get already sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static boolean isWelcomeDone() {
        return getBoolean("welcome_shown", false);
    }

    public static void markWelcomeShown() {
        putBoolean("welcome_shown", true);
    }

    public static boolean isUserLearnedDrawer() {
        return getBoolean("navigation_drawer_learned", false);
    }

    public static void markUserLearnedDrawer() {
        putBoolean("navigation_drawer_learned", true);
    }

    public static String getHost() {
        return getString("pref_server_host", "localhost");
    }

    public static int getPort() {
        // The port is stored as text, so a value such as "52a3" makes parseInt throw
        // NumberFormatException instead of falling back to 5223.
        return Integer.parseInt(getString("pref_server_port", "5223"));
    }

    /**
     * The HTTP address a media file is stored at and fetched from, on the server's file port.
     */
    public static Uri fromFileId(String id) {
        return Uri.parse("http://" + getHost() + ":" + getString("pref_file_port", "8088") + "/file/" + id);
    }
}
