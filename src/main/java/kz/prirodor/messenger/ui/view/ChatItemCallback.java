/*
 * Callback interface with three notifications: start, stop and reset.
 */
package kz.prirodor.messenger.ui.view;

public interface ChatItemCallback {
    void onStart();

    void onStop();

    void onReset();

}
