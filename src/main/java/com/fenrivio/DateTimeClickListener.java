/*
 * Starts a two-step pick: the click shows a date dialog whose set listener then opens a time
 * dialog prepared here, and both results are written into the form item's date field.
 */
package com.fenrivio;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;

class DateTimeClickListener implements View.OnClickListener {
    final FormItem formItem;
    final int hour;
    final int minute;
    final int year;
    final int month;
    final int day;

    DateTimeClickListener(FormItem formItem, int hour, int minute, int year, int month, int day) {
        this.formItem = formItem;
        this.hour = hour;
        this.minute = minute;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void onClick(View view) {
        // The time dialog starts at the hour and minute fixed at construction and uses 24-hour
        // mode if the device does.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(this.formItem.activity, new DateTimeTimeSetListener(this), this.hour, this.minute, DateFormat.is24HourFormat(this.formItem.activity));
        // Back presses and outside touches do not close it once it appears after the date step.
        timePickerDialog.setCancelable(false);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.formItem.activity, new DateTimeDateSetListener(this, timePickerDialog), this.year, this.month, this.day);
        datePickerDialog.show();
    }

}//class
