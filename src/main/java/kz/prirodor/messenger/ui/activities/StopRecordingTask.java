/*
 * Timer task that runs on the timer's thread and hands a StopRecordingRunnable to the UI thread,
 * which stops the recording and reads this task's activity and recorder.
 */
package kz.prirodor.messenger.ui.activities;

import android.media.MediaRecorder;

import java.util.TimerTask;

import kz.prirodor.messenger.media.UiHandler;

class StopRecordingTask extends TimerTask {

  final ChatActivity activity;
  final MediaRecorder recorder;

  StopRecordingTask(ChatActivity activity, MediaRecorder recorder) {
    this.activity = activity;
    this.recorder = recorder;
  }

  @Override
  public void run() {
    UiHandler.runOnUiThread(new StopRecordingRunnable(this));
  }
}
