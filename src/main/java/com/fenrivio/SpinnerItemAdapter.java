/*
 * Array adapter for form spinners that styles only the closed view, as black 18sp text, leaving
 * drop-down rows as the base adapter builds them.
 */
package com.fenrivio;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class SpinnerItemAdapter extends ArrayAdapter {
    final FormItem formItem;

    SpinnerItemAdapter(FormItem formItem, Context context, int resource, List objects) {
        super(context, resource, objects);
        this.formItem = formItem;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        return view;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The casts require the row layout's root to be a TextView; setTextSize with a float uses
        // sp units.
        View view = super.getView(position, convertView, parent);
        ((TextView) view).setTextColor(Color.BLACK);
        ((TextView) view).setTextSize(18.0F);
        return view;
    }

}//class
