/*
 * Runs finishStep for the name save on the UI thread, after NameSaveCallback has set errorMessage.
 */
package kz.prirodor.messenger.ui.fragments;

class NameSaveRunnable implements Runnable
{
    final NameSaveCallback listener;

    NameSaveRunnable(NameSaveCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.fragment.finishStep();
    }
}
