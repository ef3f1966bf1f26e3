package kz.prirodor.messenger.ui.view;

/**
 * Reports that typing stopped. Clearing the flag means repeated runs call onStop only once.
 */
class EditMessageRunnable implements Runnable {

    final EditMessage message;

    EditMessageRunnable(EditMessage message) {
        this.message = message;
    }

    @Override
    public void run() {
        if (message.typing && message.callback != null) {
            message.callback.onStop();
            message.typing = false;
        }
    }

}
