package kz.prirodor.messenger.ui.fragments;

import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.xml.packet.Packet;

/**
 * Saves the name locally once the server accepts it, then moves on; a failure sets errorMessage.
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
        // The display name is stored only on a successful send and response; otherwise
        // errorMessage keeps the user on the name page. finishStep runs in every case.
        if (sendResult == SendResult.OK)
        {
            if (response.isSuccess())
            {
                Account.getInstance().setDisplayName(name);
                fragment.errorMessage = null;
            } else
            {
                fragment.errorMessage = "Ошибка! Не удалось сохранить имя.";
            }
        } else
        {
            fragment.errorMessage = "Не удалось подключиться к серверу!";
        }
        UiHandler.runOnUiThread(new NameSaveRunnable(this));
    }
}
