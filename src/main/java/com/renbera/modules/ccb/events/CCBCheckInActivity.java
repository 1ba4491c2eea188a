/*
 * Shows a check-in form for one event, filled in from the Event and User extras, with spinners for
 * adult and child counts. A click on the check-in button reads the form into a CheckIn, adds the
 * event's id and date, and validates the email, event name and name. If all pass, the CheckIn is
 * sent through a CCBLoader on loader id 0 as an AIREAL_EVENT_CHECKIN request. A 201 status ends
 * the activity with RESULT_OK; any other status shows a failure dialog and keeps the form open.
 */
package com.renbera.modules.ccb.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.events.CheckIn;
import com.renbera.modules.ccb.model.events.Event;
import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.messages.AirealRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.service.CCBLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CCBCheckInActivity extends ModuleActivity implements
        LoaderManager.LoaderCallbacks<RestMessage>, android.view.View.OnClickListener {

    public static final String CHECKIN_EXTRA = "CheckInExtra";

    public static final String TAG = CCBCheckInActivity.class.getName();

    private Event event;
    private User user = null;
    private AirealRestMessage airealRestMessage = null;
    private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);


    @Override
    public void onCreate (Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ccb_checkin_activity);


        setModId(getIntent().getStringExtra("com.renbera.modules.id"));

        Intent intent = getIntent();
        user = (User) intent.getSerializableExtra("User");
        event = (Event)intent.getSerializableExtra("Events");

        if (event != null && event.event_name != null){
            TextView e = (TextView)findViewById(R.id.eventname);
            e.setText(event.event_name.value == null ? "" : event.event_name.value);
            // The event name is locked only when the event has both a ccb_id and a name value;
            // otherwise it stays editable.
            if ((event.event_name.ccb_id != null) && (event.event_name.value != null)){
                e.setEnabled(false);
            }
        }

        if (user != null){
            TextView n = (TextView)findViewById(R.id.name);
            // The name field is locked whenever a user is present, even if neither name is set,
            // which leaves an empty locked field that then fails the name check.
            n.setEnabled(false);
            if (user.name != null){
                n.setText(user.name);
            }else if (user.full_name != null){
                n.setText(user.full_name);
            }
            TextView e = (TextView)findViewById(R.id.email);
            // Email stays editable only when the user has no stored address.
            if (user.email != null){
                e.setText(user.email);
                e.setEnabled(false);
            }else{
                e.setEnabled(true);
            }
        }

        Spinner spinner = (Spinner) findViewById(R.id.adults);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.adult_count, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        spinner = (Spinner) findViewById(R.id.children);
        // Create an ArrayAdapter using the string array and a default spinner layout
        adapter = ArrayAdapter.createFromResource(this,
                R.array.child_count, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        findViewById(R.id.checkin_button).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public Loader<RestMessage> onCreateLoader(int id, Bundle args) {

        return new CCBLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RestMessage> loader, RestMessage message) {
        // The cast comes before the null check, so a null result reaches the first branch as null,
        // without an error.
        airealRestMessage = (AirealRestMessage) message;
        closeProgressDialog();
        if (message == null){
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
            setResult(RESULT_CANCELED);
        }else if (airealRestMessage.response.getStatus() != 201){
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_AIREAL_CHECKIN_STATUS_CHANGED_FAILED_DIALOG);
            // stay here
        }else{
            // The original intent is passed back as the result data.
            setResult(RESULT_OK, getIntent());
            finish();
        }

    }

    @Override
    public void onLoaderReset(Loader<RestMessage> loader) {

    }

    @Override
    public void onClick(View view) {

        CheckIn checkIn = getForm();
        // These fields are read from event before validation runs, so event and its event_name
        // must be present before any click.
        checkIn.ccb_id = event.event_name.ccb_id;
        checkIn.event_timestamp = event.date;
        if (validateForm()){
            openProgressDialog();
            Bundle bundle = getAuthenticatedBundle(getIntent());
            bundle.putInt("RequestType", CCBLoader.RequestType.AIREAL_EVENT_CHECKIN.ordinal());
            bundle.putSerializable(CHECKIN_EXTRA, checkIn);
            // restartLoader on id 0 replaces any earlier check-in request still in flight.
            getSupportLoaderManager().restartLoader(0, bundle, this);
        }
    }

    public boolean validateForm(){

        String email = ((TextView)findViewById(R.id.email)).getText().toString();
        String eventName = ((TextView)findViewById(R.id.eventname)).getText().toString();
        String name = ((TextView)findViewById(R.id.name)).getText().toString();

        boolean good = true;

        // Checks run in order (email, event name, name) and stop at the first failure, so only one
        // dialog appears per click. Names need at least 3 characters.
        if (!validateEmail(email)){
            good = false;
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_INVALID_EMAIL_FORMAT_DIALOG);
        }else if (eventName == null || eventName.length() < 3){
            good = false;
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_INVALID_EVENTNAME_FORMAT_DIALOG);
        }else if (name == null || name.length() < 3){
            good = false;
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_INVALID_NAME_FORMAT_DIALOG);
        }

        return good;
    }

    public static boolean validateEmail(String emailStr){
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        // Because the pattern is anchored with ^ and $, find() accepts only a string that matches
        // as a whole.
        return matcher.find();
    }

    private CheckIn getForm(){

        CheckIn checkin = new CheckIn();
        checkin.event_name = ((TextView)findViewById(R.id.eventname)).getText().toString().trim();
        checkin.name = ((TextView)findViewById(R.id.name)).getText().toString().trim();
        checkin.email = ((TextView)findViewById(R.id.email)).getText().toString().trim();
        // Spinner positions count from 0. The adult count adds 1, so position 0 means one adult,
        // while the child count uses the position as is, so position 0 means none. Both are stored
        // as strings.
        checkin.count_adult = "" + (((Spinner)findViewById(R.id.adults)).getSelectedItemPosition() + 1);
        checkin.count_child = "" + ((Spinner)findViewById(R.id.children)).getSelectedItemPosition();
        checkin.comments = ((TextView)findViewById(R.id.comments)).getText().toString().trim();
        return checkin;
    }

}
