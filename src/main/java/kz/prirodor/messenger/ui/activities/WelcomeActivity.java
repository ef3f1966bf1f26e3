/*
 * An activity that sets the welcome layout and attaches the continue and exit listeners to its two
 * buttons. Everything those buttons do happens in the listener classes.
 */
package kz.prirodor.messenger.ui.activities;

import android.os.Bundle;

import kz.salem.R;

/**
 * First-start screen, shown by XmppBaseActivity until Preferences.isWelcomeDone(). Continue marks
 * it shown and goes on to registration or the main screen; exit just closes it.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The listeners get this activity, so they can finish it and start the next screen.
        findViewById(R.id.button_welcome_continue).setOnClickListener(new WelcomeContinueListener(this));
        findViewById(R.id.button_welcome_exit).setOnClickListener(new WelcomeExitListener(this));
    }

}
