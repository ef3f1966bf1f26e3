/*
 * Drives one page of a four-page registration flow chosen by the "page" argument: page 0 takes a
 * phone number, page 1 a confirmation code, page 2 a display name, and page 3 only shows its
 * layout. Each submit method opens a progress dialog and sends a Packet whose callback records an
 * error text in errorMessage, and for registration also accountId, then posts a runnable that
 * calls finishStep on the UI thread. finishStep closes the dialog and either shows the error or
 * hands results to the RegistrationActivity and advances. The phone number passes between pages
 * through the activity: page 0 stores it in finishStep and page 1 reads it back when it becomes
 * visible.
 */
package kz.prirodor.messenger.ui.fragments;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigInteger;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.ui.activities.RegistrationActivity;
import kz.prirodor.messenger.ui.activities.XmppBaseActivity;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.salem.R;

public class RegistrationStepFragment extends Fragment
{
    /**
     * Holds the current page's input, which is the phone number, confirmation code or name; page 3
     * leaves it null.
     */
    public EditText inputField;
    public Button nextButton;
    public Button backButton;
    private TextView hintView;
    private ProgressDialog progressDialog;

    private String phone;
    private String password;
    /**
     * Set by RegisterCallback from account_id and passed to completeRegistration on page 1.
     */
    String accountId;
    /**
     * Written by the callbacks and read by finishStep; null means the step succeeded.
     */
    String errorMessage = null;

    /**
     * Zero-based page index taken from the "page" argument; it stays 0 when no arguments were set.
     */
    private int page = 0;

    public static RegistrationStepFragment newInstance(int page)
    {
        RegistrationStepFragment fragment = new RegistrationStepFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Page 1 picks up the number that page 0 stored in the activity each time it is shown, so
        // going back and entering another number updates both the hint and the phone sent with the
        // code.
        if (page == 1 && isVisibleToUser)
        {
            phone = ((RegistrationActivity) getBaseActivity()).getPhoneNumber();
            if (phone != null)
            {
                hintView.setText(Account.formatPhone(phone));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            page = args.getInt("page");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each page has its own layout: fragment_registration_1, _2, ...
        Resources resources = getResources();
        String pkg = getActivity().getApplicationInfo().packageName;
        // Layout names are one-based: page 0 loads fragment_registration_1 and page 3 loads
        // fragment_registration_4.
        int layoutId = resources.getIdentifier("fragment_registration_" + (page+1), "layout", pkg);
        View rootView = inflater.inflate(layoutId, container, false);

        switch (page)
        {
            case 0:
                bindPhonePage(rootView);
                break;
            case 1:
                bindCodePage(rootView);
                break;
            case 2:
                bindUsernamePage(rootView);
                break;
            case 3:
                bindEmptyPage(rootView);
                break;
        }

        return rootView;
    }

    final void submitPhone()
    {
        errorMessage = "Неизвестная ошибка!";
        phone = Account.normalizePhone(inputField.getText().toString().trim());
        // A number that normalizePhone rejects is reported at once and nothing is sent.
        if (phone == null)
        {
            ((RegistrationActivity) getBaseActivity()).showMessage("Введен некорректный номер!");
        }
        else
        {
            showProgressDialog();
            Packet packet = new Packet("reg:check");
            packet.getData().put("username", phone);
            packet.getData().put("hid", SalemApplication.getDeviceSerial());
            // Sent on a new connection, unlike the name save in submitName, which uses
            // sendMessage.
            ConnectionManager.getInstance().sendMessageOnNewConnection(packet, new CheckPhoneCallback(this));
        }
    }

    private void showProgressDialog()
    {
        // Each call creates a dialog and keeps it so dismissProgressDialog can close it; touches
        // outside it do not dismiss it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getText(R.string.register_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    final void submitRegistration()
    {
        // Cleared here, although RegisterCallback sets errorMessage again on every path.
        errorMessage = null;
        // The typed code becomes regcode. The password generated next holds 50 random bits written
        // in base 32, so it has at most 10 digits (2^50 - 1 prints as "vvvvvvvvvv"), and it is
        // kept for completeRegistration.
        String otp = inputField.getText().toString().trim();
        // Random password for the new account
        password = new BigInteger(50, Crypto.getRandom()).toString(32);
        showProgressDialog();
        Packet packet = new Packet("reg:register");
        // phone is the value setUserVisibleHint read from the activity when this page was shown.
        packet.getData().put("username", phone);
        packet.getData().put("password", password);
        packet.getData().put("hid", SalemApplication.getDeviceSerial());
        packet.getData().put("regcode", otp);
        packet.getData().put("os", "android");
        ConnectionManager.getInstance().sendMessageOnNewConnection(packet, new RegisterCallback(this));
    }

    final void submitName()
    {
        String name = inputField.getText().toString().trim();
        // A name that is empty after trimming is refused locally, without a request.
        if (name.length() != 0)
        {
            showProgressDialog();
            Packet packet = new Packet("profile:name");
            packet.getData().put("name", name);
            // Uses the existing connection rather than opening a new one.
            ConnectionManager.getInstance().sendMessage(packet, new NameSaveCallback(this, name));
        }
        else
        {
            ((RegistrationActivity) getBaseActivity()).showMessage("Введите имя!");
        }
    }

    /**
     * Called on the UI thread by the *Runnable classes once a callback has finished. Any error
     * keeps the user on the current page. A reply that comes after this fragment left its
     * activity (turned or closed) is dropped.
     */
    final void finishStep()
    {
        if (getActivity() == null)
        {
            return;
        }
        // The dialog closes whether or not the step failed.
        dismissProgressDialog();
        if (errorMessage != null)
        {
            ((RegistrationActivity) getBaseActivity()).showMessage(errorMessage);
        }
        else
        {
            switch (page)
            {
                // Page 0 hands the checked number to the activity, where page 1 reads it in
                // setUserVisibleHint.
                case 0:
                    ((RegistrationActivity) getBaseActivity()).setPhoneNumber(phone);
                    break;
                // Page 1 finishes registration with the server's account id and the generated
                // password; page 2 needs nothing here because NameSaveCallback already stored the
                // name.
                case 1:
                    ((RegistrationActivity) getBaseActivity()).completeRegistration(accountId, password);
                    break;
            }
            ((RegistrationActivity) getBaseActivity()).goToNextPage();
        }
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            // Clearing the field turns a second call into a no-op.
            progressDialog = null;
        }
    }

    private void bindPhonePage(View rootView)
    {
        Log.d("", "createViewPage1");
        inputField = (EditText) rootView.findViewById(R.id.phone_number);
        // The keyboard's send action and the next button both lead to submitPhone.
        inputField.setOnEditorActionListener(new PhoneEditorActionListener(this));
        nextButton = (Button) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new NextClickListener(this));
    }

    private void bindCodePage(View rootView)
    {
        Log.d("", "createViewPage2");
        hintView = (TextView) rootView.findViewById(R.id.phone_number);
        // Stays blank until setUserVisibleHint fills in the formatted number.
        hintView.setText("");
        inputField = (EditText) rootView.findViewById(R.id.confirm_code);
        inputField.setOnEditorActionListener(new RegisterEditorActionListener(this));
        nextButton = (Button) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new RegisterClickListener(this));
        backButton = (Button) rootView.findViewById(R.id.button_back);
        // The back button returns to the phone page without sending anything.
        backButton.setOnClickListener(new BackClickListener(this));
    }

    /**
     * Page 3 binds no controls; its layout is only displayed.
     */
    private void bindEmptyPage(View rootView) {}

    private void bindUsernamePage(View rootView)
    {
        Log.d("", "createViewPage2");
        inputField = (EditText) rootView.findViewById(R.id.username);
        inputField.setOnEditorActionListener(new UsernameEditorActionListener(this));
        nextButton = (Button) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new SaveNameClickListener(this));
    }

    /**
     * Casts the host activity. It is null once the fragment is detached, which is why finishStep
     * checks getActivity first.
     */
    final XmppBaseActivity getBaseActivity()
    {
        return (XmppBaseActivity) this.getActivity();
    }
}
