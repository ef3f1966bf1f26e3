/*
 * Runs finishStep for registration on the UI thread, after RegisterCallback has set errorMessage
 * and accountId.
 */
package kz.prirodor.messenger.ui.fragments;

class RegisterRunnable implements Runnable
{
    final RegisterCallback listener;

    RegisterRunnable(RegisterCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.fragment.finishStep();
    }
}
