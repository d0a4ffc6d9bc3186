package com.fenrivio;

import android.content.DialogInterface;

class FormItemClosure14 implements DialogInterface.OnClickListener {
    final FormItem formItem;

    FormItemClosure14(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.formItem.showFileChooser(this.formItem.itemIndex);
    }

}//class
