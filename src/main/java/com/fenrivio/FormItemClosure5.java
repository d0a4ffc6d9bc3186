package com.fenrivio;

import android.view.View;

class FormItemClosure5 implements View.OnLongClickListener {
    final FormItem formItem;

    FormItemClosure5(FormItem formItem) {
        this.formItem = formItem;
    }

    public boolean onLongClick(View view) {
        this.formItem.deleteMedia();
        return true;
    }

}//class
