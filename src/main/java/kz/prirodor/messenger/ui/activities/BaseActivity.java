/*
 * Every activity built on this class asks the application to start its services each time one is
 * created, after the platform's own onCreate has run.
 */
package kz.prirodor.messenger.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import kz.prirodor.messenger.SalemApplication;

public class BaseActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SalemApplication.startServices();
	}
}
