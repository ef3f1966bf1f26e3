/*
 * Calls the app's default uncaught exception handler directly on the main thread and checks both
 * the report it uploads and the exit it attempts. A local HttpServer on a free port answers
 * /crash_report. Set as the proxy for every connection, it receives the upload whatever host the
 * app names. A SecurityManager lets everything through except System.exit, which it records and
 * refuses. The finally block restores every replaced global, so later tests run with the usual JVM
 * settings.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import kz.prirodor.messenger.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 16: the app installs its CrashHandler, which posts an uncaught exception to the crash-report
 * URL, then ends the process. A local listener stands in for the report host (as the HTTP proxy of
 * every URL meanwhile), stubs/bin/logcat for logcat, and a refused System.exit for the end.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * The fields are volatile because the HTTP server's thread and the exiting thread write them
     * while the test thread reads them.
     */
    private volatile String report;
    private volatile int exitStatus = -1;
    private volatile Thread reportThread;

    @Test
    public void crashOnTheMainThreadIsReportedThenTheProcessEnds() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertEquals("kz.prirodor.messenger.CrashHandler", handler.getClass().getName());
        assertSame(AppHost.app(), ReflectionHelpers.getField(handler, "application"));

        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // proxy.
        HttpServer reportHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        reportHost.createContext("/crash_report", x -> {
            report = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends a 200 with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        reportHost.start();
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(reportHost.getAddress()));
        Thread main = Thread.currentThread();
        // The handler must run on the main looper's thread, which under Robolectric is the test
        // thread.
        assertSame(Looper.getMainLooper().getThread(), main);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the refused exit ends the report's thread
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // exitStatus and reportThread are set before throwing, so the test can join that
                // thread and check the status.
                exitStatus = status;
                reportThread = Thread.currentThread();
                main.interrupt(); // ends the handler's 60 s wait
                throw new SecurityException("exit refused in the test");
            }
        });
        try {
            handler.uncaughtException(main, new RuntimeException("test crash"));
        } finally {
            // Clears any interrupt left on the test thread, so it does not reach join or later
            // tests.
            Thread.interrupted();
            if (reportThread != null) {
                reportThread.join(); // its refused exit reaches the quiet handler, not the app's
            }
            // Removing the SecurityManager first lets later code exit as usual.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(handler);
            ProxySelector.setDefault(proxies);
            reportHost.stop(0);
        }
        assertEquals("the process ends", 1, exitStatus);
        assertNotNull("the report reaches its host", report);
        // The body must start with the Android version line and contain the app version line and
        // the text the logcat step returned.
        assertTrue(report, report.startsWith("Android version: ") && report.contains("\nApp version: ")
                && report.contains("stand-in, no device log"));
    }
}
