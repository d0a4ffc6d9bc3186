package com.fenrivio;

import android.media.MediaPlayer;

class FormItemClosure17 implements MediaPlayer.OnCompletionListener {
    final FormItem formItem;

    FormItemClosure17(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onCompletion(MediaPlayer player) {
        this.formItem.imageView.setImageResource(android.R.drawable.ic_media_play);
    }

}//class
