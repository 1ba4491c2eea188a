/*
 * Collects first name, last name, email and phone from a form, checks them locally, and sends a
 * sign-up request through a loader when the reset_password view is tapped. onClick builds a User
 * from the trimmed fields, validates it, opens the progress dialog and restarts loader 0 with a
 * bundle that carries the request type and the User. onLoadFinished closes that dialog and
 * inspects the returned response to choose which message the dialog handler shows: the
 * account-exists message, the check-your-email message, or the empty dialog for anything else.
 */
package com.renbera.modules.ccb.login;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.login.BasicPostResponse;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.service.CCBLoader;

public class CCBCreateAccountActivity extends ModuleActivity implements LoaderManager.LoaderCallbacks<RestMessage>, View.OnClickListener {

    /**
     * Bundle key under which the form's User is placed in the loader arguments.
     */
    public static final String USER_EXTRA  = "User";

    public static final String TAG = CCBCreateAccountActivity.class.getName();
    /**
     * Holds the most recent loader result and is written only in onLoadFinished.
     */
    private BasicPostResponse response = null;
    private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccb_createaccount_activity);
        setModId(getIntent().getStringExtra("com.renbera.modules.id"));

        findViewById(R.id.reset_password).setOnClickListener(this);
    }

    /**
     * Fills the four form fields with fixed sample values.
     */
    public void testOnlyPrePopulate() {
        EditText fname = (EditText) findViewById(R.id.first_name);
        fname.setText("Test");
        EditText lname = (EditText) findViewById(R.id.last_name);
        lname.setText("Test");
        EditText email = (EditText) findViewById(R.id.email);
        email.setText("tester@sample.example");
        EditText phone = (EditText) findViewById(R.id.contact_phone);
        phone.setText("777-777-7777");
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /******************************************************************
     * Provide the centralized loading by using a loader for the web service interactions; passing
     * the callbacks to put the results on the UI, Toast messages, and loading indicator
     ******************************************************************/
    @Override
    public Loader<RestMessage> onCreateLoader(int id, Bundle args) {

        // The args bundle built in onClick, holding the request type and the User, configures the
        // loader.
        return new CCBLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RestMessage> loader, RestMessage data) {

        // The result is cast to BasicPostResponse; a null result passes the cast and takes the
        // empty-dialog branch below.
        response = (BasicPostResponse)data;
        // The progress dialog opened in onClick is closed before any outcome dialog is posted.
        closeProgressDialog();

        if (response == null) {

            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
        } else {

            // The existing-individual flag is checked first, so it wins over whatever the returned
            // page contains.
            if (response.individualAlreadyExists) {

                dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_ACCOUNT_EMAIL_EXISTS);

            } else {
                // Success is recognised only by a fixed phrase in the returned HTML; a null body
                // or any other page falls through to the empty dialog.
                if (response.rawHtml != null && response.rawHtml.contains("Welcome to Church Community Builder")) {

                    dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_CHECKEMAIL_CREATE_ACCOUNT_DIALOG);

                } else {

                    dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<RestMessage> loader) {

    }
        
    @Override
    public void onClick(View view) {

        // Every click on a view this activity listens to lands here, and onCreate registers only
        // the reset_password view.
        User user = getFormUser();

        if (validateForm(user)) {

            openProgressDialog();

            Bundle args = getAuthenticatedBundle(getIntent());
            // The request type travels as its enum ordinal, so the value depends on the
            // declaration order of CCBLoader.RequestType.
            args.putInt("RequestType", CCBLoader.RequestType.SIGNUP.ordinal());
            args.putSerializable(USER_EXTRA, user);

            // restartLoader discards any earlier loader with id 0, so each valid click sends a
            // fresh request with the new arguments instead of reusing a previous result.
            getSupportLoaderManager().restartLoader(0, args, this);
        }
    }

    /******************************************************************
     * Provide basic validation of the entered fields to eliminate the obviously bad data before it is passed
     *  to the web service
     */
    private boolean validateForm(User user) {

        // Checks run in field order and only the first failure shows a toast; for example, an
        // empty first name together with a bad email shows only the first-name message.
        boolean isValid = false;

        if (user.first_name.length() == 0) {

            Toast.makeText(this, getString(R.string.ccb_validation_name_first), Toast.LENGTH_LONG).show();

        } else if (user.last_name.length() == 0) {

            Toast.makeText(this, getString(R.string.ccb_validation_name_last), Toast.LENGTH_LONG).show();

        } else if (!Patterns.EMAIL_ADDRESS.matcher(user.email).matches()) {

            // matches() requires the whole trimmed email string to fit the platform email pattern,
            // not just a part of it; an empty field fails here as well.
            Toast.makeText(this, getString(R.string.ccb_validation_email), Toast.LENGTH_LONG).show();

        } else if (user.contact_phone.length() == 0) {

            Toast.makeText(this, getString(R.string.ccb_validation_phone), Toast.LENGTH_LONG).show();

        } else {
            isValid = true;
        }

        return isValid;
    }

    /******************************************************************
     * Build the "User" object so we can simplify the passed parameters
     */
    private User getFormUser() {

        User user = new User();

        // Each value is trimmed, so a field holding only spaces becomes empty and fails the length
        // checks in validateForm.
        user.first_name = ((EditText)findViewById(R.id.first_name)).getText().toString().trim();
        user.last_name = ((EditText)findViewById(R.id.last_name)).getText().toString().trim();
        user.email  = ((EditText)findViewById(R.id.email)).getText().toString().trim();
        user.contact_phone =  ((EditText)findViewById(R.id.contact_phone)).getText().toString().trim();

        return user;
    }
}
