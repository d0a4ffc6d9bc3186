/*
 * On confirmation, empties the stored file path, blanks the preview image and resets the
 * placeholder text for the item's media type; video is also stopped, hidden and unbound.
 */
package com.fenrivio;

import android.content.DialogInterface;
import android.view.View;

class ClearMediaDialogListener implements DialogInterface.OnClickListener {
    final FormItem formItem;

    ClearMediaDialogListener(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.formItem.sFilePath = "";
        if (this.formItem.imageView != null) {
            this.formItem.imageView.setVisibility(View.VISIBLE);
            this.formItem.imageView.setImageDrawable(null);
            this.formItem.imageView.destroyDrawingCache();
        }
        // The type match ignores case; other types only get the path and image reset.
        if (this.formItem.itemType.equalsIgnoreCase("image")) {
            this.formItem.filePath.setText("No image file chosen");
        } else if (this.formItem.itemType.equalsIgnoreCase("video")) {
            this.formItem.videoView.stopPlayback();
            this.formItem.videoView.setVisibility(View.GONE);
            this.formItem.videoView.setVideoURI(null);
            this.formItem.filePath.setText("No video file chosen");
        } else if (this.formItem.itemType.equalsIgnoreCase("audio")) {
            this.formItem.filePath.setText("No audio file chosen");
            // For audio, a click on the image now opens the file chooser instead of playing the
            // cleared clip.
            this.formItem.imageView.setOnClickListener(new ClearMediaImageClickListener(this));
        }
    }

}//class
