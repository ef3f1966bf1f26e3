/*
 * Adds one second to the chat activity's recording counter and writes it, formatted as a duration,
 * into the timer label. ChatTimerTask posts it once per tick.
 */
package kz.prirodor.messenger.ui.activities;

import kz.prirodor.messenger.media.UiNotifier;

class ChatTimerRunnable implements Runnable {
    final ChatTimerTask timerTask;

    ChatTimerRunnable(ChatTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.activity.recordSeconds++;
        timerTask.activity.recordTimerText.setText(UiNotifier.formatDuration(timerTask.activity.recordSeconds));
    }
}
