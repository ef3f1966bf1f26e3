package kz.prirodor.messenger.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;

/**
 * A helper class to show predefined dialog windows from activities
 */
public class DialogLauncher
{

    /**
     * Show the "EULA" dialog using the given activity.
     *
     * @param activity The activity to be the owner of the created dialog window
     */
    public static void showEulaDialog(ActionBarActivity activity) {
        // The tag must match the one given to show() so that an open EULA dialog is found again.
        FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog_eula");
		if (prev != null) {
			// An existing dialog with this tag is passed to the same transaction before the new
			// one is shown.
			ft.remove(prev);
		}
		// Pressing back reverses this transaction.
		ft.addToBackStack(null);

		// Create and show the dialog.
		EulaDialogFragment newFragment = new EulaDialogFragment();
		// show() adds the fragment under the tag and commits ft, so ft must not be committed
		// again.
		newFragment.show(ft, "dialog_eula");
	}

    /**
     * Show the "About" dialog using the given activity.
     *
     * @param activity The activity to be the owner of the created dialog window
     */
    public static void showAboutDialog(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_about");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        AboutDialogFragment newFragment = new AboutDialogFragment();
        newFragment.show(ft, "dialog_about");
    }
}
