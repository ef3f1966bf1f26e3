/*
 * Turns the reply to the phone check request into the fragment's errorMessage, where null means
 * success, then posts CheckPhoneRunnable so finishStep runs on the UI thread.
 */
package kz.prirodor.messenger.ui.fragments;

import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.xml.packet.Packet;

class CheckPhoneCallback implements RequestCallback
{
    final RegistrationStepFragment fragment;

    CheckPhoneCallback(RegistrationStepFragment fragment)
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
                if (response.getData().containsKey("error"))
                {
                    // A successful reply can still carry an "error" key, meaning the number must
                    // wait before asking again; with wait = 60 the message names 60 seconds, and a
                    // missing wait gives 0.
                    int wait = response.getData().getInteger("wait", 0);
                    fragment.errorMessage = String.format("Запрос на указанный номер можно повторить не ранее чем через %d секунд", wait);
                } else
                {
                    fragment.errorMessage = null;
                }
            } else
            {
                fragment.errorMessage = "Ошибка! Убедитесь что указали правильный номер и повторите попытку еще раз.";
            }
        } else
        {
            fragment.errorMessage = "Не удалось подключиться к серверу!";
        }
        // Posted in every branch, so finishStep is reached whatever the outcome.
        UiHandler.runOnUiThread(new CheckPhoneRunnable(this));
    }
}
