/*
 * OK-button handler for the About dialog that only dismisses the dialog; the stored fragment is
 * kept but never read.
 */
package kz.prirodor.messenger.ui;

import android.content.DialogInterface;

class AboutDismissListener implements DialogInterface.OnClickListener
{
    final AboutDialogFragment fragment;

    AboutDismissListener(AboutDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        dialogInterface.dismiss();
    }
}
