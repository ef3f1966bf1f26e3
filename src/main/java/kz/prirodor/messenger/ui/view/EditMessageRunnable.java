/*
 * Ends the typing state of an EditMessage, calling its callback's onStop once and clearing the
 * typing flag. If the callback is null, the flag stays set.
 */
package kz.prirodor.messenger.ui.view;

class EditMessageRunnable implements Runnable {

    final EditMessage input;

    EditMessageRunnable(EditMessage input) {
        this.input = input;
    }

    @Override
    public void run() {
        if (input.typing && input.callback != null) {
            input.callback.onStop();
            input.typing = false;
        }
    }

}
