/*
 * Checks the first screens of a fresh install. Launching MainActivity must hand over to
 * WelcomeActivity. The continue button records that the welcome is done and starts
 * RegistrationActivity, and the exit button finishes the screen. It runs with native graphics, so
 * savePng draws the real rendering.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.activities.RegistrationActivity;
import kz.prirodor.messenger.ui.activities.WelcomeActivity;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: a fresh install starts on WelcomeActivity; continue leads on, exit closes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstStartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Also the README's start: prints the screen on top and saves target/screen.png. */
    @Test
    public void launcherShowsWelcomeFirst() throws Exception {
        // follow returns the activity that MainActivity started, since it redirects on a fresh
        // install.
        Activity top = AppHost.follow(AppHost.launch(MainActivity.class));
        AppHost.waitFor(() -> true);
        System.out.println(AppHost.screenText(top));
        AppHost.savePng(top, "target/screen.png");
        assertTrue(top instanceof WelcomeActivity);
    }

    @Test
    public void continueLeadsToRegistrationAndExitCloses() {
        WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class);
        welcome.findViewById(R.id.button_welcome_continue).performClick();
        // The flag is already set by the click itself, before the next activity runs.
        assertTrue(Preferences.isWelcomeDone());
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // A second instance is launched, because the first has already moved on to registration.
        WelcomeActivity again = AppHost.launch(WelcomeActivity.class);
        again.findViewById(R.id.button_welcome_exit).performClick();
        assertTrue(again.isFinishing());
    }
}
