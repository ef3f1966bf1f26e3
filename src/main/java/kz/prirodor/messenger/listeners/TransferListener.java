/*
 * Transfer callbacks: start, progress with elapsed time, and finish.
 */
package kz.prirodor.messenger.listeners;

public interface TransferListener {
    void onStart();

    void onProgress(double progress, long timeElapsed);

    void onFinish();
}
