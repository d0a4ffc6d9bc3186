/*
 * Opens a time dialog on click, starting at the hour and minute fixed at construction and in
 * 24-hour mode if the device uses it, and formats the result through TimeSetListener.
 */
package com.fenrivio;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;

class TimeClickListener implements View.OnClickListener {
    final FormItem formItem;
    final int hour;
    final int minute;

    TimeClickListener(FormItem formItem, int hour, int minute) {
        this.formItem = formItem;
        this.hour = hour;
        this.minute = minute;
    }

    public void onClick(View view) {
        new TimePickerDialog(this.formItem.activity, new TimeSetListener(this), this.hour, this.minute,
                DateFormat.is24HourFormat(this.formItem.activity)).show();
    }

}//class
