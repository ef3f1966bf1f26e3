package kz.prirodor.messenger;

import kz.prirodor.messenger.media.UiHandler;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final SalemApplication application;

    CrashHandler(SalemApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        UiHandler.uiThread.post(new CrashRunnable(this, thread, ex));
        try {
            // Keep the crashing thread alive while the report is sent.
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
