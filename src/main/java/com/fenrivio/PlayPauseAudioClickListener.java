/*
 * Toggles the shared MediaPlayer between pause and play on click. The image shows the action the
 * next click will perform: the play icon while paused, the pause icon while playing.
 */
package com.fenrivio;

import android.media.MediaPlayer;
import android.view.View;

class PlayPauseAudioClickListener implements View.OnClickListener {
    final FormItem formItem;
    final MediaPlayer player;

    PlayPauseAudioClickListener(FormItem formItem, MediaPlayer player) {
        this.formItem = formItem;
        this.player = player;
    }

    public void onClick(View view) {
        if (this.player.isPlaying()) {
            this.formItem.imageView.setImageResource(android.R.drawable.ic_media_play);
            this.player.pause();
        } else {
            this.formItem.imageView.setImageResource(android.R.drawable.ic_media_pause);
            this.player.start();
        }
    }

}//class
