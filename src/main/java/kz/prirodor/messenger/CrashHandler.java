/*
 * Default uncaught-exception handler installed by SalemApplication.onCreate. It starts
 * CrashRunnable on a new thread, which sends the report and then ends the process.
 */
package kz.prirodor.messenger;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final SalemApplication application;

    CrashHandler(SalemApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Its own thread: the crashing thread may be the main one, and it sleeps below.
        new Thread(new CrashRunnable(this, thread, ex)).start();
        try {
            // Keep the crashing thread alive while the report is sent.
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
