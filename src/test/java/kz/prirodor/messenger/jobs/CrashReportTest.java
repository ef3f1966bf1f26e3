package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.os.Message;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.media.UiHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 16: the app installs its CrashHandler, which hands an uncaught exception to
 * SalemApplication.sendCrashReport on the main thread. The report itself is not run: it ends the
 * process with System.exit.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsHandedToTheCrashReport() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertEquals("kz.prirodor.messenger.CrashHandler", handler.getClass().getName());
        assertSame(AppHost.app(), ReflectionHelpers.getField(handler, "application"));

        RuntimeException crash = new RuntimeException("test crash");
        Thread.currentThread().interrupt(); // ends the handler's 60 s wait at once
        handler.uncaughtException(Thread.currentThread(), crash);
        Runnable report = null;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getSimpleName().equals("CrashRunnable")) {
                report = m.getCallback();
            }
        }
        assertNotNull("the report is posted to the main thread", report);
        UiHandler.uiThread.removeCallbacks(report);
        assertSame(crash, ReflectionHelpers.getField(report, "error"));
        assertSame(handler, ReflectionHelpers.getField(report, "parent"));
    }
}
