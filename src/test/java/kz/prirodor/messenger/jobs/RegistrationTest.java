/*
 * Drives RegistrationActivity's three-page ViewPager (phone number, SMS code, display name)
 * against the test server. submit() fills one page's input and presses its next button; page()
 * finds a page fragment by the tag FragmentPagerAdapter gives it; receiveSms() broadcasts an
 * incoming SMS so the app fills the code page by itself. One test runs the whole flow into
 * MainActivity, one checks the refusals on every page, and one checks that turning the screen in
 * the middle of a request keeps the flow going.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.SmsMessage;
import android.widget.TextView;

import java.net.Socket;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.ui.activities.RegistrationActivity;
import kz.prirodor.messenger.ui.fragments.RegistrationStepFragment;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 2: registration over the three pages (phone, code, name), the SMS code filling page 2. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private RegistrationActivity reg;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        Preferences.markWelcomeShown();
        reg = AppHost.launch(RegistrationActivity.class);
        pager = (ViewPager) reg.findViewById(R.id.pager);
    }

    @Test
    public void registersWithTheSmsCodeAndOpensMain() throws Exception {
        // The number is typed in a local format; the server keys its codes by the digits-only form
        // 77015550101, and the code page shows it as "+7 701 555 0101".
        submit(reg, 0, "8 (701) 555-01-01");
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 1));
        String code = AppHost.server().lastCode("77015550101");
        assertEquals("+7 701 555 0101", ((TextView) page(reg, 1).getView().findViewById(R.id.phone_number)).getText().toString());

        // The code is embedded in other text, so the app has to pick it out of the message body.
        receiveSms("Your code: " + code);
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 2));
        // The SMS alone moves the pager on, and the code field holds exactly the code the server
        // issued.
        assertEquals(code, page(reg, 1).inputField.getText().toString());

        // The name is saved on the server, so this step needs a live connection.
        assertTrue(AppHost.waitFor(() -> ConnectionManager.getInstance().isConnected()));
        submit(reg, 2, "Aigul");
        assertTrue(AppHost.waitFor(reg::isFinishing));
        // follow returns the activity that the finishing registration screen started.
        assertTrue(AppHost.follow(reg) instanceof MainActivity);
        Account account = Account.getInstance();
        assertEquals("77015550101", account.getAccountName());
        assertNotNull(account.getAccountId());
        assertEquals("Aigul", account.getDisplayName());
    }

    @Test
    public void refusesBadNumberWrongCodeRepeatAndEmptyName() throws Exception {
        submit(reg, 0, "12345");
        // No progress dialog exists yet, which shows the number was refused before any request.
        assertNull("a bad number sends no request", ShadowDialog.getLatestDialog());
        assertEquals(0, pager.getCurrentItem());

        submit(reg, 0, "+7 701 555 0202");
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 1));
        // submitAndWait returns only after the progress dialog has closed, that is, after the
        // server has answered.
        submitAndWait(1, "00000");
        assertEquals("a wrong code keeps the code page", 1, pager.getCurrentItem());
        page(reg, 1).backButton.performClick();
        assertEquals(0, pager.getCurrentItem());
        // Asking again for a code for the same number right after the first request is refused, so
        // the pager stays on the number page.
        submitAndWait(0, "+7 701 555 0202");
        assertEquals("a repeat within the wait period is refused", 0, pager.getCurrentItem());

        pager.setCurrentItem(1); // a swipe
        // The code page still accepts the code issued by the first request.
        submitAndWait(1, AppHost.server().lastCode("77015550202"));
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 2));
        pager.setCurrentItem(3); // a swipe past the name page
        // The pager clamps index 3 to its last page, index 2.
        assertEquals("the name page is the last", 2, pager.getCurrentItem());
        Dialog last = ShadowDialog.getLatestDialog();
        // A whitespace-only name counts as empty: no new dialog is created, so no request is sent.
        submit(reg, 2, "   ");
        assertSame("an empty name sends no request", last, ShadowDialog.getLatestDialog());
        assertEquals(2, pager.getCurrentItem());
        assertFalse(reg.isFinishing());
        assertEquals("", Account.getInstance().getDisplayName());

        assertTrue(AppHost.waitFor(() -> ConnectionManager.getInstance().isConnected()));
        ((Socket) ReflectionHelpers.getField(ReflectionHelpers.getField(ConnectionManager.getInstance(), "connection"), "socket")).close();
        assertTrue(AppHost.waitFor(() -> !ConnectionManager.getInstance().isConnected()));
        // Without a connection the name cannot be saved, so the activity stays open and the stored
        // name stays empty.
        submitAndWait(2, "Aigul");
        assertFalse("a name not saved keeps the name page", reg.isFinishing());
        assertEquals("", Account.getInstance().getDisplayName());
    }

    @Test
    public void turnedScreenKeepsTheFlowAndTakesTheSmsCode() throws Exception {
        submit(reg, 0, "+7 701 555 0404");
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 1));
        RegistrationStepFragment codePage = page(reg, 1);
        codePage.inputField.setText("00000");
        codePage.nextButton.performClick();
        // The sleep lets the server's answer to the wrong code reach the main thread's queue
        // before the activity is re-created.
        Thread.sleep(500); // the server's answer waits on the main thread
        reg = AppHost.recreate(reg); // turned before the answer is shown
        AppHost.waitFor(() -> true);
        pager = (ViewPager) reg.findViewById(R.id.pager);
        // The re-created activity comes back on the code page rather than the first page.
        assertEquals(1, pager.getCurrentItem());

        // The SMS is sent only once the re-created activity has its service field set.
        assertTrue(AppHost.waitFor(() -> reg.service != null));
        receiveSms("Your code: " + AppHost.server().lastCode("77015550404"));
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 2));
        // The account name set on the first page survives the re-creation.
        assertEquals("77015550404", Account.getInstance().getAccountName());
    }

    /** The SMS as the phone's radio delivers it. */
    private static void receiveSms(String body) {
        byte[] submitPdu = SmsMessage.getSubmitPdu(null, "1234", body, false).encodedMessage;
        // The zero first byte is the length of that address in the 3GPP layout the "format" extra
        // names.
        byte[] pdu = new byte[submitPdu.length + 1]; // an empty service-centre address first
        System.arraycopy(submitPdu, 0, pdu, 1, submitPdu.length);
        // Uses the platform's action and "pdus" extra for an incoming SMS, so the app's receiver
        // handles it as a real message.
        AppHost.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    static RegistrationStepFragment page(RegistrationActivity reg, int i) {
        // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives
        // its fragments, so this finds only pages that have already been created.
        return (RegistrationStepFragment) reg.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    static void submit(RegistrationActivity reg, int i, String text) {
        page(reg, i).inputField.setText(text);
        page(reg, i).nextButton.performClick();
        // A condition that is already true only lets the work queued by the click run.
        AppHost.waitFor(() -> true);
    }

    /** Submits and waits for the server's answer (the progress dialog closes). */
    private void submitAndWait(int i, String text) {
        submit(reg, i, text);
        // Needs the submit to have shown a progress dialog; the wait ends when that dialog is no
        // longer showing.
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }
}
