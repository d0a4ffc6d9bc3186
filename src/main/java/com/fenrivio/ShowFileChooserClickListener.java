/*
 * Click handler that opens the file chooser for this form item, passing its own item index.
 */
package com.fenrivio;

import android.view.View;

class ShowFileChooserClickListener implements View.OnClickListener {
    final FormItem formItem;

    ShowFileChooserClickListener(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(View view) {
        this.formItem.showFileChooser(this.formItem.itemIndex);
    }

}//class
