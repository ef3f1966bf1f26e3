/*
 * Checks SettingsActivity and the About dialog. The first test sees titles from both preference
 * screens, switches quiet time on by tapping its row, sets the start and end times through their
 * time dialogs, and then hands a message straight to NewMessageNotifier, expecting a silent
 * notification. The second test taps inside the EULA link of the About dialog and expects the EULA
 * dialog to open. Native graphics mode gives real text layout, which the screenshot and the link's
 * position on screen depend on.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.preference.DialogPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.NewMessageNotifier;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.activities.SettingsActivity;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 14: SettingsActivity with pref_general and pref_notification, quiet time set there; About with its EULA link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void settingsShowBothScreensAndStoreChanges() throws Exception {
        SettingsActivity settings = AppHost.launch(SettingsActivity.class);
        AppHost.waitFor(() -> true);
        // Titles from the general and the notification screen both appear in the one activity's
        // text.
        String text = AppHost.screenText(settings);
        assertTrue(text.contains(settings.getString(R.string.pref_title_server_host)));
        assertTrue(text.contains(settings.getString(R.string.pref_title_new_message)));

        assertFalse(Preferences.getBoolean("enable_quiet_time", false));
        // Tapping the row toggles the stored flag, as a user's tap would.
        click(settings, "enable_quiet_time");
        assertTrue(Preferences.getBoolean("enable_quiet_time", false));

        // Quiet from an hour before now to an hour after: a new message comes without sound or vibration.
        Calendar c = Calendar.getInstance();
        // (hour + 23) % 24 is one hour earlier with wrap-around: at 00:15 the start becomes 23:15.
        setTime(settings, "quiet_time_start", (c.get(Calendar.HOUR_OF_DAY) + 23) % 24, c.get(Calendar.MINUTE));
        // (hour + 1) % 24 wraps the other way: at 23:40 the end becomes 00:40, so the window
        // crosses midnight.
        setTime(settings, "quiet_time_end", (c.get(Calendar.HOUR_OF_DAY) + 1) % 24, c.get(Calendar.MINUTE));
        // Saves an image of the settings screen for viewing.
        AppHost.savePng(settings, "target/settings.png");
        AppHost.logIn("77714000002", "pw", "100", "Me");
        Contact ann = ContactsManager.getInstance().getOrCreateContact("77714000003");
        // The contact's system id equals the message's sender id "201", so the message reads as
        // coming from this contact.
        ann.setSystemId("201");
        Message m = new Message();
        m.setChat(ChatManager.getInstance().getOrCreateChat(ann.getId(), false));
        m.setType(MessageType.TEXT);
        m.setBody("hush");
        m.setSenderId("201");
        // The message goes straight to the notifier, without the server.
        NewMessageNotifier.getInstance().onNewMessage(m);
        NotificationManager notifications = settings.getSystemService(NotificationManager.class);
        // Quiet time set through the dialogs silences the notification just as preferences written
        // directly do.
        assertNull(shadowOf(notifications).getNotification(R.string.title_salem).sound);
        assertNull(shadowOf(notifications).getNotification(R.string.title_salem).vibrate);
    }

    /** Taps the preference's row, as a user would. */
    private static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the adapter item that is this very Preference object, then clicks that
            // position the way the list's own click handling does.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Opens the time preference, sets its dialog's TimePicker and presses OK. */
    private static void setTime(SettingsActivity settings, String key, int hour, int minute) {
        click(settings, key);
        // The dialog exists only after the click has opened it.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
        // The TimePicker is the first child of the dialog's custom frame.
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // Pressing OK is what stores the picked time in the preference.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
    }

    @Test
    public void aboutLinksToEula() throws Exception {
        AppHost.registerAndLogIn("77714000001", "Me");
        MainActivity main = AppHost.launch(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navdrawer)).getMenu().performIdentifierAction(R.id.mi_about, 0);
        AppHost.waitFor(() -> true);
        Dialog about = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_about")).getDialog();
        TextView body = (TextView) ((ViewGroup) about.findViewById(android.R.id.custom)).getChildAt(0);
        // Two characters into the EULA text puts the touch inside the link rather than on its
        // edge.
        int at = body.getText().toString().indexOf(main.getString(R.string.about_eula)) + 2;
        Layout layout = body.getLayout();
        float x = layout.getPrimaryHorizontal(at) + body.getTotalPaddingLeft();
        // Coordinates are relative to the TextView: the character's position plus padding, and 2
        // pixels below the top of its line.
        float y = layout.getLineTop(layout.getLineForOffset(at)) + body.getTotalPaddingTop() + 2;
        body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 10 ms apart, make a tap on the link.
        body.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.waitFor(() -> true);
        DialogFragment eula = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_eula");
        assertNotNull(eula);
        // The tap opened the EULA dialog fragment, and its dialog is showing.
        assertTrue(eula.getDialog().isShowing());
    }
}
