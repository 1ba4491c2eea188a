/*
 * Tests the two calendar screens, the month grid with its list and the event list that loads a
 * month at a time, plus CalendarItem's text helpers. Helpers read CalendarItem rows straight from
 * the adapters and find the on-screen Caldroid grid by walking the view tree. That lets the tests
 * compare the list with the grid's dots, selection and scroll position. Every expected date is
 * computed from today, so the checks hold in any month. Intents sent outside the app land in
 * app.outside in tap order, and the detail tests read them by index.
 */
package com.renbera.modules.calendarfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.R;
import com.renbera.modules.calendarfeed.model.CalendarItem;
import com.roomorama.caldroid.CaldroidFragment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The calendar modules of the example app (7 "Calendar": month view, 8 "Events": event list) against the stand-in
 * feed, whose weekly events fall on Sundays (worship, 10:00-11:30), Mondays (office closed, all day), Wednesdays
 * (Youth calendar) and Thursdays (women's lunch, 12:30-13:30).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarFeedTest {

    private final AppDriver app = new AppDriver();
    /**
     * Every expected month, weekday and range below is derived from this date, taken when the test
     * object is built.
     */
    private final LocalDate today = new LocalDate();

    @Test
    public void monthViewMarksEventDaysFiltersScrollsToADateAndOpensDetails() {
        CalendarFeedActivity month = (CalendarFeedActivity) open("7");
        ListView list = (ListView) month.findViewById(R.id.calendarfeed_list);
        // The first row's title is the month heading, so the list opens on the current month.
        assertShows(monthLabel(today), items(list.getAdapter(), 0).get(0).getTitle());
        assertDotsOnEventDays(month, list);

        // a date the app selects is highlighted
        CaldroidFragment caldroid = (CaldroidFragment) month.getSupportFragmentManager().findFragmentById(R.id.calendarfeed_calendar);
        // The 15th is selected through Caldroid itself, and the refresh redraws its cell in the
        // selection colour.
        caldroid.setSelectedDate(today.withDayOfMonth(15).toDate());
        caldroid.refreshView();
        app.settle();
        View selected = cellOn(month, today.withDayOfMonth(15));
        assertTrue(selected.getBackground() instanceof ColorDrawable);
        assertEquals(month.getResources().getColor(R.color.caldroid_sky_blue), ((ColorDrawable) selected.getBackground()).getColor());

        // the third Sunday's worship row lies below the rows in sight; tapping the day scrolls it into sight
        LocalDate sunday = today.withDayOfMonth(1).plusDays(14);
        while (sunday.getDayOfWeek() != DateTimeConstants.SUNDAY) sunday = sunday.plusDays(1);
        // A row shows its start and end text with the date, so that text picks out the row among
        // the shown texts.
        String timing = items(list.getAdapter(), 0).get(firstRowOn(list, sunday)).getStartEndStringWithDate();
        // The text is not on screen yet, so seeing it afterwards proves the tap scrolled the list.
        assertFalse(app.texts().contains(timing));
        app.tap(String.valueOf(sunday.getDayOfMonth()));
        assertShows(timing);

        app.tap("Filter");
        app.tap("Youth");
        // After the Youth filter only calendar index 1 remains, and the dots must follow the
        // filtered list.
        for (CalendarItem item : items(list.getAdapter(), 0)) assertEquals(1, item.getCalendar());
        assertDotsOnEventDays(month, list);

        // the second Wednesday (youth night) scrolls to its row among the rows shown
        LocalDate wednesday = today.withDayOfMonth(1).plusDays(7);
        while (wednesday.getDayOfWeek() != DateTimeConstants.WEDNESDAY) wednesday = wednesday.plusDays(1);
        app.tap(String.valueOf(wednesday.getDayOfMonth()));
        // This time the check reads the target the shadow list recorded for its smooth scroll,
        // which must be the day's first row.
        assertEquals(firstRowOn(list, wednesday), shadowOf(list).getSmoothScrolledPosition());

        // the month grid folds away starting from its own height
        View grid = month.findViewById(R.id.calendarfeed_calendar);
        int height = grid.getHeight();
        month.findViewById(R.id.calendarfeed_hide_button).performClick();
        // Sampling the animation at time 0 applies its first frame, and the layout height must
        // still be the grid's height from before the fold.
        grid.getAnimation().getTransformation(0, new Transformation());
        assertEquals(height, grid.getLayoutParams().height);

        Activity details = app.tap("Youth Night");
        assertEquals(CalendarDetailsActivity.class, details.getClass());
        assertEquals("Calendar", ((TextView) details.findViewById(R.id.feature_title)).getText().toString());
        // For this event, getStartEndString gives times only.
        assertShows("Youth Night", "7:00 PM - 8:30 PM", "Youth Center");
    }

    @Test
    public void eventListLoadsMonthsFiltersAndOpensDetails() {
        CalendarEventActivity events = (CalendarEventActivity) open("8");
        StickyListHeadersListView list = (StickyListHeadersListView) events.findViewById(R.id.calendar_event_list);
        // The header carries the month in upper case, matching monthLabel.
        assertShows("Events", monthLabel(today));

        app.tap("Filter");
        app.tap("Women's Ministry");
        assertShows("Women's Lunch Bible Study");
        // extraRows 1 leaves out the load-more row at the end. After the Women's Ministry filter
        // only calendar 2 is listed.
        for (CalendarItem item : items(list.getAdapter(), 1)) assertEquals(2, item.getCalendar());

        // the next month comes in with every calendar, and this month keeps its other calendars' events
        app.tap("Load next month");
        List<CalendarItem> loaded = items(list.getAdapter(), 1);
        // A calendar 0 event in this month shows the filter no longer applies to what is listed.
        assertTrue(loaded.stream().anyMatch(i -> i.getCalendar() == 0 && sameMonth(i, today)));
        assertTrue(loaded.stream().anyMatch(i -> sameMonth(i, today.plusMonths(1))));

        // Calling onRefresh directly prepends the previous month, so the first row now falls in
        // the month before.
        events.onRefresh(); // the pull-down gesture
        app.settle();
        assertTrue(sameMonth(items(list.getAdapter(), 1).get(0), today.minusMonths(1)));

        Activity details = app.tap("Church Office Closed");
        assertShows("Events", "Church Office Closed", "All Day");
        app.tap("Add to calendar");
        // open() cleared outside, so index 0 is the intent from the Add to calendar tap.
        Intent add = app.outside.get(0);
        assertEquals(Intent.ACTION_EDIT, add.getAction());
        // An all-day event sets the all-day extra and carries no end time.
        assertTrue(add.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertFalse(add.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));
        assertEquals(CalendarDetailsActivity.class, details.getClass());
    }

    @Test
    public void eventDetailsShowTheEventAndHandItToOtherApps() {
        // Handlers are registered for https views, mailto and smsto, so each tap below leaves an
        // intent.
        knownApp(new ComponentName("org.example.browser", "Browse"), Intent.ACTION_VIEW, "https");
        knownApp(new ComponentName("org.example.mail", "Compose"), Intent.ACTION_SENDTO, "mailto");
        knownApp(new ComponentName("org.example.messages", "Send"), Intent.ACTION_SENDTO, "smsto");
        ListView list = (ListView) open("7").findViewById(R.id.calendarfeed_list);
        CalendarItem lunch = null;
        for (CalendarItem item : items(list.getAdapter(), 0)) {
            // The lunch == null test keeps the first Women's Lunch row, whose date the details
            // screen shows.
            if (lunch == null && item.getTitle().startsWith("Women's Lunch")) lunch = item;
        }
        // For example, March 5, 2026, in US English.
        String date = lunch.getStart().toString("MMMM d, yyyy", Locale.US);

        app.tap("Women's Lunch Bible Study");
        assertShows("Women's Lunch Bible Study", date, "12:30 PM - 1:30 PM",
                "Fellowship Hall, 1200 South Sixth Street, Springfield", "Share Event", "Register",
                "https://mobileapp.example/content/pages/womens-ministry.html");

        app.tap("Add to calendar");
        app.tap("Share Event");
        app.tap("Register");
        app.tap("https://mobileapp.example/content/pages/womens-ministry.html");
        app.tap("women@gracefellowship.example");
        // the description's text link, as the page hands it over when tapped
        WebView description = (WebView) app.current().findViewById(R.id.calendarfeed_detail_description);
        shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "sms:5551234567");
        app.settle();
        // outside holds six intents in tap order: add to calendar, share text, register page,
        // website, mail and SMS.
        Intent add = app.outside.get(0);
        assertEquals(lunch.getStart().getMillis(), add.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(lunch.getEnd().getMillis(), add.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The share text is getSharingString: title, long date, then the start time.
        assertEquals("Women's Lunch Bible Study: " + date + " - 12:30 PM", app.outside.get(1).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://mobileapp.example/content/pages/womens-lunch.html", app.outside.get(2).getDataString());
        assertEquals("https://mobileapp.example/content/pages/womens-ministry.html", app.outside.get(3).getDataString());
        assertEquals("mailto:women@gracefellowship.example", app.outside.get(4).getDataString());
        // The sms: link from the page leaves as smsto:.
        assertEquals("smsto:5551234567", app.outside.get(5).getDataString());
    }

    @Test
    public void monthsAreAskedAsWholeWeeksOrWholeMonthsAndDateOnlyEventsAreAllDay() {
        CalendarFeedActivity month = (CalendarFeedActivity) open("7");
        ListView list = (ListView) month.findViewById(R.id.calendarfeed_list);
        // Two passes: first this month, then the next one after the right arrow.
        for (int step = 0; step < 2; step++) {
            // the month view asks from the Sunday before the 1st to the Saturday after the last day
            LocalDate first = today.plusMonths(step).withDayOfMonth(1);
            // Joda numbers Monday 1 through Sunday 7, so dow % 7 is the number of days back to
            // Sunday. A Wednesday 1st (3) steps back 3, and a Sunday 1st steps back 0.
            LocalDate sunday = first.minusDays(first.getDayOfWeek() % 7);
            LocalDate last = first.plusMonths(1).minusDays(1);
            // (13 - dow) % 7 is the number of days forward to Saturday (6). A Tuesday (2) gives 11
            // % 7 = 4, a Sunday (7) gives 6, and a Saturday gives 0.
            LocalDate saturday = last.plusDays((13 - last.getDayOfWeek()) % 7);
            // The first event must fall on the grid's first Sunday, because worship falls there
            // every week. The last must fall between Thursday and that Saturday, where the weekly
            // lunch lands.
            assertRange(items(list.getAdapter(), 0), sunday, sunday, saturday.minusDays(2), saturday);
            month.findViewById(com.caldroid.R.id.calendar_right_arrow).performClick();
            app.settle();
        }
        // a bare date is an all-day event from midnight; a timestamp keeps its time of day
        for (CalendarItem item : items(list.getAdapter(), 0)) {
            if (item.getTitle().equals("Church Office Closed")) {
                assertTrue(item.isAllDay());
                // A bare date starts at midnight, which is 0 millis of the day.
                assertEquals(0, item.getStart().getMillisOfDay());
            } else if (item.getTitle().equals("Sunday Worship")) {
                assertFalse(item.isAllDay());
                // 10:00 and 11:30 count as 600 and 690 minutes into the day.
                assertEquals(10 * 60, item.getStart().getMinuteOfDay());
                assertEquals(11 * 60 + 30, item.getEnd().getMinuteOfDay());
            }
        }

        app.back();
        app.tap("Menu");
        CalendarEventActivity events = (CalendarEventActivity) app.tap("Events");
        StickyListHeadersListView eventList = (StickyListHeadersListView) events.findViewById(R.id.calendar_event_list);
        LocalDate first = today.withDayOfMonth(1);
        LocalDate last = first.plusMonths(1).minusDays(1);
        // The event list asks only for the whole month. Weekly Sunday, Monday, Wednesday and
        // Thursday events leave no three days in a row empty, so the first event falls by the 3rd
        // and the last within the final three days.
        assertRange(items(eventList.getAdapter(), 1), first, first.plusDays(2), last.minusDays(2), last);
    }

    @Test
    public void eventsWithoutAReadableStartAreListedAndOpen() throws Exception {
        // a feed with an event without a start, one whose start is in another format, and one on the 15th
        File feed = File.createTempFile("calendar", ".json");
        feed.deleteOnExit();
        // LocalDate prints as yyyy-MM-dd, so Bake Sale starts on the 15th of the shown month.
        Files.writeString(feed.toPath(), "{\"result\": {\"calendars\": [\"Main\"], \"items\": ["
                + "{\"id\": \"a\", \"calendar\": 0, \"title\": \"Prayer Walk\", \"location\": \"Main Street\"},"
                + "{\"id\": \"b\", \"calendar\": 0, \"title\": \"Spring Fair\", \"start\": \"03/15/2026\"},"
                + "{\"id\": \"c\", \"calendar\": 0, \"title\": \"Bake Sale\", \"start\": \"" + today.withDayOfMonth(15) + "\"}]}}");
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");

        home.startActivity(new Intent(home, CalendarFeedActivity.class).putExtra(CalendarFeedActivity.CONFIG_TITLE, "Calendar")
                .putExtra(CalendarFeedActivity.CONFIG_RAW_URL, feed.toURI().toString()));
        ListView list = (ListView) app.settle().findViewById(R.id.calendarfeed_list);
        assertShows("Prayer Walk", "Spring Fair", "Bake Sale");
        app.tap("15");
        // The 15th's first row is at index 2, after the other two events.
        assertEquals(2, shadowOf(list).getSmoothScrolledPosition());
        app.tap("Prayer Walk");
        assertShows("Prayer Walk", "Main Street");
        app.back();

        // The event list takes its title through the module title extra and its feed through
        // CONFIG_FEED_URL.
        home.startActivity(new Intent(home, CalendarEventActivity.class).putExtra("com.aware3.module.title", "Events")
                .putExtra(CalendarEventActivity.CONFIG_FEED_URL, feed.toURI().toString()));
        app.settle();
        assertShows("Prayer Walk", "Spring Fair", "Bake Sale");
        app.tap("Prayer Walk");
        assertShows("Prayer Walk", "Main Street");
    }

    @Test
    public void timingAndSharingTexts() {
        CalendarItem lunch = new CalendarItem();
        lunch.setTitle("Lunch");
        lunch.setStart(new DateTime(2026, 3, 5, 12, 30));
        lunch.setEnd(new DateTime(2026, 3, 5, 13, 30));
        assertEquals("12:30 PM - 1:30 PM", lunch.getStartEndString());
        // The dated form is month/day, a comma, the start time, an arrow (U+2192), then the end
        // time.
        assertEquals("3/5, 12:30 PM \u2192 1:30 PM", lunch.getStartEndStringWithDate());
        assertEquals("Lunch: March 5, 2026 - 12:30 PM", lunch.getSharingString());
        lunch.setAllDay(true);
        // The all-day sharing text drops both the date and the time.
        assertEquals("Lunch: All Day", lunch.getSharingString());
        lunch.setStart(null);
        // A null start gives empty strings instead of an exception.
        assertEquals("", lunch.getStartEndString());
        assertEquals("", lunch.getStartEndStringWithDate());
    }

    private void assertShows(String... texts) {
        // On failure, all texts on screen serve as the message.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of(texts)));
    }

    /** Opens a module of the example app's configuration as its home tile does. */
    private Activity open(String moduleId) {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // Clearing here means later indexes count only the intents the module screen sends.
        app.outside.clear();
        // The module is looked up by id in the configuration that the launch loaded.
        home.startActivity(AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule(moduleId), home));
        return app.settle();
    }

    /** The events an adapter lists (without its last rows, e.g. a load-more row). */
    private static List<CalendarItem> items(Object adapter, int extraRows) {
        List<CalendarItem> items = new ArrayList<>();
        // Every counted row is cast to CalendarItem, heading rows included.
        for (int i = 0; i < ((Adapter) adapter).getCount() - extraRows; i++) {
            items.add((CalendarItem) ((Adapter) adapter).getItem(i));
        }
        return items;
    }

    /** The index of the first listed event on the day. */
    private static int firstRowOn(ListView list, LocalDate day) {
        List<CalendarItem> rows = items(list.getAdapter(), 0);
        int row = 0;
        while (!rows.get(row).getStart().toLocalDate().equals(day)) row++;
        return row;
    }

    /** Each day of the month grid shows a dot exactly when an event listed below starts on it. */
    private static void assertDotsOnEventDays(CalendarFeedActivity month, ListView list) {
        Set<String> days = new HashSet<>();
        // Joda's yyyy-MM-dd and the grid date type's YYYY-MM-DD pattern produce the same text, so
        // the keys match.
        for (CalendarItem item : items(list.getAdapter(), 0)) days.add(item.getStart().toString("yyyy-MM-dd"));
        GridView grid = visibleGrid(month.getWindow().getDecorView());
        CalendarCaldroidGridAdapter adapter = (CalendarCaldroidGridAdapter) grid.getAdapter();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A GridView has children only for visible cells, so child i shows adapter position
            // firstVisiblePosition + i.
            String day = adapter.getDatetimeList().get(grid.getFirstVisiblePosition() + i).format("YYYY-MM-DD");
            View dot = grid.getChildAt(i).findViewById(R.id.calendar_cell_dot);
            assertEquals(day, days.contains(day), dot.getVisibility() == View.VISIBLE);
        }
    }

    /** The month grid's cell of the day. */
    private static View cellOn(CalendarFeedActivity month, LocalDate day) {
        GridView grid = visibleGrid(month.getWindow().getDecorView());
        CalendarCaldroidGridAdapter adapter = (CalendarCaldroidGridAdapter) grid.getAdapter();
        int i = 0;
        while (!adapter.getDatetimeList().get(grid.getFirstVisiblePosition() + i).format("YYYY-MM-DD").equals(day.toString())) i++;
        return grid.getChildAt(i);
    }

    /**
     * Depth-first search for the first grid that uses CalendarCaldroidGridAdapter and is on
     * screen. getGlobalVisibleRect returns false for grids out of sight, so those are skipped.
     */
    private static GridView visibleGrid(View view) {
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof CalendarCaldroidGridAdapter
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (GridView) view;
        }
        // A view that is not a ViewGroup runs no iterations and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = visibleGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) return grid;
        }
        return null;
    }

    /** The listed events run from a first day within [from, firstBy] to a last day within [lastFrom, to]. */
    private static void assertRange(List<CalendarItem> items, LocalDate from, LocalDate firstBy, LocalDate lastFrom, LocalDate to) {
        // Only the first and last rows' start days are checked, so the list is taken to be sorted
        // by start.
        LocalDate first = items.get(0).getStart().toLocalDate();
        LocalDate last = items.get(items.size() - 1).getStart().toLocalDate();
        assertTrue(first + " from " + from, !first.isBefore(from) && !first.isAfter(firstBy));
        assertTrue(last + " to " + to, !last.isBefore(lastFrom) && !last.isAfter(to));
    }

    private static boolean sameMonth(CalendarItem item, LocalDate day) {
        return item.getStart().getYear() == day.getYear() && item.getStart().getMonthOfYear() == day.getMonthOfYear();
    }

    private static String monthLabel(LocalDate day) {
        // A March date, for instance, gives MARCH followed by the year.
        return day.toString("MMMM yyyy", Locale.US).toUpperCase(Locale.US);
    }

    /** An app on the device that takes the action for the scheme (the screen asks for one before sending a link). */
    private static void knownApp(ComponentName component, String action, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter filter = new IntentFilter(action);
        // An implicit startActivity resolves only to filters with the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addActivityIfNotPresent(component);
        try {
            pm.addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            // The exception is rethrown unchecked, so the tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
