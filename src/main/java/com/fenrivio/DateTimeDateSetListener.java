/*
 * Stores the picked date, shows it with the currently stored time, then opens the time dialog to
 * finish the pick.
 */
package com.fenrivio;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

class DateTimeDateSetListener implements DatePickerDialog.OnDateSetListener {
    final DateTimeClickListener dateTimeClickListener;
    final TimePickerDialog timeDialog;

    DateTimeDateSetListener(DateTimeClickListener dateTimeClickListener, TimePickerDialog timePickerDialog) {
        this.dateTimeClickListener = dateTimeClickListener;
        this.timeDialog = timePickerDialog;
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Stored unpadded with a one-based month, e.g. 2024, month 2, day 5 becomes 2024/3/5.
        this.dateTimeClickListener.formItem.pickedDate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
        // Shows the earlier stored time on a new line until the time listener replaces the text.
        this.dateTimeClickListener.formItem.date.setText(this.dateTimeClickListener.formItem.pickedDate + "\n" + this.dateTimeClickListener.formItem.pickedTime);
        this.timeDialog.show();
    }

}//class
