/*
 * Runs finishStep for the phone check on the UI thread, after CheckPhoneCallback has set
 * errorMessage.
 */
package kz.prirodor.messenger.ui.fragments;

class CheckPhoneRunnable implements Runnable
{
    final CheckPhoneCallback listener;

    CheckPhoneRunnable(CheckPhoneCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.fragment.finishStep();
    }
}
