/*
 * Drives the CCB module's screens end to end through AppDriver, which launches intents, taps views
 * by their label and reports the texts on screen, then checks the server's replies and the files
 * it writes under target/server-state/ccb. Each UI test first starts the launcher and taps "No" on
 * its first prompt through module(), then opens module "23" (group finder), "24" (calendar) or
 * "25" (login and events) with a paired module intent. The rule tests skip the screens: load()
 * fills the Bundle that CCBLoader reads and runs the request on the test thread. Expectations that
 * depend on the day, such as today's events, the date text and the month lengths, are computed
 * from LocalDate.now(), so the tests hold on any date the server data covers.
 */
package com.renbera.modules.ccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.renbera.modules.ccb.calendar.CCBCalendarActivity;
import com.renbera.modules.ccb.events.CCBCalendarEventsActivity;
import com.renbera.modules.ccb.events.CCBCheckInActivity;
import com.renbera.modules.ccb.events.CCBEventDetailsActivity;
import com.renbera.modules.ccb.events.CCBEventsActivity;
import com.renbera.modules.ccb.login.CCBLoginActivity;
import com.renbera.modules.ccb.model.events.Attendance;
import com.renbera.modules.ccb.model.events.CheckIn;
import com.renbera.modules.ccb.model.events.Event;
import com.renbera.modules.ccb.model.events.EventName;
import com.renbera.modules.ccb.model.login.BasicPostResponse;
import com.renbera.modules.ccb.model.messages.CheckInRestMessage;
import com.renbera.modules.ccb.model.messages.EventsRestMessage;
import com.renbera.modules.ccb.model.messages.GroupsRestMessage;
import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;
import com.renbera.modules.ccb.service.CCBLoader;
import com.renbera.modules.ccb.service.CCBLoader.RequestType;
import com.renbera.modules.ccb.smallgroups.CCBGroupDetailsActivity;
import com.renbera.modules.ccb.smallgroups.CCBGroupFinderActivity;
import com.renbera.modules.ccb.smallgroups.QueryDescriptor;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hirondelle.date4j.DateTime;

/** The CCB jobs through the app's own screens against the stand-in server (data in stubs/server/data/ccb), then their rules. */
@RunWith(AppTestRunner.class)
public class CcbTest {

    /**
     * Typed as the username on the login form and expected back as the e-mail shown on the
     * check-in screen.
     */
    static final String BOB = "bob.smith@example.org";
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets a fresh driver.
     */
    private final AppDriver app = new AppDriver();

    /** Starts the app as the launcher does, then opens the module as the home screen does. */
    Activity open(String moduleId) {
        // module() launches the home screen first, so app.current() here is the home activity that
        // the module intent is paired with.
        return app.launch(AppSupport.pairModuleIntent(module(moduleId), app.current()));
    }

    /**
     * Returns the module's configuration without opening it, so a caller can change it first, as
     * the failure test does with setCCBEndpoint, and then launch it with pairModuleIntent.
     */
    MyModule module(String moduleId) {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        return ConfigurationManager.getInstance(home).getSingleModule(moduleId);
    }

    /**
     * Sets the text directly and sends no key events; a missing id gives a NullPointerException
     * and a view that is not an EditText gives a ClassCastException.
     */
    void type(int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    /**
     * Validation is done by the screen on "Log In", so an empty username or a short password ends
     * in a toast and no request is sent.
     */
    void login(String user, String password) {
        type(R.id.username, user);
        type(R.id.credential, password);
        app.tap("Log In");
    }

    /**
     * Throws if the server has not written the file yet; the text is returned raw so callers can
     * search it for JSON fragments.
     */
    String stored(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/server-state/ccb", file)), StandardCharsets.UTF_8);
    }

    /** Today's events as the server's data gives them: prayer Monday to Saturday, two services on Sunday. */
    static List<String> todaysEvents() {
        // On a Sunday the name appears twice, one entry per service, so callers must match each
        // occurrence separately.
        return LocalDate.now().getDayOfWeek() == DayOfWeek.SUNDAY ? Arrays.asList("Sunday Worship", "Sunday Worship")
                : Arrays.asList("Morning Prayer");
    }

    /**
     * A bare Event with only its date set is formatted by the details screen's own method, so the
     * expected text follows whatever format the screens use.
     */
    static String dateText(LocalDate date) {
        Event e = new Event();
        e.date = date.toString();
        return CCBEventDetailsActivity.getDateStr(e);
    }

    @Test
    public void loginChecksTheAccountRemembersItLogsOutAndLetsAGuestIn() {
        // With no stored credentials, the module opens on its login screen.
        assertEquals(CCBLoginActivity.class, open("25").getClass());
        // Kept so the module can be launched again later as the home screen would launch it.
        Intent module = app.current().getIntent();
        // This password meets the form's rule of six characters with a non-letter, so the request
        // reaches the server and is refused there.
        login(BOB, "wrong-pass1");
        assertTrue(app.texts().contains("Login Failed"));
        app.tap("OK");
        assertTrue(app.texts().contains("Log In"));
        login(BOB, "grace2024");
        assertTrue(app.texts().containsAll(Arrays.asList("Log Out", "View today's events")));
        // The reset link is hidden while an account is logged in.
        assertFalse(app.texts().contains("Forgot password?"));
        // the credentials are remembered: the module logs in by itself next time
        app.back();
        app.launch(module);
        assertTrue(app.texts().contains("View today's events"));
        app.tap("Log Out");
        assertTrue(app.texts().containsAll(Arrays.asList("Log In", "Forgot password?")));
        // Logging out removes the stored credential type from the module's preferences file.
        assertFalse(app.current().getSharedPreferences("CCBPreferences", Context.MODE_PRIVATE).contains("CredType"));
        // a guest gives an e-mail and a name and goes straight to today's events, remembered too
        app.tap("Continue as a guest");
        type(R.id.username, "visitor@example.org");
        type(R.id.credential, "Vera Visitor");
        // tap returns the activity that is current after the tap, so the guest form leads straight
        // to the events list.
        assertEquals(CCBEventsActivity.class, app.tap("Continue").getClass());
        app.back();
        app.back();
        // Launching the same module intent again skips the login because the guest entry was
        // stored.
        assertEquals(CCBEventsActivity.class, app.launch(module).getClass());
    }

    @Test
    public void createAccountSignsUpANewEmailOnceOnly() throws Exception {
        open("25");
        app.tap("Find my account");
        // The same form is sent twice with the same data: the first send must answer "Account
        // Requested" and the second "Account Exists", in that order.
        for (String answer : new String[]{"Account Requested", "Account Exists"}) {
            type(R.id.first_name, "Nina");
            type(R.id.last_name, "Novak");
            type(R.id.email, "nina.novak@example.org");
            type(R.id.contact_phone, "555-0142");
            app.tap("Create Account");
            // The list of texts is the failure message, so a failed check shows what was on
            // screen.
            assertTrue(app.texts() + "", app.texts().contains(answer));
            app.tap("OK");
        }
        // The sign-up is recorded in the server's file.
        assertTrue(stored("signups.json").contains("nina.novak@example.org"));
    }

    @Test
    public void forgotPasswordTellsSentOrNotFound() {
        open("25");
        app.tap("Forgot password?");
        // A known address is answered with "Password Reset"; the unknown one below gets "Email Not
        // Found".
        type(R.id.email, BOB);
        app.tap("Reset Password");
        assertTrue(app.texts().contains("Password Reset"));
        app.tap("OK");
        type(R.id.email, "nobody@example.org");
        app.tap("Reset Password");
        assertTrue(app.texts().contains("Email Not Found"));
        app.tap("OK");
        // Going back from the reset form lands on the login screen again.
        app.back();
        assertTrue(app.texts().contains("Log In"));
    }

    @Test
    public void todaysEventsListTheDaysEventsAndATapOpensTheCheckIn() {
        open("25");
        login(BOB, "grace2024");
        app.tap("View today's events");
        List<String> texts = app.texts();
        // Each name is removed from the list together with one copy of today's date text, so on a
        // Sunday both service rows and two date texts must be shown; a missing entry makes remove
        // return false.
        for (String name : todaysEvents()) assertTrue(texts + "", texts.remove(name) && texts.remove(dateText(LocalDate.now())));
        // No row is marked until a check-in has been made.
        assertFalse(texts.contains("Checked in"));
        assertEquals(CCBCheckInActivity.class, app.tap(todaysEvents().get(0)).getClass());
        // The check-in screen shows the event with the logged-in person's name and e-mail.
        assertTrue(app.texts().containsAll(Arrays.asList(todaysEvents().get(0), "Bob Smith", BOB)));
    }

    @Test
    public void eventDetailsShowTheEventOfACalendarDay() {
        open("24");
        // Steps forward from day 1 to the month's first Sunday; for example, a month that starts
        // on a Wednesday gives day 5.
        LocalDate sunday = LocalDate.now().withDayOfMonth(1);
        while (sunday.getDayOfWeek() != DayOfWeek.SUNDAY) sunday = sunday.plusDays(1);
        // Module "24" opens on the calendar, and tapping the day number opens that day's list.
        app.tap(String.valueOf(sunday.getDayOfMonth()));
        assertEquals(CCBEventDetailsActivity.class, app.tap("Sunday Worship").getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Sunday Worship", dateText(sunday), "9:00 am - 10:15 am",
                "Sanctuary", "Worship Service", "Entire Church", "Pastor Dan Wright")));
        // The description is compared as the exact HTML passed to the web view.
        assertEquals("<p>Worship, music and the Sunday sermon. Held twice each Sunday.</p>", description());
        app.tap("Pastor Dan Wright");
        // app.outside holds intents sent out of the app, and the last one is the e-mail started by
        // tapping the leader.
        Intent mail = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("dan.wright@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // the day's list opened without its events still shows its title
        app.launch(new Intent(app.current(), CCBCalendarEventsActivity.class).putExtra(ModuleActivity.MODULE_TITLE, "Church Calendar"));
        assertTrue(app.texts().contains("Church Calendar"));
    }

    /** The HTML the screen's description web view was given whole, as a page of its own (# and % are not URL syntax there). */
    String description() {
        return Shadows.shadowOf((WebView) app.current().findViewById(R.id.description)).getLastLoadDataWithBaseURL().data;
    }

    /** The titles of the dialogs showing, oldest first. */
    static List<CharSequence> dialogTitles() {
        // Progress dialogs are skipped, and every other dialog is cast to AlertDialog; the shown
        // list can include dialogs already dismissed, which is why isShowing is checked.
        List<CharSequence> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof ProgressDialog)) titles.add(Shadows.shadowOf((AlertDialog) d).getTitle());
        }
        return titles;
    }

    @Test
    public void checkInIsStoredMarkedAndUndone() throws Exception {
        open("25");
        login(BOB, "grace2024");
        app.tap("View today's events");
        String event = todaysEvents().get(0);
        app.tap(event);
        type(R.id.comments, "Bringing a friend");
        // A successful check-in returns to the events list, where the row is then marked.
        assertEquals(CCBEventsActivity.class, app.tap("Check In").getClass());
        assertTrue(app.texts().contains("Checked in"));
        assertTrue(stored("checkins.json").contains("\"comments\":\"Bringing a friend\""));
        // The stored timestamp is today's ISO date, for example 2024-05-07.
        assertTrue(stored("checkins.json").contains("\"event_timestamp\":\"" + LocalDate.now() + "\""));
        // Tapping an event that is already checked in asks to undo instead of opening the check-in
        // screen.
        app.tap(event);
        // the device turns while Undo is asked: the dialog comes back as it was and undoes that event
        FragmentActivity turned = (FragmentActivity) app.rotate();
        AlertDialog undo = (AlertDialog) ((DialogFragment) turned.getSupportFragmentManager()
                .findFragmentByTag("ccb_event_selection_dialog")).getDialog();
        assertEquals("Undo Check-In", Shadows.shadowOf(undo).getTitle());
        undo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the undo request finish and the list redraw before the checks.
        app.settle();
        assertFalse(app.texts().contains("Checked in"));
        // Once the check-in is undone, the server's file holds an empty JSON array.
        assertEquals("[]", stored("checkins.json"));
    }

    @Test
    public void groupFinderBrowsesPicksCriteriaAndShowsTheMatchingGroups() {
        // Kept so its intent extras, which carry the module's settings, can start the finder
        // directly later.
        Activity chooser = open("23");
        // With no criteria set, all five groups are listed.
        assertEquals(5, ((android.widget.ListView) app.current().findViewById(R.id.all_groups_list)).getCount());
        assertTrue(app.texts().containsAll(Arrays.asList("Tuesday Bible Study", "Men's Breakfast")));
        app.tap("Filter");
        app.tap("by Area");
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Select Area", "North Side", "Downtown", "South Side")));
        app.tap("North Side");
        app.tap("by Day");
        app.tap("Wednesday");
        // Once an area and a day are chosen, the "by Day" label is no longer on screen.
        assertFalse(app.texts().toString(), app.texts().contains("by Day"));
        assertEquals(CCBGroupFinderActivity.class, app.tap("Search Groups").getClass());
        // The search result keeps only matching groups, so the Tuesday group is gone.
        assertFalse(app.texts().contains("Tuesday Bible Study"));
        assertEquals(CCBGroupDetailsActivity.class, app.tap("North Side Prayer Group").getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("North Side Prayer Group", "Bible Study", "North Side", "Wednesday",
                "Evening", "Ruth Miller")));
        assertEquals("<p>A quiet hour of prayer in a home, 12 Elm St #2.</p>", description());
        // a search without matches says so, also after the device turns
        QueryDescriptor query = new QueryDescriptor();
        // Day items are SmallGroup objects with an item_id just like areas, so area() builds both;
        // the data has no group for area "3" on day "1".
        query.map.put(RequestType.GROUP_SEARCH_WHERE_LIST, area("3"));
        query.map.put(RequestType.GROUP_SEARCH_DAY_LIST, area("1"));
        app.launch(new Intent(chooser, CCBGroupFinderActivity.class).putExtras(chooser.getIntent()).putExtra("QueryDescriptor", query));
        app.rotate();
        // After the rotation a dialog must still be showing, and every non-progress dialog must be
        // the "Group Search" one, so the rotation does not bring up a dialog of another kind.
        assertFalse(dialogTitles().isEmpty());
        for (CharSequence title : dialogTitles()) assertEquals("Group Search", title);
    }

    @Test
    public void calendarMarksTheDaysWithEventsOfEachMonthShown() {
        CCBCalendarActivity calendar = (CCBCalendarActivity) open("24");
        CaldroidFragment grid = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar_container);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // Every day of the current month has an event in the data, so all of them must be
        // coloured.
        assertEquals(first.lengthOfMonth(), marked(grid, first));
        // a Sunday lists both services of the one CCB event held twice that day
        LocalDate sunday = first;
        while (sunday.getDayOfWeek() != DayOfWeek.SUNDAY) sunday = sunday.plusDays(1);
        app.tap(String.valueOf(sunday.getDayOfMonth()));
        // Both services appear as separate rows with the same name.
        assertEquals(2, app.texts().stream().filter("Sunday Worship"::equals).count());
        app.back();
        // each month shown is asked for; the data covers two months around today
        for (int month = 1; month <= 3; month++) {
            swipe(grid.getRightArrowButton());
            assertEquals(month < 3 ? first.plusMonths(month).lengthOfMonth() : 0, marked(grid, first.plusMonths(month)));
        }
        // Tapping a day of the empty month shows the no-events message.
        app.tap("15");
        assertTrue(app.texts().contains("There are no events scheduled for the day selected."));
    }

    /** Taps a month arrow and lets the grid's next page slide in, frame by frame as a screen draws it. */
    void swipe(android.view.View arrow) {
        // Each of the 60 steps advances the main looper by 16 ms, about 960 ms in all, and draws
        // the window so that animation frames run; createBitmap throws if the window has not been
        // laid out and has a zero width or height.
        arrow.performClick();
        android.view.View window = app.current().getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            window.draw(new android.graphics.Canvas(frame));
        }
        app.settle();
    }

    /** The days of the month with a background of their own (not the plain white) in the grid. */
    static int marked(CaldroidFragment grid, LocalDate month) {
        // The grid's map is keyed by date4j DateTime values at midnight, so the key is rebuilt for
        // each day; the count lies between 0 and the month's length.
        int n = 0;
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            android.graphics.drawable.Drawable bg = grid.getBackgroundForDateTimeMap()
                    .get(new DateTime(month.getYear(), month.getMonthValue(), day, 0, 0, 0, 0));
            // A day with no entry, or with the white background, is not counted.
            if (bg != null && Shadows.shadowOf(bg).getCreatedFromResId() != R.drawable.ccb_cal_bg_white) n++;
        }
        return n;
    }

    // ---- the rules the jobs rest on

    /** One request through the app's loader, with the module's endpoint and credentials as the screens pass them. */
    static Object load(RequestType type, String password, Object... extras) {
        // Only the password varies, so a call can use the module's API password "apipass" or a
        // wrong one.
        Bundle bundle = new Bundle();
        bundle.putString("BaseUrl", "https://mobileapp.example/ccb");
        bundle.putString("Username", "apiuser");
        bundle.putString("Password", password);
        bundle.putInt("RequestType", type.ordinal());
        // extras are read as key and value pairs: Integer values are stored as ints, and all
        // others must be Serializable or the cast throws; an odd number of extras runs past the
        // end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
            else bundle.putSerializable((String) extras[i], (Serializable) extras[i + 1]);
        }
        // loadInBackground runs on the calling thread and returns the parsed message, or null when
        // no reply is parsed, as with the wrong password below.
        return new CCBLoader(RuntimeEnvironment.getApplication(), bundle).loadInBackground();
    }

    static User user(String email, String password) {
        User user = new User();
        user.email = email;
        user.password = password;
        return user;
    }

    @Test
    public void repliesParseIntoTheMessagesTheScreensRead() throws Exception {
        // The login is looked up with the API's own credentials, and the member's address and
        // password travel inside the User extra.
        CheckInRestMessage login = (CheckInRestMessage) load(RequestType.LOGIN, "apipass", "User", user("bob.smith", "grace2024"));
        assertNull(login.response.errors);
        assertEquals("48", login.response.individuals.get(0).user_id);
        assertEquals("Bob Smith", login.response.individuals.get(0).full_name);
        // A wrong member password is not an error: the reply simply lists no individuals.
        login = (CheckInRestMessage) load(RequestType.LOGIN, "apipass", "User", user(BOB, "grace2025"));
        assertTrue(login.response.individuals.isEmpty());
        // the API refuses other credentials than the module's: no reply reaches the screen
        assertNull(load(RequestType.LOGIN, "guess", "User", user(BOB, "grace2024")));
        // sign-up is refused for an e-mail the API already knows
        assertTrue(((BasicPostResponse) load(RequestType.SIGNUP, "apipass", "User", user("ann.lee@example.org", null)))
                .individualAlreadyExists);
        GroupsRestMessage days = (GroupsRestMessage) load(RequestType.GROUP_SEARCH_DAY_LIST, "apipass");
        assertEquals(7, days.response.items.size());
        // The day list is in week order, so index 3 has item_id "4", Wednesday.
        assertEquals("4", days.response.items.get(3).item_id);
        assertEquals("Wednesday", days.response.items.get(3).name);
        QueryDescriptor query = new QueryDescriptor();
        query.map.put(RequestType.GROUP_SEARCH_WHERE_LIST, area("9"));
        // An unknown area id is refused with error "002" and no items list at all, which differs
        // from an empty search result.
        GroupsRestMessage refused = (GroupsRestMessage) load(RequestType.GROUP_SEARCH, "apipass", "QueryDescriptor", query);
        assertEquals("002", refused.response.errors.get(0).number);
        assertNull(refused.response.items);
        EventsRestMessage today = (EventsRestMessage) load(RequestType.EVENTS_LIST, "apipass");
        assertEquals(todaysEvents().size(), today.response.items.size());
        // Today's list is dated today and starts with the first event todaysEvents expects.
        assertEquals(LocalDate.now().toString(), today.response.items.get(0).date);
        assertEquals(todaysEvents().get(0), today.response.items.get(0).event_name.value);
        assertNotEquals(null, today.response.items.get(0).event_name.ccb_id);
        // an event item as CCB writes it, with ids on its names and the request echoed, reads as well
        EventsRestMessage read = new Persister().read(EventsRestMessage.class, "<ccb_api><request><parameters/></request>"
                + "<response><service>public_calendar_listing</service><items count=\"1\"><item><date>2024-05-07</date>"
                + "<event_name ccb_id=\"64\">Bible Study</event_name><group_name ccb_id=\"3\">Men</group_name>"
                + "<leader_name ccb_id=\"5\">Dan</leader_name></item></items></response></ccb_api>");
        assertEquals("64", read.response.items.get(0).event_name.ccb_id);
        assertEquals("Men", read.response.items.get(0).group_name);
    }

    @Test
    public void eachRequestTypeRunsItsOwnRequest() {
        // getType must map each constant's value back to that constant, so two constants that
        // share a value would fail here.
        for (RequestType type : RequestType.values()) assertEquals(type, RequestType.getType(type.value));
        Event event = new Event();
        event.id = "64";
        User bob = user(BOB, null);
        bob.id = "48";
        // the stand-in answers these services with its "invalid service" error: the request reached the API
        for (Object[] asked : new Object[][]{{RequestType.EVENT_PROFILE, "event_profile"},
                {RequestType.EVENT_CHECKIN, "add_individual_to_event"}, {RequestType.EVENT_REMOVE_CHECKIN, "add_individual_to_event"}}) {
            // Every extra each request might need is passed at once: EventId as an int, and the
            // Event and User as Serializable values.
            Object reply = load((RequestType) asked[0], "apipass", "EventId", 64, "Event", event, "User", bob);
            // The reply class depends on the request, EventsRestMessage or CheckInRestMessage, so
            // the response is taken through the matching cast.
            com.renbera.modules.ccb.model.messages.response.Response response = reply instanceof EventsRestMessage
                    ? ((EventsRestMessage) reply).response : ((CheckInRestMessage) reply).response;
            assertEquals("Invalid service: " + asked[1], response.errors.get(0).text);
        }
    }

    /**
     * A SmallGroup with only its item_id set is enough to stand for a chosen criterion in
     * QueryDescriptor.
     */
    static SmallGroup area(String id) {
        SmallGroup area = new SmallGroup();
        area.item_id = id;
        return area;
    }

    @Test
    public void monthRangesCoverWholeMonthsWithinTheData() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // Months 0 to 2 must run from the first to the last day of the month, for example from
        // 2024-02-01 to 2024-02-29, and month 3 must be empty.
        for (int month = 0; month <= 3; month++) {
            LocalDate shown = first.plusMonths(month);
            List<Event> items = ((EventsRestMessage) load(RequestType.CALENDAR_LIST, "apipass",
                    "MonthExtra", shown.getMonthValue(), "YearExtra", shown.getYear())).response.items;
            if (month == 3) {
                assertTrue(items.isEmpty());
            } else {
                assertEquals(shown.toString(), items.get(0).date);
                assertEquals(shown.withDayOfMonth(shown.lengthOfMonth()).toString(), items.get(items.size() - 1).date);
            }
        }
    }

    @Test
    public void registrationsMatchEventsByTheirCcbIdAndOccurrencesByTheirTimes() {
        Event early = event("102", "09:00:00"), late = event("102", "11:00:00"), other = event("101", "07:00:00");
        CheckIn checkIn = new CheckIn();
        checkIn.ccb_id = "102";
        List<Event> today = new ArrayList<>(Arrays.asList(other, early, late));
        // List.indexOf calls checkIn.equals on each event, so the check-in matches the first event
        // whose event_name ccb_id is "102", which is early at index 1.
        assertEquals(1, today.indexOf(checkIn));
        assertFalse(new ArrayList<>(Arrays.asList(other)).contains(checkIn));
        // one event held twice a day is two occurrences; the same occurrence read again is equal
        assertNotEquals(early, late);
        assertEquals(early, event("102", "09:00:00"));
        // an event without a name, a check-in without its event id and an attendance are each found by themselves
        Event unnamed = new Event();
        // With no event_name set, an event is still equal to itself.
        assertEquals(0, Arrays.asList(unnamed).indexOf(unnamed));
        CheckIn noId = new CheckIn();
        assertTrue(Arrays.asList(noId).contains(noId));
        // A check-in without a ccb id does not match one that has an id.
        assertFalse(Arrays.asList(noId).contains(checkIn));
        // An event whose name has a null ccb id is not matched by a check-in for "102".
        assertEquals(-1, Arrays.asList(event(null, "09:00:00")).indexOf(checkIn));
        Attendance attendance = new Attendance();
        List<Attendance> attendances = new ArrayList<>(Arrays.asList(attendance));
        assertTrue(attendances.remove(attendance));
    }

    /**
     * All built events share a name and an end time, so they differ only in ccb id and start time.
     */
    static Event event(String ccbId, String start) {
        Event e = new Event();
        e.event_name = new EventName();
        e.event_name.ccb_id = ccbId;
        e.event_name.value = "Sunday Worship";
        e.start_time = start;
        e.end_time = "12:15:00";
        return e;
    }

    @Test
    public void loginFormNeedsAnEmailAndAPasswordOfSixWithANonLetter() {
        open("25");
        // An empty username is caught by the form and shown as a toast.
        login("", "grace2024");
        assertEquals("Please enter your email or username.", ShadowToast.getTextOfLatestToast());
        // "gracefellowship" has no non-letter and "gr4ce" has only five characters, so both are
        // refused by the form and the login screen stays open.
        for (String password : new String[]{"gracefellowship", "gr4ce"}) {
            // The toast record is cleared so each check reads the toast from that attempt alone.
            ShadowToast.reset();
            login(BOB, password);
            assertEquals(password, "The password must have at least 6 characters, one of them not a letter.",
                    ShadowToast.getTextOfLatestToast());
            assertTrue(app.texts().contains("Log In"));
        }
        // "grace!" meets the form's rule, so it reaches the server and fails there.
        login(BOB, "grace!");
        assertTrue(app.texts().contains("Login Failed"));
    }

    @Test
    public void failedRepliesShowAnErrorInsteadOfAWrongResult() {
        // the website forms at an address that does not answer them: an error dialog, not a crash
        MyModule lost = module("25");
        // The endpoint is changed on the configuration object before the module intent is built,
        // so every screen of this module uses it.
        lost.setCCBEndpoint("https://mobileapp.example/no-such-site");
        app.launch(AppSupport.pairModuleIntent(lost, app.current()));
        app.tap("Forgot password?");
        type(R.id.email, BOB);
        app.tap("Reset Password");
        assertTrue(app.texts().contains("Could not get response from Server."));
        app.tap("OK");
        app.back();
        app.tap("Find my account");
        type(R.id.first_name, "Nina");
        type(R.id.last_name, "Novak");
        type(R.id.email, "nina.novak@example.org");
        type(R.id.contact_phone, "555-0142");
        app.tap("Create Account");
        assertTrue(app.texts().contains("Could not get response from Server."));
        // a group search the API refuses shows its error, not "no groups"
        Activity chooser = app.launch(AppSupport.pairModuleIntent(ConfigurationManager.getInstance(app.current())
                .getSingleModule("23"), app.current()));
        QueryDescriptor query = new QueryDescriptor();
        query.map.put(RequestType.GROUP_SEARCH_WHERE_LIST, area("9"));
        app.launch(new Intent(chooser, CCBGroupFinderActivity.class).putExtras(chooser.getIntent()).putExtra("QueryDescriptor", query));
        // The API's error number and text are shown together in the dialog.
        assertTrue(app.texts().toString(), app.texts().contains("002: No such area_id: 9"));
        app.tap("OK");
        // Dismissing the error leaves the user on the finder.
        assertEquals(CCBGroupFinderActivity.class, app.current().getClass());
        // a month that fails to load leaves no day of the month before marked
        CCBCalendarActivity calendar = (CCBCalendarActivity) app.launch(AppSupport.pairModuleIntent(
                ConfigurationManager.getInstance(app.current()).getSingleModule("24"), app.current()));
        CaldroidFragment grid = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar_container);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        assertEquals(first.lengthOfMonth(), marked(grid, first));
        // The base URL is changed on the running activity's intent, so the next month load uses it
        // while the current month's marks are still in place.
        calendar.getIntent().putExtra(ModuleActivity.MODULE_BASEURL, "https://mobileapp.example/no-such-site");
        swipe(grid.getLeftArrowButton());
        assertTrue(app.texts().contains("Could not get response from Server."));
        // After the failed load, the marks of the month shown before are cleared as well.
        assertEquals(0, marked(grid, first));
        app.tap("OK");
        // a reply without its response element is an error too, on the group chooser, the calendar and a guest's events
        for (String id : new String[]{"23", "24", "25"}) {
            MyModule bare = ConfigurationManager.getInstance(app.current()).getSingleModule(id);
            bare.setCCBEndpoint("https://mobileapp.example/content/static/ccb-bare");
            app.launch(AppSupport.pairModuleIntent(bare, app.current()));
            if (id.equals("25")) {
                app.tap("Continue as a guest");
                type(R.id.username, "visitor@example.org");
                type(R.id.credential, "Vera Visitor");
                assertEquals(CCBEventsActivity.class, app.tap("Continue").getClass());
            }
            assertTrue(app.texts().contains("Could not get response from Server."));
            app.tap("OK");
        }
    }
}
