package com.fenrivio;

import android.content.DialogInterface;

class FormItemClosure16 implements DialogInterface.OnClickListener {
    final FormItem formItem;

    FormItemClosure16(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.formItem.showFileChooser(this.formItem.itemIndex);
    }

}//class
