/*
 * Seeks the shared audio player when the user releases an audio message's seek bar.
 */
package kz.prirodor.messenger.ui.view;

import android.widget.SeekBar;

import kz.prirodor.messenger.cache.AudioPlayer;

class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final MessageItemAudio audio;

    AudioSeekBarListener(MessageItemAudio audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // PAUSE is shown while this row's audio is playing, so seeking applies only to that
        // playback. Progress 0..100 is mapped to a 0.0..1.0 fraction.
        if (audio.actionButton.getCurrentState() == MediaActionState.PAUSE) {
            AudioPlayer.getInstance().seekTo(seekBar.getProgress() / 100.);
        }
    }

}
