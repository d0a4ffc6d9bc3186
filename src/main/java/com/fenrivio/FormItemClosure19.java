package com.fenrivio;

import android.content.DialogInterface;

class FormItemClosure19 implements DialogInterface.OnClickListener {
    final FormItem formItem;

    FormItemClosure19(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.formItem.showFileChooser(this.formItem.itemIndex);
    }

}//class
