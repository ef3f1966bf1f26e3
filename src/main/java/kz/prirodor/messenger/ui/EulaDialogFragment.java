/*
 * Builds the EULA dialog around a text view created in code, padded on every side by the
 * content_padding_normal dimension, with an OK button that dismisses it through
 * EulaDismissListener.
 */
package kz.prirodor.messenger.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import kz.salem.R;

public class EulaDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int padding = getResources().getDimensionPixelSize(R.dimen.content_padding_normal);

        TextView eulaTextView = new TextView(getActivity());
        eulaTextView.setText(getString(R.string.eula_legal_text));
        // Lets links in the legal text respond to taps, using the shared LinkMovementMethod
        // instance.
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        eulaTextView.setPadding(padding, padding, padding, padding);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_eula)
                .setView(eulaTextView)
                .setPositiveButton(android.R.string.ok, new EulaDismissListener(this))
                .create();
    }
}
