/*
 * Stands in for the Android system and the server during Robolectric tests. setUp clears the app's
 * static state, points the app's server preferences at the StubServer and binds a real
 * ClientMainService. launch, switchTo, back, recreate and follow drive activity lifecycles through
 * stored ActivityControllers, in Android's order. waitFor pumps the main looper and any started
 * services while the background connection threads do their work. runServices and follow drain
 * Robolectric's queues of started intents, which stand in for Android actually starting them.
 */
package kz.prirodor.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kz.prirodor.messenger.cache.AudioPlayer;
import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.NewMessageNotifier;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.xml.packet.PacketList;
import kz.prirodor.messenger.services.ClientMainService;
import kz.prirodor.messenger.services.RegistrationIntentService;
import kz.prirodor.messenger.xml.XmppConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * What Android does around the app, for tests and the start: the server stand-in on this machine
 * with the app's settings pointed at it, started services run and bound for real, started
 * activities followed. Robolectric keeps static singletons between tests, so setUp drops them.
 */
public class AppHost {
    /**
     * Started once per JVM and shared by all tests; stays null when an external server is given
     * through the server.port system property.
     */
    private static StubServer server;
    /**
     * The bound service of the current test, replaced on each setUp and driven by runServices.
     */
    public static ClientMainService service;
    /** The launched screens, oldest first, for switchTo and back. */
    private static final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    /**
     * Installs the proxy selector before the first server start, so that background fetches of
     * every later test are redirected as well.
     */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            keepTrafficOnThisMachine();
            String port = System.getProperty("server.port");
            server = port == null ? StubServer.start(0, 0) : null;
        }
        return server;
    }

    /**
     * A location row fetches its static map from a host outside this machine: every address but
     * localhost goes to a closed local port, for the whole JVM, since the fetches run on background
     * threads.
     */
    private static void keepTrafficOnThisMachine() throws Exception {
        // Takes a free port and closes its socket at once, so nothing listens there and redirected
        // connections are refused quickly instead of leaving the machine.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("localhost".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closed)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The order matters: reset runs before anything else so the previous test's connection and
     * singletons are gone. The service is created only after the preferences hold the new host and
     * ports.
     */
    public static void setUp() throws Exception {
        reset();
        StubServer s = server();
        String port = s == null ? System.getProperty("server.port") : String.valueOf(s.getPort());
        String filePort = s == null ? System.getProperty("server.filePort", "8088") : String.valueOf(s.getFilePort());
        // commit writes synchronously, so the preferences are in place before the service is
        // created on the next line.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_server_host", "localhost")
                .putString("pref_server_port", port)
                .putString("pref_file_port", filePort)
                .commit();
        service = Robolectric.buildService(ClientMainService.class).create().get();
        // Makes bindService for ClientMainService hand out this test's service binder, so screens
        // bind to the same instance that runServices drives.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ClientMainService.class), service.onBind(new Intent()));
    }

    /** Closes the last test's connection and forgets the app's singletons. */
    static void reset() throws Exception {
        controllers.clear();
        // Reads the private singleton by reflection; a null value means no earlier test created a
        // manager, and the connection teardown is skipped.
        Field f = ConnectionManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        ConnectionManager manager = (ConnectionManager) f.get(null);
        if (manager != null) {
            // Disabled first, so closing the socket below does not start a reconnect.
            manager.setEnabled(false);
            Field c = ConnectionManager.class.getDeclaredField("connection");
            c.setAccessible(true);
            XmppConnection connection = (XmppConnection) c.get(manager);
            if (connection != null) {
                // Detaches the old connection so that its thread, while it ends, no longer reports
                // into the next test's objects.
                connection.clearCallback();
                // Closed, not cleared: the connection's own thread clears it as it ends.
                Socket socket = ReflectionHelpers.getField(connection, "socket");
                if (socket != null) {
                    socket.close();
                }
            }
        }
        // Each class needs a static field named instance; a missing field throws
        // NoSuchFieldException and stops setUp.
        for (Class<?> k : new Class<?>[]{Account.class, StorageDatabase.class, AudioPlayer.class,
                NewMessageNotifier.class, ConnectionManager.class, ChatManager.class,
                BitmapCache.class, ContactsManager.class}) {
            Field i = k.getDeclaredField("instance");
            i.setAccessible(true);
            i.set(null, null);
        }
        Field prefs = Preferences.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Resetting this flag lets the next test start the application's start-up path again.
        Field started = SalemApplication.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
    }

    /** Stores an account as registration leaves it (phone digits, password, id, name). */
    public static void logIn(String phone, String password, String accountId, String name) {
        Account a = Account.getInstance();
        a.setAccountName(phone);
        a.setPassword(password);
        a.setAccountId(accountId);
        a.setDisplayName(name);
        // Marks the welcome screen as seen, so launched screens go straight to the logged-in flow.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("welcome_shown", true).commit();
    }

    /** Registers phone on the server as name and logs the app in to that account; returns its id. */
    public static String registerAndLogIn(String phone, String name) throws Exception {
        // The registration connection is closed at once; the app then logs in with the same phone
        // and password on its own connection.
        Peer me = Peer.register(server(), phone, "pw", name);
        me.close();
        logIn(phone, "pw", me.accountId, name);
        return me.accountId;
    }

    /**
     * Registers the app's account with the peers' phones in its book, logs it in, opens
     * MainActivity and waits until the app has those contacts from the server; returns its id.
     */
    public static String logInWithContacts(String phone, Peer... contacts) throws Exception {
        Peer me = Peer.register(server(), phone, "pw", "Me");
        PacketList book = new PacketList();
        for (Peer p : contacts) {
            // Each contact enters the book under its phone number as hash, which is how the server
            // matches it to the peer's account.
            book.add(Peer.map("hash", p.phone));
        }
        me.request(Peer.packet("contacts:sync", "addlist", book));
        me.close();
        logIn(phone, "pw", me.accountId, "Me");
        launch(MainActivity.class);
        for (Peer p : contacts) {
            // Each contact has up to waitFor's full timeout; the first one that never arrives
            // fails the test with its phone.
            if (!waitFor(() -> ContactsManager.getInstance().findBySystemId(p.accountId) != null)) {
                throw new AssertionError("contact " + p.phone + " not synced");
            }
        }
        return me.accountId;
    }

    /** Runs what the app asked to start: services as Android would. */
    public static void runServices() {
        Intent i;
        // Drains the whole queue of started intents; intents for other services are removed and
        // dropped.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (name.equals(ClientMainService.class.getName())) {
                // Flags 0 and start id 1 are passed on every call.
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(RegistrationIntentService.class.getName())) {
                Robolectric.buildService(RegistrationIntentService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Runs the main looper (its clock too, for delayed posts such as the screens' refresh throttle)
     * and started services until the condition holds; 30 s at most, as TLS can be slow on a busy
     * machine.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // idleFor advances Robolectric's clock by 100 ms and runs what became due, so delayed
            // posts fire without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The short real sleep gives the connection and task threads time to deliver their
                // results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // As on a device, a screen that finishes in onCreate goes no further.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            // The remaining lifecycle steps run only when onCreate did not finish the activity;
            // either way it is recorded below so back and switchTo can find it.
            controller.start().postCreate(null).resume().visible();
        }
        T activity = controller.get();
        controllers.put(activity, controller);
        // Services started during onCreate or onResume run right away, as they would on a device.
        runServices();
        return activity;
    }

    /** Opens the next screen in Android's order: the old one pauses, the new one resumes, then the old one stops. */
    public static <T extends Activity> T switchTo(Activity from, Class<T> type, Intent intent) {
        // from must have been opened through launch, or its controller is null and this throws.
        controllers.get(from).pause();
        T next = launch(type, intent);
        // A condition that is already true makes waitFor run one pass: the looper idles 100 ms and
        // started services run, so the new screen can settle before the old one stops.
        waitFor(() -> true);
        controllers.get(from).stop();
        return next;
    }

    /** Back from the top screen to the one under it, in Android's order; returns that one. */
    public static Activity back(Activity from) {
        List<Activity> screens = new ArrayList<>(controllers.keySet());
        // from must not be the first screen; at index 0 the lookup uses -1 and throws.
        Activity under = screens.get(screens.indexOf(from) - 1);
        controllers.get(from).pause();
        controllers.get(under).restart().resume();
        waitFor(() -> true);
        // Removed from the map, so back and switchTo no longer see the finished screen.
        controllers.remove(from).stop().destroy();
        return under;
    }

    /** Re-creates a screen as a configuration change does (turning the phone); returns the new one. */
    public static <T extends Activity> T recreate(T activity) {
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
        T next = controller.recreate().get();
        controllers.put(next, controller);
        runServices();
        return next;
    }

    /** Follows the activities that each screen starts, to the one on top. */
    public static Activity follow(Activity activity) {
        while (true) {
            Intent next = null;
            Intent i;
            // Every queued intent is consumed, but only the first one of this app is kept; the
            // rest are dropped.
            while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
                // Newest first; intents for other apps (permission requests, the SMS app) are
                // passed over.
                if (next == null && i.getComponent() != null && i.getComponent().getPackageName().equals(app().getPackageName())) {
                    next = i;
                }
            }
            if (next == null) {
                return activity;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // Launching the chosen screen can start further activities, so the outer loop
                // keeps going until a screen starts none.
                activity = launch(type, next);
            } catch (ClassNotFoundException e) {
                return activity;
            }
        }
    }

    /** Lays the window out at 480x800, so list rows are bound. */
    public static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at a fixed size, without a device window, so lists create and bind
        // their rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** The texts a person sees on the screen, one line each. */
    public static String screenText(Activity activity) {
        layOut(activity);
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collectText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        // INVISIBLE and GONE views are skipped together with all of their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text add no line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the window as a 480x800 PNG (needs @GraphicsMode(NATIVE) on the test). */
    public static void savePng(Activity activity, String path) throws Exception {
        View root = layOut(activity);
        // The bitmap has the same 480x800 size as the layout, so the whole window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
