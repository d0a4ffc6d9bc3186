/*
 * Records the spinner's chosen value in the form item whenever the selection changes.
 */
package com.fenrivio;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final FormItem formItem;
    final Spinner spinner;
    final int spinnerPosition;

    SpinnerItemSelectedListener(FormItem formItem, Spinner spinner, int spinnerPosition) {
        this.formItem = formItem;
        this.spinner = spinner;
        this.spinnerPosition = spinnerPosition;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String str = this.spinner.getSelectedItem().toString();
        // Array items store the shown text; hash items store the entry at the same position in
        // itemHashValuesList, so that list must follow the adapter's order.
        if (this.formItem.itemArrayValues != null) {
            this.formItem.itemSelectValue = str;
        } else if (this.formItem.itemHashValues != null) {
            this.formItem.itemSelectValue = (String) this.formItem.itemHashValuesList.get(position);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // When nothing is selected, the position given at construction is restored.
        this.spinner.setSelection(spinnerPosition);
    }

}//class
