/*
 * Turns a date picked in the custom dialog into text for the form item's date field. The layout is
 * chosen by the item key, compared without case against a fixed set of patterns. Month and day are
 * always written with two digits, and the year is either written in full or cut to its last two
 * digits. A key outside the set leaves the builder empty, so the field is cleared.
 */
package com.fenrivio;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class CustomDatePickerDateSetListener implements DatePickerDialog.OnDateSetListener {
    final CustomDatePickerClickListener customDatePickerClickListener;

    CustomDatePickerDateSetListener(CustomDatePickerClickListener customDatePickerClickListener) {
        this.customDatePickerClickListener = customDatePickerClickListener;
    }

    /**
     * The picker's month is zero-based, hence every month + 1; e.g. year 2024, month 2, day 5
     * gives 2024-03-05 under yyyy-mm-dd.
     */
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("yyyy-mm-dd")) {
            stringBuilder = stringBuilder.append(year).append("-");
            // A leading zero is added for values up to 9, so 3 becomes 03 while 12 stays 12.
            String str = month + 1 > 9 ? "" : "0";
            stringBuilder = stringBuilder.append(str).append(month + 1).append("-");
            str = day > 9 ? "" : "0";
            stringBuilder = stringBuilder.append(str).append(day);
        } else {
            if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("yy-mm-dd")) {
                // The two-digit year is year % 100 padded the same way, e.g. 2005 gives 05 and
                // 2024 gives 24, so the same date reads 24-03-05.
                stringBuilder = stringBuilder.append(year % 100 > 9 ? "" : "0").append(year % 100).append("-");
                String str = month + 1 > 9 ? "" : "0";
                stringBuilder = stringBuilder.append(str).append(month + 1).append("-");
                str = day > 9 ? "" : "0";
                stringBuilder = stringBuilder.append(str).append(day);
            } else {
                if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("dd-mm-yyyy")) {
                    String str = day > 9 ? "" : "0";
                    stringBuilder = stringBuilder.append(str).append(day).append("-");
                    str = month + 1 > 9 ? "" : "0";
                    // Full years are appended as they are, with no padding.
                    stringBuilder = stringBuilder.append(str).append(month + 1).append("-").append(year);
                } else {
                    if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("dd-mm-yy")) {
                        String str = day > 9 ? "" : "0";
                        stringBuilder = stringBuilder.append(str).append(day).append("-");
                        str = month + 1 > 9 ? "" : "0";
                        // The same example date under dd-mm-yy reads 05-03-24.
                        stringBuilder = stringBuilder.append(str).append(month + 1).append("-").append(year % 100 > 9 ? "" : "0").append(year % 100);
                    } else {
                        if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("mm-dd-yyyy")) {
                            String str = month + 1 > 9 ? "" : "0";
                            stringBuilder = stringBuilder.append(str).append(month + 1).append("-");
                            str = day > 9 ? "" : "0";
                            stringBuilder = stringBuilder.append(str).append(day).append("-").append(year);
                        } else {
                            if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("mm-dd-yy")) {
                                String str = month + 1 > 9 ? "" : "0";
                                stringBuilder = stringBuilder.append(str).append(month + 1).append("-");
                                str = day > 9 ? "" : "0";
                                stringBuilder = stringBuilder.append(str).append(day).append("-").append(year % 100 > 9 ? "" : "0").append(year % 100);
                            } else if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("mm-dd")) {
                                String str = month + 1 > 9 ? "" : "0";
                                stringBuilder = stringBuilder.append(str).append(month + 1).append("-");
                                str = day > 9 ? "" : "0";
                                stringBuilder = stringBuilder.append(str).append(day);
                            } else if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("mm-yyyy")) {
                                String str = month + 1 > 9 ? "" : "0";
                                stringBuilder = stringBuilder.append(str).append(month + 1).append("-");
                                stringBuilder = stringBuilder.append(year);
                            } else if (this.customDatePickerClickListener.formItem.itemKey.equalsIgnoreCase("mm-yy")) {
                                String str = month + 1 > 9 ? "" : "0";
                                stringBuilder = stringBuilder.append(str).append(month + 1).append("-");
                                stringBuilder = stringBuilder.append(year % 100 > 9 ? "" : "0").append(year % 100);
                            }
                        }
                    }
                }
            }
        }
        // Runs on every path, so the field is overwritten even when no pattern matched and the
        // text is empty.
        this.customDatePickerClickListener.formItem.date.setText(stringBuilder.toString());
    }

}//class
