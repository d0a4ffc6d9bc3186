/*
 * A radio button that keeps a reference to its form item and a string value, which getValue
 * returns.
 */
package com.fenrivio;

import android.content.Context;
import android.widget.RadioButton;

class ABRadioButton extends RadioButton {
    final FormItem formItem;
    String value;

    public ABRadioButton(FormItem formItem, Context context, String value) {
        super(context);
        this.formItem = formItem;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}//class
