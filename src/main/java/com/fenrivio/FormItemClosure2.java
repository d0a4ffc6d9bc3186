package com.fenrivio;

import android.view.View;

class FormItemClosure2 implements View.OnClickListener {
    final FormItem formItem;

    FormItemClosure2(FormItem formItem) {
        this.formItem = formItem;
    }

    public void onClick(View view) {
        this.formItem.showFileChooser(this.formItem.itemIndex);
    }

}//class
