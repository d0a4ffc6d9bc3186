/*
 * Starts the item's video on click, swaps the preview image out for the video view and shows the
 * media controller.
 */
package com.fenrivio;

import android.view.View;
import android.widget.MediaController;

class PlayVideoClickListener implements View.OnClickListener {
    final FormItem formItem;
    final MediaController mediaController;

    PlayVideoClickListener(FormItem formItem, MediaController mediaController) {
        this.formItem = formItem;
        this.mediaController = mediaController;
    }

    public void onClick(View view) {
        this.formItem.videoView.start();
        this.formItem.imageView.setVisibility(View.GONE);
        this.formItem.videoView.setVisibility(View.VISIBLE);
        // Shows the controller right away, so the controls appear without a further tap.
        this.mediaController.show();
    }

}//class
