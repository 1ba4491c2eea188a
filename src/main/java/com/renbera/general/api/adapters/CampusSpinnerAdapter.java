/*
 * Adapts a list of Campus objects to a spinner, showing each campus's name instead of
 * ArrayAdapter's default toString() text, which Campus does not override. The closed view and the
 * drop-down rows both let super inflate or reuse a TextView, then replace its text.
 */
package com.renbera.general.api.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renbera.general.api.model.Campus;

import java.util.ArrayList;

/**
 * Spinner of campuses by name. Position i is campuses.get(i), and each row is a TextView.
 */
public class CampusSpinnerAdapter extends ArrayAdapter<Campus> {

    public CampusSpinnerAdapter(Context context, ArrayList<Campus> campuses) {
        super(context, android.R.layout.simple_spinner_item, campuses);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because both platform layouts set here have a TextView root. A null entry
        // in the list fails on getCampusName.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getCampusName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getCampusName());
        return view;
    }
}
