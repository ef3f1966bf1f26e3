/*
 * Turns the reply to the registration request into errorMessage, where null means success, and on
 * success keeps the returned account_id in the fragment; it then posts RegisterRunnable so
 * finishStep runs on the UI thread.
 */
package kz.prirodor.messenger.ui.fragments;

import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.xml.packet.Packet;

class RegisterCallback implements RequestCallback
{
    final RegistrationStepFragment fragment;

    RegisterCallback(RegistrationStepFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onResult(SendResult sendResult, Packet response)
    {
        if (sendResult == SendResult.OK)
        {
            if (response.isSuccess())
            {
                // An "error" key inside a successful reply means the confirmation code was
                // rejected; accountId is left unchanged.
                if (response.getData().containsKey("error"))
                {
                    fragment.errorMessage = "Ошибка! Введен неверный код.";
                } else
                {
                    // accountId is set only on this path, the one where finishStep calls
                    // completeRegistration.
                    fragment.accountId = response.getData().getString("account_id");
                    fragment.errorMessage = null;
                }
            } else
            {
                // A failed reply is reported as a problem with the phone number rather than the
                // code.
                fragment.errorMessage = "Ошибка! Убедитесь что указали правильный номер и повторите попытку еще раз.";
            }
        } else
        {
            fragment.errorMessage = "Не удалось подключиться к серверу!";
        }
        // Posted in every branch, so finishStep always gets the outcome.
        UiHandler.runOnUiThread(new RegisterRunnable(this));
    }
}
