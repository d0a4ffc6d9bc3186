/*
 * Stores the picked time as zero-padded HH:mm and shows it after the date stored by the date step.
 */
package com.fenrivio;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class DateTimeTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final DateTimeClickListener dateTimeClickListener;

    DateTimeTimeSetListener(DateTimeClickListener dateTimeClickListener) {
        this.dateTimeClickListener = dateTimeClickListener;
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        FormItem formItem = this.dateTimeClickListener.formItem;
        StringBuilder stringBuilder = new StringBuilder();
        // Values up to 9 get a leading zero, e.g. hour 9 and minute 5 give 09:05.
        String str = hour > 9 ? "" : "0";
        stringBuilder = stringBuilder.append(str).append(hour).append(":");
        str = minute > 9 ? "" : "0";
        formItem.pickedTime = stringBuilder.append(str).append(minute).toString();
        // A space now separates date and time, replacing the line break used after the date step.
        this.dateTimeClickListener.formItem.date.setText(this.dateTimeClickListener.formItem.pickedDate + " " + this.dateTimeClickListener.formItem.pickedTime);
    }

}//class
