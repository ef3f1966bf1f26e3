package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.activities.SettingsActivity;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: SettingsActivity with pref_general and pref_notification; About with its EULA link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void settingsShowBothScreensAndStoreChanges() {
        SettingsActivity settings = AppHost.launch(SettingsActivity.class);
        AppHost.waitFor(() -> true);
        String text = AppHost.screenText(settings);
        assertTrue(text.contains(settings.getString(R.string.pref_title_server_host)));
        assertTrue(text.contains(settings.getString(R.string.pref_title_new_message)));

        assertFalse(Preferences.getBoolean("enable_quiet_time", false));
        ListView list = settings.getListView();
        Preference quiet = settings.findPreference("enable_quiet_time");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == quiet) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(Preferences.getBoolean("enable_quiet_time", false));
    }

    @Test
    public void aboutLinksToEula() throws Exception {
        Peer me = Peer.register(AppHost.server(), "77714000001", "pw", "Me");
        me.close();
        AppHost.logIn("77714000001", "pw", me.accountId, "Me");
        MainActivity main = AppHost.launch(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navdrawer)).getMenu().performIdentifierAction(R.id.mi_about, 0);
        AppHost.waitFor(() -> true);
        Dialog about = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_about")).getDialog();
        TextView body = (TextView) ((ViewGroup) about.findViewById(android.R.id.custom)).getChildAt(0);
        int at = body.getText().toString().indexOf(main.getString(R.string.about_eula)) + 2;
        Layout layout = body.getLayout();
        float x = layout.getPrimaryHorizontal(at) + body.getTotalPaddingLeft();
        float y = layout.getLineTop(layout.getLineForOffset(at)) + body.getTotalPaddingTop() + 2;
        body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.waitFor(() -> true);
        DialogFragment eula = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_eula");
        assertNotNull(eula);
        assertTrue(eula.getDialog().isShowing());
    }
}
