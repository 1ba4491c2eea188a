/*
 * Caldroid calendar fragment that draws its dates with CalendarCaldroidGridAdapter and can switch
 * off the scroll bars of its views.
 */
package com.renbera.modules.calendarfeed;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CalendarCaldroidFragment extends CaldroidFragment {
    /**
     * Key in extraData under which the adapter looks for the list of CalendarItem events.
     */
    public static final String ITEMS_KEY = "com.renbera.modules.calendarfeed.itemskey";

    /**
     * Remove both horizontal and vertical scroll indicators from the calendar
     */
    public void disableScrollIndicators()  {

        // Each view is checked for null, so an early call turns off scroll bars only on the views
        // that already exist.
        if (this.getWeekdayGridView() != null) {
            this.getWeekdayGridView().setVerticalScrollBarEnabled(false);
            this.getWeekdayGridView().setHorizontalScrollBarEnabled(false);
        }

        if (this.getView() != null) {
            this.getView().setVerticalScrollBarEnabled(false);
            this.getView().setHorizontalScrollBarEnabled(false);
        }

        if (this.getDateViewPager() != null) {
            this.getDateViewPager().setVerticalScrollBarEnabled(false);
            this.getDateViewPager().setHorizontalScrollBarEnabled(false);
        }

    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // extraData is passed on so every month's adapter reads the same event list.
        return new CalendarCaldroidGridAdapter(getActivity(), month, year,
                getCaldroidData(), extraData);
    }

}
