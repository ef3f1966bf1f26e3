package kz.prirodor.messenger.listeners;

public interface TransferListener {
    void onStart();

    void onProgress(double progress, long speed);

    void onFinish();
}
