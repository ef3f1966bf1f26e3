/*
 * Registration wizard built on a `ViewPager` whose pages come from `RegistrationPagerAdapter`. It
 * exposes methods to move between pages, show messages, and keep the entered phone number. The
 * registration listener is installed on the service in `onServiceReady` and removed in
 * `onDestroy`. `completeRegistration` stores the credentials on `Account`, starts the connection
 * and syncs phone contacts, deferring the sync until `READ_CONTACTS` is granted. The phone number
 * survives recreation through the saved instance state.
 */
package kz.prirodor.messenger.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Account;
import kz.salem.R;

public class RegistrationActivity extends XmppBaseActivity {
    ViewPager pager;

    private String phoneNumber;

    final SparseArray fragments = new SparseArray();

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The phone number becomes the account name, so `setPhoneNumber` must have been called first.
     * If `requestPermissionIfNeeded` returns false, the sync happens later in
     * `onRequestPermissionsResult` under request code 1.
     */
    public void completeRegistration(String username, String password) {
        Account.getInstance().setAccountId(username);
        Account.getInstance().setAccountName(phoneNumber);
        Account.getInstance().setPassword(password);
        ConnectionManager.getInstance().connectIfEnabled();
        if (UiNotifier.requestPermissionIfNeeded(this, Manifest.permission.READ_CONTACTS, 1)) {
            ContactsManager.getInstance().syncPhoneContacts();
        }
    }

    public void showMessage(String message) {
        Snackbar.make(pager, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Page index 2 is the last step. For example, from index 1 it slides to 2; from 2 it opens
     * `MainActivity` with `CLEAR_TOP` and finishes the wizard.
     */
    public void goToNextPage() {
        if (pager.getCurrentItem() < 2) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Does nothing on the first page.
     */
    public void goToPreviousPage() {
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        }
    }

    @Override
    protected void onServiceReady() {
        // `service` comes from the base activity and is used here only once it is ready.
        this.service.setRegistrationListener(new RegistrationPinListener(this));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * The checked phone is kept for the re-created screen, whose code page reads it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("phone", phoneNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString("phone");
        }

        setContentView(R.layout.activity_registration);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new RegistrationPagerAdapter(this, getSupportFragmentManager()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The service may never have connected, so the listener is removed only when it exists,
        // and before the base teardown.
        if (service != null) {
            this.service.removeRegistrationListener();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 (contacts) is handled. The SMS request from `onStart` uses code 0
        // and has no handling here.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContactsManager.getInstance().syncPhoneContacts();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Asked on every start with request code 0.
        UiNotifier.requestPermissionIfNeeded(this, Manifest.permission.READ_SMS, 0);
    }
}
