/*
 * Writes the picked time into the form item's date field as zero-padded HH:mm.
 */
package com.fenrivio;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final TimeClickListener timeClickListener;

    TimeSetListener(TimeClickListener timeClickListener) {
        this.timeClickListener = timeClickListener;
    }

    /**
     * Values up to 9 get a leading zero, e.g. 7:30 becomes 07:30 while 14:05 stays 14:05; unlike
     * the date-time flow, nothing is stored on the form item.
     */
    public void onTimeSet(TimePicker view, int hour, int minute) {
        this.timeClickListener.formItem.date.setText(new StringBuilder()
                                                 .append("")
                                                 .append(hour > 9 ? "" : "0").append(hour)
                                                 .append(":")
                                                 .append(minute > 9 ? "" : "0").append(minute)
                                                 .toString());
    }
}
