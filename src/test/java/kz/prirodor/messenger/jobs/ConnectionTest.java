/*
 * Tests the app's connection life cycle against the test server. Private state is reached through
 * ReflectionHelpers: ConnectionManager's connection field, a connection's state, and the server's
 * open conns. The first test logs in, runs one keepalive by hand, drops the socket on the server
 * side, advances the app's clock until it reconnects, and then starts a fresh host with the stored
 * account. The second holds the server's lock to order the login replies, and checks that a
 * refused password logs out and leads through registration. The third points the app at an address
 * its certificate does not name and expects no connection.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import java.net.Socket;
import java.time.Duration;
import java.util.Set;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.activities.RegistrationActivity;
import kz.prirodor.messenger.xml.ConnectionState;
import kz.prirodor.messenger.xml.XmppConnection;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 3: TLS connection with auth:start/auth:authenticate, keepalive ping, reconnect; 1001 logs out. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void connectsPingsAndReconnectsAfterDropAndRestart() throws Exception {
        Peer peer = Peer.register(AppHost.server(), "77015550301", "secret", "Dana");
        // The peer is closed at once. It only creates the account whose id and password the app
        // then logs in with.
        peer.close();
        AppHost.logIn("77015550301", "secret", peer.accountId, "Dana");
        AppHost.launch(MainActivity.class);
        assertTrue(AppHost.waitFor(() -> ConnectionManager.getInstance().isConnected()));
        assertTrue(authenticated());

        // The keepalive task is built by reflection around this connection and run synchronously
        // on the test thread, so the check right after sees its effect.
        XmppConnection first = connection();
        ((Runnable) ReflectionHelpers.callConstructor(Class.forName("kz.prirodor.messenger.xml.KeepAliveTask"),
                ClassParameter.from(XmppConnection.class, first))).run();
        assertTrue("the stream goes on after the ping's answer", authenticated());
        // assertSame shows the ping did not replace the connection object.
        assertSame(first, connection());

        // Server-side connections that are not logged in have a null account and are skipped. Only
        // the socket of this account's connection is closed, ending the app's stream without the
        // app asking.
        for (Object c : (Set<?>) ReflectionHelpers.getField(AppHost.server(), "conns")) {
            Object account = ReflectionHelpers.getField(c, "account");
            if (account != null && peer.accountId.equals(ReflectionHelpers.getField(account, "id"))) {
                ((Socket) ReflectionHelpers.getField(c, "socket")).close(); // the server drops the app
            }
        }
        // First waits until the manager no longer holds the dropped connection; the field may be
        // null or a new one.
        assertTrue(AppHost.waitFor(() -> connection() != first));
        // Each poll moves the app's clock by 500 ms, so whatever reconnect delay the app uses
        // elapses over polls, not real time.
        assertTrue("reconnects after its delay", AppHost.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500)); // the app's clock, not a sleep
            return ConnectionManager.getInstance().isConnected();
        }));
        assertTrue(authenticated());

        AppHost.setUp(); // a fresh process with the stored account
        AppHost.launch(MainActivity.class);
        // Connecting again without any login step shows the account was stored.
        assertTrue(AppHost.waitFor(() -> ConnectionManager.getInstance().isConnected()));
        assertTrue(authenticated());
    }

    @Test
    public void accountRefusedByServerIsLoggedOut() throws Exception {
        Peer peer = Peer.register(AppHost.server(), "77015550302", "secret", null);
        peer.close();
        // The app is given a password different from the registered one, so the server refuses the
        // login.
        AppHost.logIn("77015550302", "stale", peer.accountId, "Dana");
        MainActivity main;
        XmppConnection first;
        // Inside this block the connection reaches CONNECTED, yet isConnected must stay false,
        // because that needs an answered login.
        synchronized (AppHost.server()) { // the server answers no request meanwhile
            main = AppHost.launch(MainActivity.class);
            assertTrue(AppHost.waitFor(() -> connection() != null && ReflectionHelpers.getField(connection(), "state") == ConnectionState.CONNECTED));
            first = connection();
            Thread.sleep(500); // auth:start goes out
            assertFalse("not connected before the login is answered", ConnectionManager.getInstance().isConnected());
        }
        Thread.sleep(500); // its reply waits on the main thread
        // The lock is taken again, so the server cannot answer until the main looper has been
        // drained.
        synchronized (AppHost.server()) {
            shadowOf(Looper.getMainLooper()).idle(); // auth:authenticate goes out
        }
        // The refusal ends the stream before the main thread reads it: the first refusal logs out.
        while (ReflectionHelpers.getField(first, "state") != ConnectionState.DISCONNECTED) {
            // There is no time limit here; the loop ends only when the state becomes DISCONNECTED.
            Thread.sleep(20);
        }
        // Runs what the disconnect left queued on the main thread before the account is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Account.getInstance().isLoggedIn());
        // Logging out clears the stored password, not only the logged-in flag.
        assertNull(Account.getInstance().getPassword());
        assertTrue(AppHost.waitFor(main::isFinishing)); // on to registration

        // Registration then signs up a different number. lastCode reads the code the server issued
        // for it, and the name step waits for a live connection first.
        RegistrationActivity reg = (RegistrationActivity) AppHost.follow(main);
        ViewPager pager = (ViewPager) reg.findViewById(R.id.pager);
        RegistrationTest.submit(reg, 0, "+7 701 555 0303");
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 1));
        RegistrationTest.submit(reg, 1, AppHost.server().lastCode("77015550303"));
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 2));
        assertTrue(AppHost.waitFor(() -> ConnectionManager.getInstance().isConnected()));
        RegistrationTest.submit(reg, 2, "Dana");
        assertTrue(AppHost.waitFor(reg::isFinishing));
        assertTrue(AppHost.follow(reg) instanceof MainActivity);
        assertEquals("Dana", Account.getInstance().getDisplayName());
    }

    @Test
    public void serverCertificateForOtherNamesIsRefused() throws Exception {
        AppHost.registerAndLogIn("77015550304", "Dana");
        // The stand-in, on this machine, by an address its certificate (localhost, 127.0.0.1) does not name.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("pref_server_host", "127.0.0.2").commit();
        AppHost.launch(MainActivity.class);
        assertTrue(AppHost.waitFor(() -> connection() != null));
        XmppConnection c = connection();
        // Waits for either outcome, so the test neither hangs nor passes early; the assertFalse
        // then tells which one happened.
        assertTrue(AppHost.waitFor(() -> ReflectionHelpers.getField(c, "state") == ConnectionState.DISCONNECTED
                || ConnectionManager.getInstance().isConnected()));
        assertFalse(ConnectionManager.getInstance().isConnected());
    }

    /**
     * Reads ConnectionManager's private connection field, which is null until the first connect.
     */
    private static XmppConnection connection() {
        return ReflectionHelpers.getField(ConnectionManager.getInstance(), "connection");
    }

    /** A request only an authenticated connection may make succeeds. */
    private static boolean authenticated() {
        // result[0] is set after result[1], so once the waiter sees sent, the reply is already
        // stored. With no reply, or a failed one, this returns false.
        Object[] result = new Object[2];
        ConnectionManager.getInstance().sendMessage(Peer.packet("profile:name", "name", "Dana"), (sent, reply) -> {
            result[1] = reply;
            result[0] = sent;
        });
        AppHost.waitFor(() -> result[0] != null);
        return result[1] != null && ((Packet) result[1]).isSuccess();
    }
}
