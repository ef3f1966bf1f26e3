/*
 * Clickable span over the EULA label in the About text; a tap opens the EULA dialog from the
 * activity that hosts the About fragment.
 */
package kz.prirodor.messenger.ui;

import android.support.v7.app.ActionBarActivity;
import android.text.style.ClickableSpan;
import android.view.View;

class EulaLinkSpan extends ClickableSpan
{
    final AboutDialogFragment fragment;

    EulaLinkSpan(AboutDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        // Every screen extends BaseActivity, an ActionBarActivity, so the cast holds.
        DialogLauncher.showEulaDialog((ActionBarActivity)fragment.getActivity());
    }
}
