/*
 * Runnable started by CrashHandler that passes the crashed thread and its error to
 * SalemApplication.sendCrashReport, which always exits the process.
 */
package kz.prirodor.messenger;

class CrashRunnable implements Runnable {
    final CrashHandler parent;
    final Thread thread;
    final Throwable error;

    CrashRunnable(CrashHandler parent, Thread thread, Throwable error) {
        this.parent = parent;
        this.thread = thread;
        this.error = error;
    }

    @Override
    public void run() {
        parent.application.sendCrashReport(thread, error);
    }
}
