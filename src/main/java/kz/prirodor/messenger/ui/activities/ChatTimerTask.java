/*
 * Timer task that runs on the timer's thread and only posts a ChatTimerRunnable through UiHandler,
 * so the label update is not done from the timer thread.
 */
package kz.prirodor.messenger.ui.activities;

import java.util.TimerTask;

import kz.prirodor.messenger.media.UiHandler;

class ChatTimerTask extends TimerTask {
    final ChatActivity activity;

    ChatTimerTask(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UiHandler.post(new ChatTimerRunnable(this));
    }
}
