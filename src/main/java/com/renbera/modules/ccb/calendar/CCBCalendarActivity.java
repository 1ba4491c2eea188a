/*
 * Shows a month calendar and marks the days that have events, fetching each month's events through
 * a CCBLoader on loader id 0. onCreate builds the CaldroidFragment and starts the first load. When
 * the load finishes, organizeEvents files the events into eventsByDate and sets day backgrounds.
 * The listener keeps currentMonth and currentYear in step with the calendar: each month change
 * clears the old month's marks and starts a new load, except when a tap has just moved the
 * calendar. Tapping a day of the shown month opens CCBCalendarEventsActivity with that day's
 * events, or shows a no-events dialog.
 */
package com.renbera.modules.ccb.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.events.CCBCalendarEventsActivity;
import com.renbera.modules.ccb.model.events.Event;
import com.renbera.modules.ccb.model.messages.EventsRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.model.messages.response.EventsResponse;
import com.renbera.modules.ccb.service.CCBLoader;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CCBCalendarActivity extends ModuleActivity implements LoaderManager.LoaderCallbacks<RestMessage> {

    public static final String TAG = CCBCalendarActivity.class.getName();
    public static final String MONTH_EXTRA = "MonthExtra";
    public static final String YEAR_EXTRA  = "YearExtra";

    private CaldroidFragment      caldroidFragment;


    /**
     * Holds the last loader result; organizeEvents reads its response items, so it must be set
     * before that call.
     */
    private EventsRestMessage  eventsMessage = null;
    private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);
    /**
     * Keyed by the local-midnight Date that df.parse returns, and never cleared, so events of
     * every month loaded so far stay in it. A lookup only hits when the Date has exactly that
     * instant.
     */
    private HashMap<Date, List<Event>> eventsByDate = new HashMap<>();
    /**
     * Both stay at -1 until the listener's first onChangeMonth call; unmarkPreviousMonth skips
     * work while they are negative.
     */
    private int currentMonth = -1;
    private int currentYear  = -1;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccb_calendar_activity);

        // The module id is read from the launching intent and passed on to the events activity
        // when a day is tapped.
        setModId(getIntent().getStringExtra("com.renbera.modules.id"));

        TextView titleView = (TextView)findViewById(R.id.ccb_calendar_title);
        titleView.setText(getIntent().getStringExtra("com.renbera.modules.ccb.title"));

        // Setup caldroid fragment
        caldroidFragment = new CaldroidFragment();

        if (savedInstanceState != null){
            // The key must match the one written in onSaveInstanceState, or the restored calendar
            // falls back to default state.
            caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        }
        else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so 1 is added for the fragment argument; January gives
            // 0 + 1 = 1.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH)+1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));

            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            caldroidFragment.setArguments(args);
        }

        Calendar cal = Calendar.getInstance();
        // This first load is passed the raw Calendar.MONTH value, with no +1, unlike the fragment
        // argument above.
        loadMonthEvents(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar_container, caldroidFragment);
        t.commit();

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {


            // Set when a tap moves the calendar to another month, and cleared by the next
            // onChangeMonth, which then skips the reload.
            private boolean hackToSkipSecondReload = false;
            @Override
            public void onSelectDate(Date date, View view) {

                DateTime changeTime = DateTime.forInstant(date.getTime(), TimeZone.getDefault());
                // DateTime months count from 1, and currentMonth holds the month last reported by
                // onChangeMonth. A tap outside that month only moves the calendar and opens
                // nothing.
                if ((currentMonth != changeTime.getMonth()) || currentYear != changeTime.getYear()) {
                    hackToSkipSecondReload = true;
                    caldroidFragment.moveToDate(date);
                }else {
                    List<Event> list = eventsByDate.get(date);
                    if (list != null && list.size() > 0) {
                        // The day's events are wrapped in a new EventsRestMessage so the events
                        // activity can read them from the same extra type.
                        EventsRestMessage msg = new EventsRestMessage();
                        msg.response = new EventsResponse();
                        msg.response.items = list;
                        Intent intent = new Intent(CCBCalendarActivity.this, CCBCalendarEventsActivity.class);
                        intent.putExtra("com.renbera.modules.id", getModId());
                        intent.putExtra(CCBCalendarEventsActivity.EVENTS_EXTRA, msg);
                        String title = getIntent().getExtras().getString("com.renbera.modules.ccb.title");
                        if (title != null) {
                            intent.putExtra("com.renbera.modules.ccb.title", title);
                        }
                        authenticate(getIntent(), intent);
                        startActivity(intent);
                        // Dropping loader 0 keeps its cached result from being delivered again to
                        // onLoadFinished when this activity returns.
                        getSupportLoaderManager().destroyLoader(0);

                    } else {
                        dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_NOEVENTS_DIALOG);
                    }
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {

                // The old marks must be cleared before currentMonth and currentYear are
                // overwritten, since the method is passed the old values.
                unmarkPreviousMonth(currentMonth, currentYear);
                currentMonth = month;
                currentYear = year;
                if (hackToSkipSecondReload){
                    hackToSkipSecondReload = false;
                }else {
                    // The progress dialog is opened only here; onLoadFinished closes it.
                    openProgressDialog();
                    loadMonthEvents(month, year);
                }
            }

            @Override
            public void onLongClickDate(Date date, View view) {
            }

            @Override
            public void onCaldroidViewCreated() {
            }

        };

        // Setup Caldroid
        caldroidFragment.setCaldroidListener(listener);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (caldroidFragment != null) {
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }

    }

    private void loadMonthEvents(int month, int year){

        // The bundle carries the request type as an ordinal plus the month and year, and CCBLoader
        // receives it through onCreateLoader.
        Bundle bundle = getAuthenticatedBundle(getIntent());
        bundle.putInt("RequestType", CCBLoader.RequestType.CALENDAR_LIST.ordinal());
        bundle.putInt(MONTH_EXTRA, month);
        bundle.putInt(YEAR_EXTRA, year);
        // restartLoader on id 0 replaces any request still running, so only the latest month's
        // result reaches onLoadFinished.
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }


    @Override
    public Loader<RestMessage> onCreateLoader(int id, Bundle args) {

        return new CCBLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RestMessage> loader, RestMessage restMessage) {

        // The cast happens before the null check; a null result casts to null without error and is
        // reported as MSG_SHOW_EMPTY_DIALOG, as is a reply without its response.
        eventsMessage = (EventsRestMessage) restMessage;
        closeProgressDialog();
        if (restMessage == null || eventsMessage.response == null){
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
        }else if (eventsMessage.response.errors != null){
            // A response with errors is turned into a dialog message by
            // CCBDialogHandler.getMessage, and nothing is marked.
            dialogHandler.sendMessage(CCBDialogHandler.getMessage(eventsMessage.response));
        }else {
            organizeEvents();
        }

    }

    @Override
    public void onLoaderReset(Loader<RestMessage> loader) {
    }

    private void unmarkPreviousMonth(int month, int year){

        // Every day of the month, day 1 to the last, is reset to white.
        if (month >= 0 && year >= 0) {
            // Starting from day 1, the loop adds a day until the month changes. For a 30-day month
            // it resets 30 dates, today's grey background included.
            DateTime start = DateTime.forDateOnly(year, month, 1);
            for (DateTime d = start; d.getMonth().equals(start.getMonth()); d = d.plusDays(1)) {
                caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.ccb_cal_bg_white), new Date(d.getMilliseconds(TimeZone.getDefault())));

            }
        }


    }

    private void organizeEvents(){

        if (caldroidFragment != null){
            // A null or unparsable date throws inside the try and the event is skipped. parse
            // reads only the leading yyyy-MM-dd part, so trailing text such as a time is ignored.
            for (Event e : eventsMessage.response.items){
                Date eventDate = null;
                try {
                    eventDate = df.parse(e.date);
                }catch(Exception ex){
                    continue;
                }
                List<Event> list = eventsByDate.get(eventDate);
                if (list == null){
                    list = new ArrayList<>();
                }

                // Duplicates are judged by Event.equals, so reloading a month does not add the
                // same event twice.
                if (!list.contains(e)) {
                    list.add(e);
                }

                eventsByDate.put(eventDate, list);
            }

            DateTime todaysDate = DateTime.today(TimeZone.getDefault());
            Date today = new Date(todaysDate.getMilliseconds(TimeZone.getDefault()));
            // Today gets its plain grey background first; if today has events, the loop below
            // overwrites it with the dotted variant.
            caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.ccb_cal_bg_grey_today), today);
            Iterator it = eventsByDate.entrySet().iterator();

            while (it.hasNext()){
                Map.Entry<Date, List<Event>> pairs = (Map.Entry<Date,List<Event>>)it.next();
                List<Event> list = pairs.getValue();
                if (list != null && list.size() > 0){
                    Date date = pairs.getKey();
                    // Three cases: today with events gets the dotted today background, other days
                    // of currentMonth get grey dots, and days from other loaded months get white
                    // dots.
                    if (date.compareTo(today) == 0){
                        caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.ccb_cal_dot_bg_grey_today), date);
                    }else if (isInCurrentMonth(date)){
                        caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.ccb_cal_dot_bg_grey), date);
                    }else{
                        caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.ccb_cal_dot_bg_white), date);
                    }
                }
            }
            // The background changes above are only drawn once the view is refreshed.
            caldroidFragment.refreshView();
        }
    }

    /**
     * Converts with the default time zone, the same zone df parses in, so a key parsed at local
     * midnight falls in its own month.
     */
    private boolean isInCurrentMonth(Date date){
        DateTime dt = DateTime.forInstant(date.getTime(), TimeZone.getDefault());
        return dt.getMonth() == currentMonth && dt.getYear() == currentYear;
    }


}
