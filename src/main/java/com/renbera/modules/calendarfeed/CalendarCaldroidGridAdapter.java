/*
 * Builds each Caldroid date cell: the day number, a dot when any displayed event starts that day,
 * gray text for days of neighbouring months, and a background for selected, today or other dates.
 * Events come from the extraData list stored under CalendarCaldroidFragment.ITEMS_KEY, and the
 * whole list is scanned for every cell. Cells are recycled, so colour, dot visibility, background
 * and padding are set again on each call.
 */
package com.renbera.modules.calendarfeed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.calendarfeed.model.CalendarItem;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Map;

public class CalendarCaldroidGridAdapter extends CaldroidGridAdapter {
    public CalendarCaldroidGridAdapter(Context context, int month, int year,
                                    Map<String, Object> caldroidData,
                                    Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Unchecked cast; a missing entry gives null, and then no cell shows a dot.
        ArrayList<CalendarItem> events = (ArrayList<CalendarItem>)extraData.get(CalendarCaldroidFragment.ITEMS_KEY);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View cellView = convertView;

        // For reuse
        if (convertView == null) {
            cellView = inflater.inflate(R.layout.calendar_feed_cell, null);
        }

        if (cellView == null) return null;

        // Padding is saved now and restored at the end because setting a background drawable can
        // replace the view's padding with the drawable's own.
        int topPadding = cellView.getPaddingTop();
        int leftPadding = cellView.getPaddingLeft();
        int bottomPadding = cellView.getPaddingBottom();
        int rightPadding = cellView.getPaddingRight();

        TextView tv1 = (TextView) cellView.findViewById(R.id.tv1);

        DateTime dateTime = this.datetimeList.get(position);

        Resources resources = context.getResources();

        // Black is set first so a recycled cell does not keep the gray of an earlier outside-month
        // date.
        tv1.setTextColor(Color.BLACK);
        tv1.setText("" + dateTime.getDay());

        // see if should display dot for date


        Boolean shouldDisplayDot = false;

        if (events != null) {
            for (CalendarItem item: events) {
                // Hidden items and items with no start are skipped; matching day of year and year
                // ignores the time of day, so an event on day 64 marks the cell for day 64 of the
                // same year.
                if (item.isDisplayed() && item.getStart() != null && item.getStart().getDayOfYear() == dateTime.getDayOfYear().intValue() &&
                    item.getStart().getYear() == dateTime.getYear().intValue()) {
                    shouldDisplayDot = true;
                }

            }
        }

        ImageView dot = (ImageView) (cellView != null ? cellView.findViewById(R.id.calendar_cell_dot) : null);

        if (dot != null) {
            dot.setVisibility(shouldDisplayDot ? View.VISIBLE : View.INVISIBLE);
        }

        // Set color of the dates in previous / next month
        if (dateTime.getMonth() != month) {
            tv1.setTextColor(resources
                    .getColor(R.color.caldroid_darker_gray));
        }

        // Customize for selected dates
        if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
            if (cellView != null) {
                cellView.setBackgroundColor(resources
                        .getColor(R.color.caldroid_sky_blue));
            }

            tv1.setTextColor(Color.BLACK);

        } else if (dateTime.equals(getToday())) {
            // Customize for today, when it is not selected
            if (cellView != null) {
                cellView.setBackgroundResource(R.drawable.red_border);
            }
        } else {
            if (cellView != null) {
                cellView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        if (cellView != null) {
            cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        return cellView;
    }
}
