/*
 * Checkbox for a form item that carries its own submit value, returned by getValue, and widens its
 * left compound padding on KitKat and later.
 */
package com.fenrivio;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;

class ABCheckBox extends CheckBox {
    final FormItem formItem;
    private String value;

    public ABCheckBox(FormItem formItem, Context context, String value) {
        super(context);
        this.formItem = formItem;
        this.value = value;
    }

    public int getCompoundPaddingLeft() {
        // Adds 10dp converted to pixels and rounded, e.g. a density of 2.0 gives 10 * 2 + 0.5 = 20
        // extra pixels.
        return Utilities.hasKitKat() ? (int) (10.0F * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics()) + 0.5F) + super.getCompoundPaddingLeft() : super.getCompoundPaddingLeft();
    }

    public String getValue() {
        return this.value;
    }

}//class
