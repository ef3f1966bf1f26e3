package kz.prirodor.messenger.ui.activities;

import android.net.Uri;

import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.model.MessageType;

class StopRecordingRunnable implements Runnable {

  final StopRecordingTask task;

  StopRecordingRunnable(StopRecordingTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    // With no recorder there is nothing to stop or send, so the UI is left unchanged too.
    if (task.recorder == null) {
      return;
    }

    task.activity.stopRecording();

    // MediaRecorder.stop throws RuntimeException in some states; it is swallowed so release below
    // always runs. The file it leaves is empty or broken, so it is deleted and not sent.
    try {
      task.recorder.stop();
    } catch (RuntimeException exception) {
      task.activity.audioFile.delete();
    }
    task.recorder.release();

    // Only a file that exists on disk is sent.
    if (task.activity.audioFile.exists()) {
      MessageHandler.startMediaSend(MessageType.RECORD, task.activity.chat, Uri.fromFile(task.activity.audioFile));
    }
  }
}
