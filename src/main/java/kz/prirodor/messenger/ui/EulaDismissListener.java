/*
 * OK-button handler for the EULA dialog that only dismisses the dialog; the stored fragment is
 * kept but never read.
 */
package kz.prirodor.messenger.ui;

import android.content.DialogInterface;

class EulaDismissListener implements DialogInterface.OnClickListener
{
    final EulaDialogFragment fragment;

    EulaDismissListener(EulaDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        dialogInterface.dismiss();
    }
}
