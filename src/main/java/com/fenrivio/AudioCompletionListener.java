/*
 * Resets the form item's image to the play icon when audio playback ends, so the play/pause toggle
 * matches the player again.
 */
package com.fenrivio;

import android.media.MediaPlayer;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    final FormItem formItem;

    AudioCompletionListener(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onCompletion(MediaPlayer player) {
        this.formItem.imageView.setImageResource(android.R.drawable.ic_media_play);
    }

}//class
