package com.fenrivio;

import android.view.View;

class FormItemClosure4 implements View.OnClickListener {
    final FormItem formItem;

    FormItemClosure4(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(View view) {
        this.formItem.showFileChooser(this.formItem.itemIndex);
    }

}//class
