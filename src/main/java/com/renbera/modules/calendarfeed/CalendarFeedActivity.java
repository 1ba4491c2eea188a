/*
 * Shows a month calendar grid above a list of events fetched from a configured feed URL, with a
 * button that animates the grid between full height and a 40 dp strip and a dialog that filters
 * events by calendar. When the grid reports a month, pull widens it to whole Sunday-to-Saturday
 * weeks, clears the list and starts a Retriever, which downloads and parses JSON off the UI thread
 * and hands the results to showEvents. The items list is shared by reference with the list adapter
 * and copied into the grid's extra data by refreshGrid, and each item's displayed flag decides
 * what both show. Tapping a row opens CalendarDetailsActivity with the event's fields as extras,
 * and the hidden or shown state is kept in default shared preferences.
 */
package com.renbera.modules.calendarfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.modules.calendarfeed.model.CalendarContainer;
import com.renbera.modules.calendarfeed.model.CalendarItem;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the fetched feed state (items, calendars, timedOut) that a Retriever task fills and the UI
 * reads after onPostExecute.
 */
public class CalendarFeedActivity extends A3BannerNotificationActivity implements LoaderManager.LoaderCallbacks<RestMessage> {

    /**
     * Set by Retriever.doInBackground on the background thread and read afterwards by showEvents
     * on the UI thread; true makes showEvents drop the results and show a toast instead.
     */
    private boolean timedOut = false;

    public static final String TAG = "calendarfeed";

    public static final String CONFIG_TITLE = "com.renbera.modules.calendarfeed.title";
    /**
     * Intent extra key holding the feed's base URL, to which pull appends the start and end query
     * parameters.
     */
    public static String CONFIG_RAW_URL = "com.renbera.modules.calendarfeed.url";

    private ImageButton openCloseButton;
    private SharedPreferences showHidePrefs;
    /**
     * True while the grid is collapsed; flipped on each button click and written back under the
     * same preference key that onCreate reads.
     */
    private boolean calendarHidden;
    /**
     * Fixed to the hidden state at launch, so it records which of the two buttons is in use; the
     * click handler swaps the rotation direction for the show button compared with the hide
     * button.
     */
    private boolean alternateButton;

    /**
     * The same list instance is passed to CalendarArrayAdapter, so clearing or filling it here and
     * calling notifyDataSetChanged updates the rows without a new adapter.
     */
    ArrayList<CalendarItem> items = new ArrayList<>();
    /**
     * Titles from the last response in the order the feed sent them; index x corresponds to an
     * item whose calendar value is x.
     */
    ArrayList<CalendarContainer> calendars = new ArrayList<>();

    private CalendarArrayAdapter adapter;
    private ProgressDialog dialog;
    private ListView listView;
    private ImageView filter;
    private CalendarCaldroidFragment caldroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the users show/hide preference
        showHidePrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to shown (false) when the preference has never been written.
        calendarHidden = showHidePrefs.getBoolean("com.renbera.app.show_hide_cal", false);
        alternateButton = calendarHidden;

        setContentView(R.layout.calendar_feed);

        RelativeLayout header = (RelativeLayout) findViewById(R.id.calendarfeed_header);

        if (header != null) {

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the configured accent color must be a form it accepts, such as #RRGGBB.
            header.setBackgroundColor(Color.parseColor(ConfigurationManager.getInstance(this).getHomeInfo().getDark_accent_color()));

        }

        // Setup title of header item
        setupTitle();

        // Setup filter
        setupFilter(this);

        // Setup calendar
        setupCalendar(savedInstanceState);

        // Setup show/hide button
        setupShowHideButton(this);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Helper method; Sets calendar module title.
     */
    private void setupTitle() {
        TextView titleView = (TextView) findViewById(R.id.calendarfeed_title);
        titleView.setText(getIntent().getStringExtra(CONFIG_TITLE));
    }

    /**
     * Helper method; Sets up filter dialog and fragment
     *
     * @param activity handle to current FragmentActivity instance
     */
    private void setupFilter(final FragmentActivity activity) {
        // Initialize UI
        filter = (ImageView) findViewById(R.id.calendarfeed_filter_button);
        // Stays hidden until showEvents sees more than one calendar.
        filter.setVisibility(View.GONE);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 0 is reserved, so each title sits one index after its calendar position,
                // which showCalendar undoes. Example: calendars A and B give options [All
                // Calendars, A, B].
                String[] options = new String[calendars.size() + 1];
                options[0] = "All Calendars";
                for (int i = 0; i < calendars.size(); i++) {
                    options[i + 1] = calendars.get(i).getTitle();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Select a Calendar").setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped option index, 0 meaning all calendars.
                        showCalendar(which);
                    }
                });
                builder.create();
                builder.show();
            }
        });
    }

    /**
     * Helper method, sets up calendar elements of activity
     */
    private void setupCalendar(Bundle savedInstanceState) {
        // Set up caldroid fragment
        caldroid = new CalendarCaldroidFragment();

        // Restore state
        if (savedInstanceState != null) {
            // On recreation the grid state comes from the saved bundle under this key instead of
            // from fresh arguments.
            caldroid.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");

        }

        else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is 0-based, and one is added because the Caldroid arguments take
            // 1-based months; the 1-based month that later comes back through onChangeMonth is
            // passed straight to Joda in pull.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
            caldroid.setArguments(args);
        }

        // Set up adapter
        adapter = new CalendarArrayAdapter(this, R.id.calendarfeed_list, items);
        listView = (ListView) findViewById(R.id.calendarfeed_list);
        listView.setAdapter(adapter);

        // Set up onItemClickListener that opens the item details
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // showCalItem keeps the next window focus change from resetting the show/hide state
            // and list selection when returning from the details screen
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Set before startActivity so that onWindowFocusChanged, when this screen regains
                // focus, skips reselecting the row and re-collapsing the grid.
                showCalItem = true;
                // Gather necessary list item
                int x = 0;
                CalendarItem item = null;
                // position counts only displayed rows, so the loop walks items and counts
                // displayed entries until the count equals the tapped position, the same mapping
                // CalendarArrayAdapter.getItem uses. Example: with items at indices 0 and 2
                // hidden, position 1 maps to the item at index 3.
                for (CalendarItem i : items) {
                    if (i.isDisplayed()) {
                        if (x == position) {
                            item = i;
                            break;
                        }
                        x++;
                    }
                }
                if (item != null) {

                    Intent i = new Intent(view.getContext(), CalendarDetailsActivity.class);
                    i.putExtra("com.renbera.modules.calendarfeed.item.title", item.getTitle());
                    i.putExtra("com.renbera.modules.calendarfeed.item.sharingstring", item.getSharingString());

                    // Extra: Start date
                    if (item.getStart() != null) {
                        // Both the raw start time in milliseconds and a readable long-form date,
                        // built with the default locale, are passed.
                        i.putExtra("com.renbera.modules.calendarfeed.item.datemillis.start", item.getStart().getMillis());
                        SimpleDateFormat newFormat = new SimpleDateFormat("MMMM d, yyyy");
                        String dateString = newFormat.format(item.getStart().toDate());
                        i.putExtra("com.renbera.modules.calendarfeed.item.date", dateString);
                        // All-day events send the fixed timing text; end milliseconds are sent
                        // only for timed events that have an end.
                        if (item.isAllDay()) {
                            i.putExtra("com.renbera.modules.calendarfeed.item.timing", "All Day");
                        }
                        else {
                            if (item.getEnd() != null) {
                                i.putExtra("com.renbera.modules.calendarfeed.item.datemillis.end", item.getEnd().getMillis());
                            }
                            i.putExtra("com.renbera.modules.calendarfeed.item.timing", item.getStartEndString());
                        }
                    }

                    // Extra: Location
                    if (item.getLocation() != null) {
                        i.putExtra("com.renbera.modules.calendarfeed.item.location", item.getLocation());
                    }

                    // Extra: Registration link
                    if (item.getRegistrationLink() != null) {
                        i.putExtra("com.renbera.modules.calendarfeed.item.register", item.getRegistrationLink().toString());
                    }

                    // Extra: Website link
                    if (item.getWebsiteLink() != null) {
                        i.putExtra("com.renbera.modules.calendarfeed.item.website", item.getWebsiteLink().toString());
                    }

                    // Extra: Email address
                    if (item.getEmail() != null) {
                        i.putExtra("com.renbera.modules.calendarfeed.item.email", item.getEmail());
                    }

                    // Extra: Description
                    if (item.getDescription() != null) {
                        i.putExtra("com.renbera.modules.calendarfeed.item.description", item.getDescription());
                    }

                    // If the launching intent has a header, pass it along
                    if (getIntent().hasExtra("com.aware3.module.header")) {
                        String headerUri = getIntent().getStringExtra("com.aware3.module.header");
                        i.putExtra("com.aware3.module.header", headerUri);
                    }

                    // Pass along the module title
                    i.putExtra("com.aware3.module.title", getIntent().getStringExtra(CONFIG_TITLE));

                    // Reached only when a displayed item matched; a position past the displayed
                    // count opens nothing.
                    startActivity(i);
                }
            }
        });

        // replace swaps any fragment already in the container for the new grid; commit schedules
        // the transaction rather than running it at once.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendarfeed_calendar, caldroid);
        t.commit();

        // Tapping a date scrolls the list, and changing the month reloads the feed.
        CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {

                if (items != null && items.size() > 0) {

                    int i = 0;
                    for (CalendarItem item : items) {
                        if (!item.isDisplayed()) continue;

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);

                        // Days are matched by day of year and year together, so the same date in
                        // another year does not match; i counts the displayed rows only.
                        if (item.getStart() != null && item.getStart().dayOfYear().get() == calendar.get(Calendar.DAY_OF_YEAR) && item.getStart().year().get() == calendar.get(Calendar.YEAR)) {
                            // Returning here stops at the first match, so the list scrolls to the
                            // earliest-listed displayed event on that day; a day with no events
                            // leaves the list where it is.
                            listView.smoothScrollToPosition(i);
                            return;
                        }

                        i++;

                    }

                }

            }

            @Override
            public void onChangeMonth(int month, int year) {
                // pull is started only from here; every month change, including swipes, clears the
                // list and fetches again.
                pull(month, year);
            }
        };

        caldroid.setCaldroidListener(listener);
        caldroid.disableScrollIndicators();

    }

    /**
     * Picks one of two layout buttons by the saved state and wires it to animate the grid
     * container and persist the new state.
     */
    private void setupShowHideButton(final FragmentActivity activity) {
        View animateView = findViewById(R.id.calendarfeed_calendar);
        animateView.setVerticalScrollBarEnabled(false);
        animateView.setHorizontalScrollBarEnabled(false);
        final View fAnimateView = animateView;

        if ( calendarHidden ) {
            // The show button is used when starting hidden and the hide button otherwise; only the
            // chosen one is made visible, and that same button stays in use after later toggles.
            openCloseButton = (ImageButton) findViewById(R.id.calendarfeed_show_button);
        } else {
            openCloseButton = (ImageButton) findViewById(R.id.calendarfeed_hide_button);
        }
        openCloseButton.setVisibility(View.VISIBLE);

        final CalendarFeedActivity activityRef = this;
        openCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // startAnimation returns immediately, so the button is disabled and re-enabled
                // within this same click handler.
                openCloseButton.setEnabled(false);
                if ( calendarHidden ) {
                    CalendarFeedActivity.expand(fAnimateView, activityRef);
                    // Rotate button
                    if ( alternateButton ) {
                        rotateOpen(v);
                    } else {
                        rotateClose(v);
                    }
                } else {
                    CalendarFeedActivity.collapse(fAnimateView, activityRef);
                    // Rotate button
                    if ( alternateButton ) {
                        rotateClose(v);
                    } else {
                        rotateOpen(v);
                    }
                }
                openCloseButton.setEnabled(true);

                // Set new state and update show/hide prefs
                calendarHidden = !calendarHidden;
                // apply writes the preference asynchronously, and onCreate reads the new state on
                // the next launch.
                showHidePrefs.edit().putBoolean("com.renbera.app.show_hide_cal", calendarHidden).apply();

            }
        });

    }

    // Rotate button with the open animation
    private void rotateOpen(View view) {
        // The cast requires the rotate_open resource to load as a single RotateAnimation; a
        // resource that loads as any other Animation type would throw ClassCastException here.
        RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_open);
        view.startAnimation(rotateAnimation);
    }
    // Rotate button with the close animation
    private void rotateClose(View view) {
        RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_close);
        view.startAnimation(rotateAnimation);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // Skips the reset once after returning from the details screen and then clears the flag,
        // so later focus gains, such as the first one after onCreate, reapply the collapsed state
        // and the current-day selection.
        if (hasFocus) {
            if (!showCalItem) {
                updateShowHideState();
                setSelectedCalendarItem();
            }
            showCalItem = false;
        }
    }

    // Updates show/hide button state on return to activity
    public void updateShowHideState() {
        // Only the hidden state needs work here; a shown grid is left as laid out.
        if (calendarHidden) {
            openCloseButton.setEnabled(false);
            View animateView = findViewById(R.id.calendarfeed_calendar);
            CalendarFeedActivity.collapse(animateView, this);
            openCloseButton.setEnabled(true);
        }
    }

    // Selects the calendar item in the list based on the current date.
    // The closest event to the current date will be selected.
    public void setSelectedCalendarItem() {
        // Today's day, month and year are compared field by field with each event's start.
        Calendar calendar = Calendar.getInstance();
        Calendar compareCalendar = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        int currentDayIndex = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonthIndex = calendar.get(Calendar.MONTH);
        int currentYearIndex = calendar.get(Calendar.YEAR);
        int position = 0;
        int firstOfMonthIndex = -1;
        int previousDay = -1;
        boolean monthGapPassed = false;
        boolean found = false;

        // cycle through the items until the one that is closest to the selected date is found
        for (CalendarItem calItem : items) {

            // The start is printed with the same pattern the US-locale parser reads, turning the
            // Joda value into a Date; a parse failure is logged and the item skipped, though
            // position still advances.
            String calDateString = calItem.getStart() != null ? calItem.getStart().toString("EEE MMM dd HH:mm:ss z yyyy") : null;
            Date parsedDate = null;

            try {
                if (calDateString != null) parsedDate = sdf.parse(calDateString);
            }
            catch (Exception e) {
                CommonUtilities.logException(this, e);
            }

            if (parsedDate != null) {
                compareCalendar.setTime(parsedDate);
                int compareDayIndex = compareCalendar.get(Calendar.DAY_OF_MONTH);
                int compareMonthIndex = compareCalendar.get(Calendar.MONTH);
                int compareYearIndex = compareCalendar.get(Calendar.YEAR);
                // The month gap marks where the fetched range moves from the preceding month's
                // trailing days into the requested month: the first item whose day number drops
                // below the previous item's, or the first item on day 1. Example: starts on days
                // 27, 29, 2, 15 set firstOfMonthIndex to 2 at the item on day 2.
                if (previousDay > compareDayIndex && firstOfMonthIndex == -1
                ||  compareDayIndex == 1  && firstOfMonthIndex == -1 && ! monthGapPassed) {
                    monthGapPassed = true;
                    firstOfMonthIndex = position;
                }

                // Selects the first item after the gap that falls on or after today's day in
                // today's month and year. Continuing the example with today being the 10th of that
                // month, the item on day 15 at position 3 is selected; in any other month nothing
                // matches here.
                if (monthGapPassed
                        && currentDayIndex <= compareDayIndex
                        && currentMonthIndex == compareMonthIndex
                        && currentYearIndex == compareYearIndex) {

                    listView.setSelection(position);
                    found = true;
                    break;
                }
                previousDay = compareDayIndex;
            }
            // position counts every entry in items, displayed or not, and including those without
            // a start.
            position ++;
        }

        // With no match, such as when the shown month is not the current one, the list jumps to
        // the first item of the month; with no detected gap nothing is selected.
        if (! found && firstOfMonthIndex!= -1) {
            listView.setSelection(firstOfMonthIndex);
        }
    }

    @Override
    public Loader<RestMessage> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<RestMessage> messageLoader, RestMessage message) {

    }

    @Override
    public void onLoaderReset(Loader<RestMessage> messageLoader) {

    }

    /**
     * ArrayAdapter for items.
     */
    private class CalendarArrayAdapter extends ArrayAdapter<CalendarItem> {
        /**
         * Kept for inflating row layouts in getView.
         */
        private Context context;
        private final ArrayList<CalendarItem> items;

        CalendarArrayAdapter(Context context, int textViewResourceId, ArrayList<CalendarItem> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // Only displayed items count, so after a calendar filter the row count is the filtered
            // count.
            int count = 0;
            for (CalendarItem i : items) {
                if (i.isDisplayed()) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public CalendarItem getItem(int i) {
            // Maps a row position to the nth displayed item by a linear scan, returning null when
            // the position is past the displayed count.
            int x = 0;
            for (CalendarItem item : items) {
                if (item.isDisplayed()) {
                    if (x == i) {
                        return item;
                    }
                    x++;
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled row views are reused, with only their three text fields rewritten.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.calendar_feed_item, parent, false);
            }

            if (view != null) {
                CalendarItem item = getItem(position);
                TextView title = (TextView) view.findViewById(R.id.calendar_item_title);
                TextView timing = (TextView) view.findViewById(R.id.calendar_item_timing);
                TextView location = (TextView) view.findViewById(R.id.calendar_item_location);
                title.setText(item.getTitle());
                SimpleDateFormat newFormat;
                // All-day rows show the start as month/day, for example a start on the 9th of
                // March gives "3/9, All Day"; other rows, including all-day items without a start,
                // use the item's start-end text with date.
                if (item.isAllDay() && item.getStart() != null) {
                    newFormat = new SimpleDateFormat("M/d");
                    timing.setText(newFormat.format(item.getStart().toDate()) + ", All Day");
                }
                else {
                    timing.setText(item.getStartEndStringWithDate());
                }
                location.setText(item.getLocation());
            }

            return view;
        }
    }

    /**
     * Passes the current items to the calendar grid and redraws it.
     */
    private void refreshGrid() {
        // The grid reads events from its extra data map under this key; a copy of the list is
        // stored so later clearing of items does not empty the grid's list, though both hold the
        // same item objects.
        Map<String, Object> extraData = caldroid.getExtraData();
        extraData.put("com.renbera.modules.calendarfeed.itemskey", new ArrayList<>(items));
        caldroid.refreshView();
    }

    private void pull(int month, int year) {

        // Non-cancelable indeterminate dialog; showEvents dismisses it once the request finishes.
        dialog = ProgressDialog.show(this, "", "Loading...", true, false);

        // Begin - Widen the month to whole weeks, from the preceding Sunday to the following Saturday
        DateTime start = new DateTime(year, month, 1, 0, 0, 0, 0, DateTimeZone.getDefault());
        if (start.dayOfWeek().get() != 7) {
            start = start.minusDays(start.dayOfWeek().get());
        }
        // Moves to the month after the requested one: December (12) becomes January of the next
        // year.
        if (month + 1 == 13) {
            month = 1;
            year ++;
        }
        else {
            month = month + 1;
        }

        // The month's last day is the first of the next month minus one, then pushed forward to
        // Saturday (6). Example: ending on a Thursday (4) adds 2 days; ending on a Sunday (7) adds
        // 6.
        DateTime end = new DateTime(year, month, 1, 0, 0, 0, 0, DateTimeZone.getDefault()).minusDays(1);
        if (end.dayOfWeek().get() != 6) {
            if (end.dayOfWeek().get() == 7) {
                end = end.plusDays(6);
            }
            else {
                end = end.plusDays(6 - end.dayOfWeek().get());
            }
        }
        // End - Widen the month to whole weeks

        pull(start.toDate(), end.toDate());

    }

    /**
     * Retrieves data between the given dates, replacing existing list
     * items with the new data via showEvents
     *
     * @param start - Starting date for query data
     * @param end - Ending date for query data
     */
    private void pull(Date start, Date end) {
        // Clear items for screen refresh
        items.clear();
        // Old events are removed before the request so the list and grid show nothing while
        // loading, and the filter is hidden because the previous calendars may no longer apply.
        adapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(0);

        // Set filter to invisible until it is determined that other calendars must be filtered
        filter.setVisibility(View.GONE);
        refreshGrid();

        // Both bounds are formatted as yyyy-MM-dd with a fixed US locale, independent of the
        // device locale, and span the widened week range.
        String startString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start);
        String endString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end);

        try {
            String raw = getIntent().getStringExtra(CONFIG_RAW_URL) + "?start=" + startString + "&end=" + endString;
            URL url = new URL(raw);
            // A fresh task is created for each pull because an AsyncTask instance can be executed
            // only once.
            Retriever retriever = new Retriever(url);
            retriever.execute();
        } catch (MalformedURLException e) {
            CommonUtilities.logException(context, e);
        }
    }

    /**
     * Shows new set of calendar items after query from server is given
     *
     * @param newCalendars - List of CalendarContainers
     * @param newItems - List of CalendarItems
     */
    private void showEvents(ArrayList<CalendarContainer> newCalendars, ArrayList<CalendarItem> newItems) {
        // Both lists are cleared before refilling, so a timed-out request leaves the list empty
        // and shows a toast.
        calendars.clear();
        items.clear();

        if (! timedOut) {
            calendars.addAll(newCalendars);
            items.addAll(newItems);

            // The filter appears only for two or more calendars.
            if (calendars.size() > 1) {
                filter.setVisibility(View.VISIBLE);
            }
        }
        else {
            Toast.makeText(this, "Search timed out. Please try again shortly.", Toast.LENGTH_LONG).show();
        }

        refreshGrid();
        adapter.notifyDataSetChanged();

        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    /**
     * Runs the HTTP request and JSON parsing on a background thread, filling its own newItems and
     * newCalendars; doInBackground returns null, and onPostExecute passes the lists to showEvents
     * on the UI thread.
     */
    private class Retriever extends AsyncTask<String, Void, String> {

        ArrayList<CalendarItem> newItems = new ArrayList<>();
        ArrayList<CalendarContainer> newCalendars = new ArrayList<>();

        URL url;

        Retriever(URL url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(String... params) {

            newItems.clear();
            newCalendars.clear();

            // Reset at the start of each request, so a timeout from an earlier request does not
            // hide this one's results.
            timedOut = false;
            // The 10000 ms limit applies separately to connecting and to each read.
            int timeout = 10000;

            String result = null;

            try {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);

                InputStream in = new BufferedInputStream(connection.getInputStream());

                try {
                    final String DEFAULT_ENCODING = "UTF-8";

                    // Reads the whole body as UTF-8 line by line, adding a newline after each
                    // line, through a reader whose buffer size is set to 8 characters.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    result = sb.toString();

                } catch (IOException e) {
                    // A failure while reading the body, including a read timeout raised inside
                    // this block, is only logged and leaves result null, so timedOut stays false
                    // and an empty list is shown.
                    CommonUtilities.logException(CalendarFeedActivity.this.context, e);
                }

            } catch (SocketTimeoutException e) {
                // Only a timeout raised while opening the connection or getting its stream reaches
                // this handler.
                timedOut = true;
            } catch (IOException e) {
                CommonUtilities.logException(CalendarFeedActivity.this.context, e);
            }

            if (result != null) {
                try {
                    // Expected shape: an object with result, holding a calendars array of title
                    // strings and an items array of event objects; getJSONObject and getJSONArray
                    // throw JSONException when a key is missing.
                    JSONObject json = new JSONObject(result);
                    JSONObject results = json.getJSONObject("result");

                    if (results != null) {

                        JSONArray calendars = results.getJSONArray("calendars");

                        for (int x = 0; x < calendars.length(); x++) {
                            CalendarContainer i = new CalendarContainer();

                            // The container id is the array index, which is what an item's
                            // calendar field refers to.
                            i.setId(x);
                            i.setTitle(calendars.getString(x));

                            newCalendars.add(i);
                        }

                        JSONArray list = results.getJSONArray("items");

                        for (int x = 0; x < list.length(); x++) {

                            // Each field is optional and copied only when present; getString and
                            // getInt still throw JSONException on a wrong type, ending the loop,
                            // and items added before that are kept and shown.
                            JSONObject raw = list.getJSONObject(x);
                            CalendarItem i = new CalendarItem();

                            if (raw.has("id")) {
                                i.setIdentifier(raw.getString("id"));
                            }

                            if (raw.has("calendar")) {
                                i.setCalendar(raw.getInt("calendar"));
                            }

                            if (raw.has("title")) {
                                i.setTitle(raw.getString("title"));
                            }

                            if (raw.has("start")) {

                                // A 10-character start, a bare yyyy-MM-dd date, marks the item
                                // all-day; a start that includes a time is longer.
                                if (raw.getString("start").length() == 10) {
                                    i.setAllDay(true);
                                }

                                i.setStart(convertDateString(raw.getString("start")));
                            }

                            if (raw.has("end")) {
                                i.setEnd(convertDateString(raw.getString("end")));
                            }

                            if (raw.has("description")) {
                                i.setDescription(raw.getString("description"));
                            }

                            if (raw.has("location")) {
                                i.setLocation(raw.getString("location"));
                            }

                            if (raw.has("group")) {
                                i.setGroup(raw.getString("group"));
                            }

                            if (raw.has("email")) {
                                i.setEmail(raw.getString("email"));
                            }

                            if (raw.has("website")) {

                                // An unparseable website or registration URL is logged and that
                                // link left unset, while the rest of the item is still added.
                                try {
                                    URL websiteLink = new URL(raw.getString("website"));
                                    i.setWebsiteLink(websiteLink);
                                } catch (MalformedURLException e) {
                                    CommonUtilities.logException(CalendarFeedActivity.this.context, e);
                                }

                            }

                            if (raw.has("registration")) {

                                try {
                                    URL registrationLink = new URL(raw.getString("registration"));
                                    i.setRegistrationLink(registrationLink);
                                } catch (MalformedURLException e) {
                                    CommonUtilities.logException(CalendarFeedActivity.this.context, e);
                                }

                            }

                            newItems.add(i);

                        } // end for - json list loop

                    } // end json null check

                } catch (JSONException e) {
                    CommonUtilities.logException(CalendarFeedActivity.this.context, e);
                }

            } // end null check

            return null;

        }

        /**
         * Parses different formats of date/time, converting to Joda DateTime
         * @param timestamp date or date/time string to parse
         */
        private DateTime convertDateString(String timestamp) {

            ArrayList<DateTimeParser> parsers = new ArrayList<>();
            // Accepts either a date, T and a time with seconds followed by a numeric offset, or a
            // bare date.
            parsers.add(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").getParser());
            parsers.add(DateTimeFormat.forPattern("yyyy-MM-dd").getParser());

            // The null printer makes this formatter parse-only, and the parser array lets it
            // accept either form; a bare date parses as midnight in the default time zone.
            DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                    .append(null, parsers.toArray(new DateTimeParser[parsers.size()]))
                    .toFormatter();

            DateTime result = null;

            try {
                result = formatter.parseDateTime(timestamp);
            } catch (UnsupportedOperationException | IllegalArgumentException e) {
                CommonUtilities.logException(CalendarFeedActivity.this.context, e);
            }

            // Returns null when the string cannot be parsed; callers check getStart() for null
            // on such items.
            return result;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after doInBackground, so showEvents can touch views; the lists
            // are handed over by reference.
            showEvents(newCalendars, newItems);
        }

    } // end Retriever

    private void showCalendar(int which) {

        // Sets each item's displayed flag, after which the list and the grid both redraw from it.
        // which 0 shows everything; otherwise which is one more than the calendar index, so which
        // 2 keeps only items whose calendar is 1, the second title.
        if (which == 0) {

            for (CalendarItem i : items) {
                i.setDisplayed(true);
            }

        }
        else {

            for (CalendarItem i : items) {
                i.setDisplayed( (i.getCalendar() + 1 == which) );
            }

        }

        adapter.notifyDataSetChanged();
        refreshGrid();

    }

    // Show/hide button animation
    public static void expand(final View v, Activity activity) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The height measured with wrap-content is the full height the animation grows to.
        final int targetHeight = v.getMeasuredHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        // 40 dp in pixels, rounded up; at density 2.0 this is 80 px. The grid grows from this
        // strip height, not from its current height.
        final int finalHeight = (int) Math.ceil(40*(logicalDensity));
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the height returns to WRAP_CONTENT so later content changes can
                // resize the view; midway it is interpolated, e.g. from 80 px toward 600 px it is
                // 340 px at 0.5.
                if (interpolatedTime == 1)
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                else
                    v.getLayoutParams().height = (int)(finalHeight + (targetHeight - finalHeight) * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };

        a.setDuration(250);
        v.startAnimation(a);
    }

    public static void collapse(final View v, Activity activity) {
        // Starts from the last measured height, so collapsing a view already at the strip height
        // animates from that height to the same height.
        final int initialHeight = v.getMeasuredHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        final int finalHeight = (int) Math.ceil(40*(logicalDensity));

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1){
                    // The last frame pins the height to the strip; e.g. from 600 px to 80 px it is
                    // 340 px at the midpoint.
                    v.getLayoutParams().height = finalHeight;
                }else{
                    // The height goes from initialHeight down to finalHeight.
                    v.getLayoutParams().height = initialHeight - (int)((initialHeight - finalHeight) * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };

        a.setDuration(250);
        v.startAnimation(a);
    }

    /**
     * Used by the item click listener and onWindowFocusChanged; true only between opening a
     * details screen and the next focus gain.
     */
    private boolean showCalItem = false;
}
