/*
 * An Android service that reacts to three start actions: it turns on the connection, sends an
 * online presence, or clears the chat notifications. It also exposes itself to bound screens
 * through ServiceBinder. The bound screen is kept in a static volatile field so UiNotifier can
 * reach it without a service reference. Registering a registration listener also registers an SMS
 * broadcast receiver, which lasts until removeRegistrationListener unregisters it.
 */
package kz.prirodor.messenger.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.NewMessageNotifier;
import kz.prirodor.messenger.cache.PresenceManager;
import kz.prirodor.messenger.listeners.TextListener;
import kz.prirodor.messenger.listeners.Updatable;
import kz.prirodor.messenger.model.Chat;

/**
 * Started by every screen with "ui", which turns the connection on; by ConnectionManager with
 * "action_online" once connected; and by the notification's delete intent with
 * "clear_notification". Screens bind to it to receive updates (UiNotifier.notifyChanged) and,
 * during registration, the text of incoming SMS.
 */
public class ClientMainService extends Service
{
    /**
     * Static, so one screen at a time receives updates, and volatile, because NotifyTask reads it
     * on the main thread while it may be set elsewhere.
     */
    private static volatile Updatable listener;

    private TextListener registrationListener;
    private BroadcastReceiver smsReceiver;

    /**
     * The screen currently bound, or null.
     */
    public static Updatable getListener()
    {
        return listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Any other action, including none, falls through and only returns.
        String action = intent.getAction();
        if ("ui".equals(action))
        {
            ConnectionManager.getInstance().setEnabled(true);
        }
        else if ("action_online".equals(action))
        {
            PresenceManager.sendPresence(true);
        }
        else if ("clear_notification".equals(action))
        {
            for (Chat chat : ChatManager.getInstance())
            {
                NewMessageNotifier.getInstance().clearChat(chat);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder, but every binder points to this same instance.
        return new ServiceBinder(this);
    }

    public void addListener(Updatable updatable)
    {
        // Replaces any earlier screen, so only the most recent one is notified.
        listener = updatable;
    }

    /**
     * Forgets updatable only if it is still the bound screen: the next screen registers before
     * the one it replaced stops.
     */
    public void removeListener(Updatable updatable)
    {
        if (listener == updatable)
        {
            listener = null;
        }
    }

    /**
     * Passes the body of each received SMS to the listener until removeRegistrationListener.
     */
    public void setRegistrationListener(TextListener textListener)
    {
        registrationListener = textListener;
        // The receiver is registered only once. Later calls only swap the listener it forwards to.
        if (smsReceiver == null)
        {
            smsReceiver = new SmsReceiver();
            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
    }

    public void removeRegistrationListener()
    {
        registrationListener = null;
        if (smsReceiver != null)
        {
            // The field is set to null after unregistering, so a second remove call does not
            // unregister again, and a later set registers a new receiver.
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    private class SmsReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The field is read once, so every part of this broadcast goes to the same listener
            // even if it is swapped meanwhile.
            TextListener textListener = registrationListener;
            if (textListener != null)
            {
                // A long SMS arrives as several parts, and each part's body reaches onText
                // separately, in intent order.
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent))
                {
                    textListener.onText(message.getMessageBody());
                }
            }
        }
    }
}
