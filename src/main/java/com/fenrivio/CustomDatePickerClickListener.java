/*
 * Opens the form item's custom date dialog on click, passing the start date and the three enable
 * flags unchanged and wiring the result to a listener that formats it into the date field.
 */
package com.fenrivio;

import android.app.Dialog;
import android.view.View;

class CustomDatePickerClickListener implements View.OnClickListener {
    final FormItem formItem;
    final int year;
    final int month;
    final int day;
    final boolean yEnabled;
    final boolean mEnabled;
    final boolean dEnabled;

    CustomDatePickerClickListener(FormItem formItem, int year, int month, int day, boolean yEnabled, boolean mEnabled, boolean dEnabled) {
        this.formItem = formItem;
        this.year = year;
        this.month = month;
        this.day = day;
        this.yEnabled = yEnabled;
        this.mEnabled = mEnabled;
        this.dEnabled = dEnabled;
    }

    public void onClick(View view) {
        // The start values are fixed at construction, so each opening begins from them rather than
        // from the last pick.
        Dialog datePickerDialog = this.formItem.getCustomDatePicker(this.formItem.activity, new CustomDatePickerDateSetListener(this), this.year, this.month, this.day, this.yEnabled, this.mEnabled, this.dEnabled);
        datePickerDialog.show();
    }

}//class
