/*
 * Handles signing in to an account or as a guest, remembers the choice in private shared
 * preferences, and routes to the event list, account creation or password reset screens. A single
 * entryButtonState value decides what the entry button does and what its label says. It also
 * decides whether the login form or the view_today link is visible, and whether the credential
 * field holds a masked password or a plain name. onCreate restores stored credentials and replays
 * either an account login, which goes through loader 0 and is checked in onLoadFinished, or a
 * guest login, which opens the event list at once. A failed account login calls performLogout,
 * which clears the stored preferences and returns the form to account-login mode.
 */
package com.renbera.modules.ccb.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.events.CCBEventsActivity;
import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.messages.CheckInRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.service.CCBLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CCBLoginActivity extends ModuleActivity implements LoaderManager.LoaderCallbacks<RestMessage>, View.OnClickListener {

    /**
     * Values stored under PREFS_CREDTYPE; onCreate compares against them to decide which kind of
     * login to replay.
     */
    public static  final String CCB_CREDTYPE      = "ccb-user";
    public static  final String GUEST_CREDTYPE    = "ccb-guest";

    public static final String USER_EXTRA         = "User";

    /**
     * Name of the preferences file and the keys written by storeCreds; clearCreds empties the
     * whole file.
     */
    public static final String PREFS_CCB_LOGIN    = "CCBPreferences";
    public static final String PREFS_CREDTYPE     = "CredType";
    public static final String PREFS_USERNAME     = "Username";
    public static final String PREFS_PASSWORD     = "Password";
    public static final String PREFS_NAME         = "Name";

    public static final String TAG                = CCBLoginActivity.class.getName();

    /**
     * Last loader result, set in onLoadFinished.
     */
    private CheckInRestMessage checkinMessage     = null;
    private CCBDialogHandler dialogHandler        = new CCBDialogHandler(this);
    /**
     * Current user, shared by performLogin, performGuestLogin, storeCreds, onLoadFinished and
     * showEventList; storeCreds reads this field and takes no User parameter.
     */
    private User user                             = null;

    /**
     * The two LOG_IN states mean the form is shown and the entry button starts that kind of login;
     * the two LOGGED_IN states hide the form and make the entry button log out.
     */
    enum EntryButtonState {
        LOG_IN_ACCOUNT,
        LOG_IN_GUEST,
        LOGGED_IN_ACCOUNT,
        LOGGED_IN_GUEST
    }
    /**
     * Starts in account-login mode, which onCreate changes only when stored credentials are found.
     */
    private EntryButtonState entryButtonState = EntryButtonState.LOG_IN_ACCOUNT;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ccb_login_activity);
        setModId(getIntent().getStringExtra("com.renbera.modules.id"));


        findViewById(R.id.entry_button).setOnClickListener(this);
        findViewById(R.id.find_account).setOnClickListener(this);
        findViewById(R.id.reset_password).setOnClickListener(this);

        findViewById(R.id.guest_login).setOnClickListener(this);
        findViewById(R.id.standard_login).setOnClickListener(this);

        // startup state is logged out (we need to allow the user to chose either
        // a regular account login or a guest login)
        EditText username = (EditText)findViewById(R.id.username);
        username.setHint(getString(R.string.ccb_username_hint));

        EditText credential = (EditText)findViewById(R.id.credential);
        credential.setHint(getString(R.string.ccb_password_hint));

        // see if there's a logged in user that we should default to
        SharedPreferences prefs = getPrefs();

        // An account credential type replays login with the stored email and password, which sets
        // the logged-in state and sends a request before setupFields runs below.
        if (prefs.contains(PREFS_CREDTYPE) && prefs.getString(PREFS_CREDTYPE, "").equals(CCB_CREDTYPE)) {

            user = new User();
            user.email = prefs.getString(PREFS_USERNAME, null);
            user.password = prefs.getString(PREFS_PASSWORD, null);

            // Account credentials are stored in preferences, so log in with them.
            login(user);

        } else if (prefs.contains(PREFS_CREDTYPE) && prefs.getString(PREFS_CREDTYPE, "").equals(GUEST_CREDTYPE)) {

            // A guest credential type replays guestLogin, which starts the event list activity
            // right away without a server request.
            user = new User();
            user.email = prefs.getString(PREFS_USERNAME, null);
            user.name = prefs.getString(PREFS_NAME, null);
            user.password = prefs.getString(PREFS_PASSWORD, null);

            // Guest credentials are stored in preferences, so continue as guest.
            guestLogin(user);
        }

        // Runs after any replayed login so the form's visibility matches the state that login set.
        setupFields();
    }

    private SharedPreferences getPrefs() {

        // Every read and write of stored credentials in this class goes through this one file.
        return getSharedPreferences(PREFS_CCB_LOGIN, Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    private void setupFields() {

        View login = findViewById(R.id.login_form);
        View today = findViewById(R.id.view_today);

        // Logged-in states hide the form and show view_today; setupStandardLogin or
        // setupGuestLogin then reset the credential field for that mode without changing the
        // state.
        if (entryButtonState == EntryButtonState.LOGGED_IN_ACCOUNT || entryButtonState == EntryButtonState.LOGGED_IN_GUEST) {

            login.setVisibility(View.GONE);
            today.setVisibility(View.VISIBLE);
            today.setOnClickListener(this);

            if (entryButtonState == EntryButtonState.LOGGED_IN_ACCOUNT) {
                setupStandardLogin();
            } else {
                setupGuestLogin();
            }
        } else {

            login.setVisibility(View.VISIBLE);
            today.setVisibility(View.GONE);
        }

        // Needed for the logged-out branch, which does not call the setup methods above.
        setupContinueWithButton();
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

        // The args come from login and carry the LOGIN request type and the User.
        return new CCBLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RestMessage> loader, RestMessage data) {

        // The cast expects the login loader to return a CheckInRestMessage; a null result passes
        // the cast and takes the empty-dialog branch.
        checkinMessage = (CheckInRestMessage)data;
        closeProgressDialog();

        if (checkinMessage != null && checkinMessage.response != null) {

            if (checkinMessage.response.errors != null) {

                // Server-reported errors become a handler message built from the response itself,
                // and they leave the stored credentials and the state unchanged.
                dialogHandler.sendMessage(CCBDialogHandler.getMessage(checkinMessage.response));

            } else if (checkinMessage.response.individuals != null && !(checkinMessage.response.individuals.size() == 0) && !((checkinMessage.response.individuals.size() > 0) && (checkinMessage.response.individuals.get(0).user_id.equals("0")))) {

                // This is a successful login, so keep the user's full name.
                if (checkinMessage.response.individuals.get(0).full_name != null) {

                    // Success needs a non-empty individuals list whose first entry has a user_id
                    // other than "0"; a single individual with user_id "0" falls to the failure
                    // branch. The state is already LOGGED_IN_ACCOUNT from login, so only the name
                    // is updated here.
                    user.name = checkinMessage.response.individuals.get(0).full_name;
                }

            } else {// Note: This doesn't tell the difference between when there were no servers, or
                    // the account/password didn't exist. So either of those cases will fall here

                dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_LOGIN_FAILED_DIALOG);
                // performLogout clears the stored credentials and returns the UI to account-login
                // mode, so a failed login replayed from onCreate is not tried again on the next
                // launch.
                performLogout();
            }
        } else {

            // A missing message or response leaves the state and stored credentials as they are,
            // so the screen stays in logged-in mode.
            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
        }
    }

    /**
     * Reached from the view_today link; passes the current user and the module id to the event
     * list.
     */
    private void showEventList() {

        Intent i = new Intent(this, CCBEventsActivity.class);
        i.putExtra(USER_EXTRA, user);
        i.putExtra("com.renbera.modules.id", getModId());
        authenticate(getIntent(), i);
        startActivity(i);
    }

    @Override
    public void onLoaderReset(Loader<RestMessage> loader) {

    }

    @Override
    public void onClick(View view) {

        // What the entry button does depends on the current state, not on anything else in the
        // form.
        if (view.getId() == R.id.entry_button) {

            switch (entryButtonState) {
                case LOG_IN_ACCOUNT:
                    performLogin();
                   break;

                case LOG_IN_GUEST:
                    performGuestLogin();
                    break;

                case LOGGED_IN_ACCOUNT:
                case LOGGED_IN_GUEST:
                    performLogout();
                    break;
            }
        } else if (view.getId() == R.id.guest_login) {

            // This view and standard_login only switch the form between modes; neither sends a
            // request.
            setupGuestLogin();

        } else if (view.getId() == R.id.standard_login) {

            setupStandardLogin();

        } else if (view.getId() == R.id.find_account) {

            Intent i = new Intent(this, CCBCreateAccountActivity.class);
            i.putExtra("com.renbera.modules.id", getModId());
            authenticate(getIntent(), i);
            startActivity(i);

            // Loader 0 is destroyed when leaving for the account creation screen, which drops the
            // last login request and its result.
            getSupportLoaderManager().destroyLoader(0);

        } else if (view.getId() == R.id.reset_password) {

            Intent i = new Intent(this, CCBForgotPasswordActivity.class);
            i.putExtra("com.renbera.modules.id", getModId());
            authenticate(getIntent(), i);
            startActivity(i);

            // Same loader cleanup as for account creation.
            getSupportLoaderManager().destroyLoader(0);

        } else if (view.getId() == R.id.view_today) {

            showEventList();
        }
    }

    /******************************************************************
     * Update the fields on the UI for full account login
     */
    private void setupStandardLogin() {

        EditText username = (EditText)findViewById(R.id.username);
        username.setHint(getString(R.string.ccb_username_hint));

        EditText credential = (EditText)findViewById(R.id.credential);
        credential.setHint(getString(R.string.ccb_password_hint));
        credential.setText("");
        // The password transformation masks the field's text in account mode.
        credential.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // A logged-in account state is kept, so setupFields can call this while logged in without
        // logging the user out.
        if (entryButtonState != EntryButtonState.LOGGED_IN_ACCOUNT) {

            entryButtonState = EntryButtonState.LOG_IN_ACCOUNT;
        }

        setupContinueWithButton();
    }

    /******************************************************************
     * Update the fields on the UI for non-account guest login
     */
    private void setupGuestLogin() {

        EditText username = (EditText)findViewById(R.id.username);
        username.setHint(getString(R.string.ccb_email_hint));

        final EditText credential = (EditText)findViewById(R.id.credential);
        credential.setHint(getString(R.string.ccb_name_hint));
        credential.setText("");
        // A null transformation shows the guest's name as it is typed.
        credential.setTransformationMethod(null);

        // Keeps LOGGED_IN_GUEST when this is called from setupFields.
        if (entryButtonState != EntryButtonState.LOGGED_IN_GUEST) {

            entryButtonState = EntryButtonState.LOG_IN_GUEST;
        }

        setupContinueWithButton();
    }

    /******************************************************************
     * Updating the button text depending on the state of the system
     */
    private void setupContinueWithButton() {

        TextView entryButton = (TextView)findViewById(R.id.entry_button);
        TextView standardLoginButton = (TextView)findViewById(R.id.standard_login);
        TextView guestLoginButton = (TextView)findViewById(R.id.guest_login);

        // LOG_IN_GUEST shows the continue label and the standard_login switch, LOG_IN_ACCOUNT
        // shows the login label and the guest_login switch, and both logged-in states show the
        // logout label and hide both switches.
        if (entryButtonState == EntryButtonState.LOGGED_IN_ACCOUNT || entryButtonState == EntryButtonState.LOGGED_IN_GUEST) {

            entryButton.setText(getString(R.string.ccb_logout_button_txt));
            standardLoginButton.setVisibility(View.GONE);
            guestLoginButton.setVisibility(View.GONE);

        } else if (entryButtonState == EntryButtonState.LOG_IN_ACCOUNT) {

            entryButton.setText(getString(R.string.ccb_login_button_txt));
            standardLoginButton.setVisibility(View.GONE);
            guestLoginButton.setVisibility(View.VISIBLE);

        } else if (entryButtonState == EntryButtonState.LOG_IN_GUEST) {

            entryButton.setText(getString(R.string.ccb_continue_button_txt));
            standardLoginButton.setVisibility(View.VISIBLE);
            guestLoginButton.setVisibility(View.GONE);
        }
    }

    /******************************************************************
     * Standard user login (account/password) authentication
     */
    private void performLogin() {

        user = getFormUser();

        if (validateForm(user)) {

            // Credentials are stored before the server answers; if the login fails, onLoadFinished
            // clears them through performLogout.
            storeCreds(EntryButtonState.LOGGED_IN_ACCOUNT);
            login(user);
        }
    }

    private void performLogout() {

        // Clears every key in the preferences file, not only the credential keys.
        clearCreds();

        EditText credential = (EditText)findViewById(R.id.credential);

        EditText et = (EditText)findViewById(R.id.username);
        et.setText("");
        credential.setText("");
        credential.setHint(getString(R.string.ccb_password_hint));
        // The credential field is set back to password input for account-login mode.
        credential.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        TextView entryButton = (TextView)findViewById(R.id.entry_button);
        entryButton.setText(getString(R.string.ccb_login_button_txt));

        // The state is reset before setupFields so that it shows the form and the account-login
        // button text.
        entryButtonState = EntryButtonState.LOG_IN_ACCOUNT;

        setupFields();
    }

    /******************************************************************
     * Quick guest login requires some formatted data, but not much validation of that data
     */
    private void performGuestLogin() {

        // getFormUser runs while the state is LOG_IN_GUEST, so the credential field becomes the
        // user's name, which storeCreds then saves under PREFS_NAME.
        user = getFormUser();
        storeCreds(EntryButtonState.LOGGED_IN_GUEST);
        guestLogin(user);
    }

    /******************************************************************
     * Update the UI for guest display and pass the user along to the event list
     */
    private void guestLogin(User user) {

        TextView entryButton = (TextView)findViewById(R.id.entry_button);
        entryButton.setText(getString(R.string.ccb_logout_button_txt));

        // Guest mode is set before the event list starts, so coming back to this screen shows the
        // logged-in view.
        entryButtonState = EntryButtonState.LOGGED_IN_GUEST;

        Intent i = new Intent(this, CCBEventsActivity.class);
        i.putExtra(USER_EXTRA, user);
        i.putExtra("com.renbera.modules.id", getModId());
        authenticate(getIntent(), i);
        startActivity(i);
        // Loader 0 is dropped because a guest needs no server request; any earlier account result
        // is discarded with it.
        getSupportLoaderManager().destroyLoader(0);

        setupFields();
    }

    /******************************************************************
     * Start the account login request and update the UI for logged in display
     */
    private void login(User user) {

        TextView entryButton = (TextView)findViewById(R.id.entry_button);
        entryButton.setText(getString(R.string.ccb_logout_button_txt));

        // The progress dialog stays open until onLoadFinished closes it.
        openProgressDialog();

        // The logged-in state is set before the result arrives; a failed login later reverts it
        // through performLogout.
        entryButtonState = EntryButtonState.LOGGED_IN_ACCOUNT;

        Bundle args = getAuthenticatedBundle(getIntent());
        args.putInt("RequestType", CCBLoader.RequestType.LOGIN.ordinal());
        args.putSerializable(USER_EXTRA, user);

        getSupportLoaderManager().restartLoader(0, args, this);

        // setupFields now hides the form and shows view_today while the request is pending.
        setupFields();
    }

    /******************************************************************
     * Store the credentials of the current user for the given login type
     */
    private void storeCreds(EntryButtonState role) {

        // Store creds in SharedPreferences to avoid having to re-login each time.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        // Guest logins also save the name; account logins save only the type, email and password.
        if (role == EntryButtonState.LOGGED_IN_GUEST) {

            editor.putString(PREFS_CREDTYPE, GUEST_CREDTYPE);
            editor.putString(PREFS_NAME, user.name);

        } else if (role == EntryButtonState.LOGGED_IN_ACCOUNT) {

            editor.putString(PREFS_CREDTYPE, CCB_CREDTYPE);
        }

        editor.putString(PREFS_USERNAME, user.email);
        editor.putString(PREFS_PASSWORD, user.password);
        // commit applies the changes synchronously before it returns.
        editor.commit();
    }

    /******************************************************************
     * Remove the stored credentials so the user is no longer logged in
     */
    private void clearCreds() {

        // Clear SharedPreferences.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /******************************************************************
     * Validate Username and password
     */
    private boolean validateForm(User user) {

        boolean isValid = false;

        // An empty email shows the login-format dialog and skips the password check.
        if (user.email.equals("") || user.email.isEmpty()) {

            dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_INVALID_LOGIN_FORMAT_DIALOG);

        } else{

            if (!validatePassword(user.password)) {

                dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_INVALID_PASSWORD_FORMAT_DIALOG);

            } else {

                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Method that checks if a password is valid.
     */
    private boolean validatePassword(String password) {

        try {
            // A valid password has at least 6 characters and at least one that is not a letter
            String pwdRegex = "[^a-z]";
            Pattern p = Pattern.compile(pwdRegex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(password);
            // find looks for any character outside a-z, ignoring case, such as a digit, a space or
            // punctuation; "abcdef" fails, "ab1" fails on length, and "abcde1" passes.
            boolean foundSpecialChar = m.find();

            if (password.length() >= 6 && foundSpecialChar) {

                return true;
            }

        } catch (Exception e) {
            // Password did not pass validation, so do nothing (i.e. return false at end of method).
        }

        // A null password makes Pattern.matcher throw, and the catch above turns that into this
        // false.
        return false;
    }

    /******************************************************************
     * Build the "User" object so we can simplify the passed parameters
     */
    private User getFormUser() {

        User user = new User();

        EditText et = (EditText)findViewById(R.id.username);
        // Email and credential are read without trimming, so any surrounding spaces are kept as
        // typed.
        user.email = et.getText().toString();

        et = (EditText)findViewById(R.id.credential);
        String txt = et.getText().toString();

        // The credential field holds the name in guest mode and the password in account mode; in
        // the logged-in states neither is set.
        if (entryButtonState == EntryButtonState.LOG_IN_GUEST) {

            user.name = txt;

        } else if (entryButtonState == EntryButtonState.LOG_IN_ACCOUNT) {

            user.password = txt;
        }

        return user;
    }
}
