/*
 * An IntentService whose worker thread fetches a push token from PushTokenSource and saves it
 * under pref_gcm_token. The content of the intent is ignored.
 */
package kz.prirodor.messenger.services;

import android.app.IntentService;
import android.content.Intent;

import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.push.PushTokenSource;

/**
 * Fetches the push token on its worker thread and stores it as pref_gcm_token, which AuthCallback
 * sends to the server.
 */
public class RegistrationIntentService extends IntentService
{
    public RegistrationIntentService()
    {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The value is stored as returned, so a null token writes null under the key.
        Preferences.putString("pref_gcm_token", PushTokenSource.getToken(this));
    }
}
