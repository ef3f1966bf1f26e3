/*
 * Checks when NewMessageNotifier posts, silences or skips a notification for an incoming message,
 * how quiet time is judged, and which sounds play for the open chat. setUp makes two single chats
 * with known senders. Each test feeds messages to onNewMessage or clearChat and reads the
 * notification posted under R.string.title_salem from the shadow NotificationManager. Settings are
 * written to the default shared preferences between calls, and each call acts on their current
 * values.
 */
package kz.prirodor.messenger.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.SoundPool;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.ContactStatus;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageType;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 7 rules: which new messages notify, alert or stay silent, quiet time, and active-chat sounds. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotifierTest {
    private static final long HOUR = 3600000L;
    private NewMessageNotifier notifier;
    private ShadowNotificationManager shown;
    private Chat annChat, bobChat;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        AppHost.logIn("77010000001", "pw", "100", "Me");
        annChat = chatWith("77011112233", "201", "Ann");
        bobChat = chatWith("77024445566", "202", "Bob");
        notifier = NewMessageNotifier.getInstance();
        shown = shadowOf(AppHost.app().getSystemService(NotificationManager.class));
    }

    /**
     * Creates or reuses a contact by number, gives it a system id, status 1 and a phone-book name,
     * and opens a single chat with it, passing false.
     */
    private static Chat chatWith(String phone, String id, String name) {
        Contact c = ContactsManager.getInstance().getOrCreateContact(phone);
        c.setSystemId(id);
        c.setStatus(1);
        c.setPhoneName(name);
        return ChatManager.getInstance().getOrCreateChat(c.getId(), false);
    }

    /** A received text, as MessageHandler hands it to onNewMessage. */
    private static Message incoming(Chat chat, String text) {
        Message m = new Message();
        m.setChat(chat);
        m.setType(MessageType.TEXT);
        m.setBody(text);
        // The sender is the counterpart's system id, so the message counts as received rather than
        // as one of ours.
        m.setSenderId(chat.getSingleCounterpart().getSystemId());
        return m;
    }

    private Notification posted() {
        // Every notification is posted under this id, so a newer post replaces the older one and
        // this returns the latest.
        return shown.getNotification(R.string.title_salem);
    }

    private static void set(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit();
        // Only Boolean and Long values are expected, and any other value fails the cast; commit
        // writes at once, so the next notifier call sees it.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putLong(key, (Long) value);
        e.commit();
    }

    @Test
    public void messagesThatAreNotShown() {
        // createMessage gives a message with no sender, which is not notified.
        notifier.onNewMessage(annChat.createMessage());
        set("notifications_new_message", false);
        notifier.onNewMessage(incoming(annChat, "off"));
        set("notifications_new_message", true);
        annChat.setStatus(ContactStatus.STATUS_MUTE);
        notifier.onNewMessage(incoming(annChat, "muted"));
        annChat.setStatus(ContactStatus.STATUS_AVAILABLE);
        // With its chat open and the screen on, the message is not shown; all four cases leave the
        // manager empty.
        annChat.setInForeground(true);
        notifier.onNewMessage(incoming(annChat, "open"));
        assertEquals(0, shown.size());

        // The open chat with the screen off does notify, with sound.
        shadowOf(AppHost.app().getSystemService(PowerManager.class)).setIsInteractive(false);
        notifier.onNewMessage(incoming(annChat, "dark"));
        assertEquals("dark", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(posted().sound);
    }

    @Test
    public void alertsSummaryAndClearing() {
        // An open chat other than the message's does not stop the alert.
        bobChat.setInForeground(true);
        notifier.onNewMessage(incoming(annChat, "hi"));
        notifier.onNewMessage(incoming(annChat, "there"));
        Notification n = posted();
        assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Two messages in one chat: the title is the sender's name and the ticker shows the latest
        // text.
        assertEquals("there", n.tickerText.toString());
        assertNotNull(n.sound);
        assertNotNull(n.vibrate);

        bobChat.setInForeground(false);
        notifier.onNewMessage(incoming(bobChat, "yo"));
        // With unread messages in two chats the title becomes the unread_chats string for 2.
        assertEquals(AppHost.app().getString(R.string.unread_chats, 2),
                posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Clearing one chat re-posts the other without sound; clearing the last removes it.
        notifier.clearChat(annChat);
        assertEquals("Bob", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(posted().sound);
        notifier.clearChat(bobChat);
        assertEquals(0, shown.size());
    }

    @Test
    public void quietTimeWithinADayAndAcrossMidnight() {
        TimeZone saved = TimeZone.getDefault();
        // A zone in which it is now 12:00, so the windows below are fixed around noon.
        long now = System.currentTimeMillis() % (24 * HOUR);
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now), "noon"));
        try {
            // Each case is start hour, end hour and expected result: 11-13 holds noon, 13-14 does
            // not, 22-13 and 11-2 wrap past midnight and hold it, and 22-11 wraps but ends before
            // noon.
            long[][] cases = {{11, 13, 1}, {13, 14, 0}, {22, 13, 1}, {11, 2, 1}, {22, 11, 0}};
            for (long[] c : cases) {
                set("quiet_time_start", c[0] * HOUR);
                set("quiet_time_end", c[1] * HOUR);
                set("enable_quiet_time", false);
                // With the switch off, quiet time is never reported, whatever the window.
                assertFalse(notifier.isQuietTime());
                set("enable_quiet_time", true);
                assertEquals(c[0] + "-" + c[1], c[2] == 1, notifier.isQuietTime());
            }
            // A message in quiet time is shown without sound or vibration.
            set("quiet_time_start", 11 * HOUR);
            set("quiet_time_end", 13 * HOUR);
            // Noon lies inside 11 to 13, so this message falls in quiet time.
            notifier.onNewMessage(incoming(annChat, "hush"));
            assertNull(posted().sound);
            assertNull(posted().vibrate);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void activeChatSoundsFollowTheirSetting() throws Exception {
        // soundPool is private, so it is read by reflection to see which resources were played.
        Field f = NewMessageNotifier.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        var pool = shadowOf((SoundPool) f.get(notifier));
        notifier.playPrimarySound(incoming(annChat, "a"));
        assertTrue(pool.wasResourcePlayed(R.raw.sound_tick));
        assertFalse(pool.wasResourcePlayed(R.raw.sound_tick2));
        pool.clearPlayed();
        notifier.playSecondarySound(incoming(annChat, "b"));
        assertTrue(pool.wasResourcePlayed(R.raw.sound_tick2));
        assertFalse(pool.wasResourcePlayed(R.raw.sound_tick));
        pool.clearPlayed();
        set("notifications_active_chat_sounds", false);
        // With this setting off, neither call plays a sound.
        notifier.playPrimarySound(incoming(annChat, "a"));
        notifier.playSecondarySound(incoming(annChat, "b"));
        assertFalse(pool.wasResourcePlayed(R.raw.sound_tick));
        assertFalse(pool.wasResourcePlayed(R.raw.sound_tick2));
    }
}
