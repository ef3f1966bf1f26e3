/*
 * Builds the About dialog: a text view showing the app version inside HTML body text, followed by
 * a clickable EULA label that opens the EULA dialog through EulaLinkSpan. The OK button dismisses
 * the dialog via AboutDismissListener.
 */
package kz.prirodor.messenger.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.TextView;

import kz.salem.R;

public class AboutDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final PackageManager pm = getActivity().getPackageManager();
        final String packageName = getActivity().getPackageName();

        // Stays "N/A" if the package manager cannot find this package.
        String version = "N/A";
        try
        {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Just use default string
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The version fills the about_body string's format argument before the HTML is parsed into
        // styled text.
        sb.append(Html.fromHtml(getString(R.string.about_body, version)));

        // EULA
        SpannableString eulaLabel = new SpannableString(getString(R.string.about_eula));
        // The span covers the whole label, so a tap anywhere on it opens the EULA.
        eulaLabel.setSpan(new EulaLinkSpan(this), 0, eulaLabel.length(), 0);
        sb.append("\n\n");
        sb.append(eulaLabel);

        final LayoutInflater layoutInflater = (LayoutInflater)
                getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        final TextView aboutTextView = (TextView) layoutInflater
                .inflate(R.layout.dialog_about, null);
        aboutTextView.setText(sb);
        // Without a LinkMovementMethod the clickable span and the HTML links would not react to
        // taps.
        aboutTextView.setMovementMethod(new LinkMovementMethod());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_about)
                .setView(aboutTextView)
                .setPositiveButton(android.R.string.ok, new AboutDismissListener(this))
                .create();
    }
}
