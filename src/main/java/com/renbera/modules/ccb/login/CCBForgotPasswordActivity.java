/*
 * Asks for an email address and requests a password reset through a loader when the reset_password
 * view is tapped. onClick builds a User holding only the trimmed email, validates the email field,
 * opens the progress dialog and restarts loader 0 with the request type and the User.
 * onLoadFinished closes the dialog and picks the dialog handler message by searching the returned
 * HTML for two fixed phrases, one meaning a reset email was sent and one meaning the address is
 * unknown. Any other or missing result shows the empty dialog.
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

public class CCBForgotPasswordActivity extends ModuleActivity implements LoaderManager.LoaderCallbacks<RestMessage>, View.OnClickListener {

    /**
     * Bundle key for the User in the loader arguments.
     */
    public static final String USER_EXTRA  = "User";

    public static final String TAG = CCBForgotPasswordActivity.class.getName();
    /**
     * Most recent loader result, set in onLoadFinished.
     */
    private BasicPostResponse response = null;
    private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccb_forgotpassword_activity);
        setModId(getIntent().getStringExtra("com.renbera.modules.id"));

        findViewById(R.id.reset_password).setOnClickListener(this);
    }

    public void testOnlyPrePopulate() {

        EditText email = (EditText) findViewById(R.id.email);
        email.setText("tester@sample.example");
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

        // Configured by the args bundle built in onClick.
        return new CCBLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RestMessage> loader, RestMessage data) {

        // A null result survives the cast and is caught by the null check below.
        response = (BasicPostResponse)data;
        closeProgressDialog();

        // Checking rawHtml for null here lets the later contains calls run without further null
        // checks.
        if (response == null || response.rawHtml == null) {

            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
        } else {

            // The sent-email phrase is tested before the not-found phrase, so a page containing
            // both shows the check-email dialog.
            if (response.rawHtml.contains("A password reset email has been sent")) {

                dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_CHECKEMAIL_PASSWORD_RESET_DIALOG);

            } else {
                if (response.rawHtml.contains("We could not find a matching email address or login.")) {

                    dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_NONEXISTENT_EMAIL_DIALOG);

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

        // Only the reset_password view starts a request; any other view routed here is ignored.
        if (view.getId() == R.id.reset_password) {

            User user = getFormUser();

            if (validateForm(user)) {

                openProgressDialog();

                Bundle args = getAuthenticatedBundle(getIntent());
                // Sent as an ordinal, so the value depends on the declaration order of
                // CCBLoader.RequestType.
                args.putInt("RequestType", CCBLoader.RequestType.PASSWORD_RESET.ordinal());
                args.putSerializable(USER_EXTRA, user);

                // restartLoader replaces any earlier loader 0, so every valid tap issues a new
                // request.
                getSupportLoaderManager().restartLoader(0, args, this);
            }
        }
    }

    /******************************************************************
     * Provide basic validation of the entered fields to eliminate the obviously bad data before it is passed
     *  to the web service
     */
    private boolean validateForm(User user) {

        boolean isValid = false;

        // The email is read again from the field instead of from the User argument; both are
        // trimmed the same way, so they hold the same text.
        EditText emailField = (EditText) findViewById(R.id.email);
        String email = emailField.getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            // The whole string must match the platform email pattern, so an empty field also ends
            // here.
            Toast.makeText(this, "Please provide a valid email address", Toast.LENGTH_SHORT).show();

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

        user.email  = ((EditText)findViewById(R.id.email)).getText().toString().trim();

        return user;
    }
}
