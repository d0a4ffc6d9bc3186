/*
 * Dialog button handler that opens the file chooser for this form item's index whichever button
 * was pressed; it does not dismiss the dialog itself.
 */
package com.fenrivio;

import android.content.DialogInterface;

class ShowFileChooserDialogListener implements DialogInterface.OnClickListener {
    final FormItem formItem;

    ShowFileChooserDialogListener(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.formItem.showFileChooser(this.formItem.itemIndex);
    }

}//class
