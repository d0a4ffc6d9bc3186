/*
 * Click handler installed after audio media is cleared; it reaches the form item through the
 * dialog listener and opens the file chooser for that item's index.
 */
package com.fenrivio;

import android.view.View;

class ClearMediaImageClickListener implements View.OnClickListener {
    final ClearMediaDialogListener clearMediaDialogListener;

    ClearMediaImageClickListener(ClearMediaDialogListener clearMediaDialogListener) {
        this.clearMediaDialogListener = clearMediaDialogListener;
    }

    public void onClick(View view) {
        this.clearMediaDialogListener.formItem.showFileChooser(clearMediaDialogListener.formItem.itemIndex);
    }

}//class
