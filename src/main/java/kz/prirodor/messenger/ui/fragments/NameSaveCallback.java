package kz.prirodor.messenger.ui.fragments;

import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.xml.packet.Packet;

/**
 * Saves the name locally once the server accepts it, then moves on.
 */
class NameSaveCallback implements RequestCallback
{
    final RegistrationStepFragment fragment;
    final String name;

    NameSaveCallback(RegistrationStepFragment fragment, String name)
    {
        this.fragment = fragment;
        this.name = name;
    }

    @Override
    public void onResult(SendResult sendResult, Packet response)
    {
        // The display name is stored only on a successful send and response. finishStep runs in
        // every case.
        if (sendResult == SendResult.OK)
        {
            if (response.isSuccess())
                Account.getInstance().setDisplayName(name);
        }
        UiHandler.runOnUiThread(new NameSaveRunnable(this));
    }
}
