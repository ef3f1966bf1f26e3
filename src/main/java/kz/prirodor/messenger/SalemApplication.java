/*
 * Application subclass that sets up process-wide state and starts the messaging services. onCreate
 * installs CrashHandler, applies preference defaults, and publishes the application context and a
 * main-thread Handler through static fields. startServices uses appContext, so it must run after
 * onCreate. It loads preferences, starts push registration when no token is stored, loads contacts
 * and chats for a logged-in account, and asks ConnectionManager to connect. On a crash,
 * sendCrashReport posts device details and a log dump over HTTP, then exits.
 */
package kz.prirodor.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.services.RegistrationIntentService;
import kz.salem.R;

public class SalemApplication extends Application {

    /**
     * Set in onCreate and null before that, so static callers must run after the Application is
     * created.
     */
    public static volatile Context appContext;
    public static volatile Handler mainHandler;
    private static String deviceSerial;
    private static volatile boolean started = false;
    public static boolean startPending = false;

    /**
     * Each step relies on the one before it: Preferences.load comes before the push token is read,
     * and contacts are loaded from StorageDatabase before ContactsManager is created and chats are
     * reloaded. The connection is requested last, whether or not an account is logged in.
     */
    public static void startServices() {
        startPending = false;
        if (!started) {
            started = true;

            Preferences.load();

            if (Preferences.getString("pref_gcm_token", null) == null) {
                Intent intent = new Intent(appContext, RegistrationIntentService.class);
                appContext.startService(intent);
            }

            if (Account.getInstance().isLoggedIn()) {
                StorageDatabase.getInstance().loadContacts();
                ContactsManager.getInstance();
                ChatManager.getInstance().reload();
            }
            ConnectionManager.getInstance().connectIfEnabled();
        }
    }

    /**
     * Synchronized, so a second crashing thread waits here; the first call always ends in
     * System.exit(1) in the finally block, whether or not the upload worked.
     */
    final synchronized void sendCrashReport(Thread thread, Throwable e) {
        e.printStackTrace();

        PackageInfo pinfo = null;
        final PackageManager manager = getPackageManager();
        try {
            pinfo = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
        }

        String device;

        String model = Build.MODEL;
        // Avoids doubling the maker's name: manufacturer Foo with model Foo X gives Foo X, and
        // with model X it also gives Foo X.
        if (!model.startsWith(Build.MANUFACTURER)) {
            device = Build.MANUFACTURER + " " + model;
        } else {
            device = model;
        }

        try {
            String cmdline;
            // Up to API 15 the dump is filtered to three tags at verbose level, with all other
            // tags silenced; later versions dump everything. The -d flag makes logcat print and
            // exit, so the read loop below reaches end of stream.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                cmdline = "logcat -d -v time kz.salem:v dalvikvm:v System.err:v *:s";
            } else {
                cmdline = "logcat -d -v time";
            }
            final java.lang.Process process = Runtime.getRuntime().exec(cmdline);
            InputStreamReader reader = new InputStreamReader(process.getInputStream());

            URL url = new URL("http://crash-reports.example:8001/crash_report");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Salem/" + pinfo.versionCode + " (" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.BASE_OS : "") + "/" + Build.VERSION.SDK_INT + ")");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            con.setDoOutput(true);
            DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low byte of each char; the log text below is encoded as
            // UTF-8 instead.
            outStream.writeBytes("Android version: " + Build.VERSION.SDK_INT + "\n");
            outStream.writeBytes("Device: " + device + "\n");
            outStream.writeBytes("Device serial: " + Build.SERIAL + "\n");
            outStream.writeBytes("App version: " + (pinfo == null? "(null)" : pinfo.versionCode) + "\n");

            // Copies the log in chunks of up to 10000 chars until read returns -1; a 37-char chunk
            // of plain ASCII becomes 37 bytes.
            char[] buffer = new char[10000];
            while (true) {
                int count = reader.read(buffer, 0, buffer.length);
                if (count == -1) {
                    break;
                }
                String part = new String(buffer, 0, count);
                byte[] bytes = part.getBytes("UTF-8");
                outStream.write(bytes, 0, bytes.length);
            }
            outStream.flush();
            reader.close();
            outStream.close();
            // Reading the response code makes the connection complete the request; the code itself
            // is ignored.
            con.getResponseCode();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.exit(1);
        }
    }

    public static String getDeviceSerial(){
        return deviceSerial;

    }
    public static void reconnect() {
        if (Account.getInstance().isLoggedIn()) {
            ChatManager.getInstance().reload();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first, so failures in the rest of onCreate are also reported.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_notification, false);
        appContext = getApplicationContext();
        mainHandler = new Handler(appContext.getMainLooper());
        deviceSerial = Build.SERIAL;
        Log.d("DeviceID:",deviceSerial);
    }

}
