/*
 * Handles the audio source dialog: option 0 opens a chooser for an existing audio file, option 1
 * starts the recorder activity, and any choice, including other values, closes the dialog.
 */
package com.fenrivio;

import android.content.DialogInterface;
import android.content.Intent;

import com.fenrivio.Other.AudioRecorder;

import java.util.ArrayList;

class AudioSourceDialogListener implements DialogInterface.OnClickListener {
    final FormItem formItem;
    final Intent intent;
    final int itemIndex;

    AudioSourceDialogListener(FormItem formItem, Intent intent, int itemIndex) {
        this.formItem = formItem;
        this.intent = intent;
        this.itemIndex = itemIndex;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            this.formItem.startChooser(this.intent, "Choose an audio file to upload", new ArrayList(), this.itemIndex);
        }
        if (which == 1) {
            Intent record = new Intent(this.formItem.getContext(), AudioRecorder.class);
            // The item index doubles as the request code, so the returned result can be matched to
            // this form item.
            this.formItem.fragment.startActivityForResult(record, this.itemIndex);
        }
        dialog.dismiss();
    }

}//class
