/*
 * Turns Android Messages into dialog fragments or toasts shown on one FragmentActivity. The static
 * factories build the messages: error messages carry a serialized Response and always use
 * MSG_SHOW_ERROR_DIALOG, while event messages carry an int index with a caller-chosen what.
 * handleMessage first copies the bundle contents into the errors or selectedIndex field, then
 * dispatches on msg.what to a show method that reads those fields. Because the fields persist
 * between messages, a dialog can use values left by an earlier message. Dispatch runs on the
 * looper thread this Handler is bound to.
 */
package com.renbera.modules.ccb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renbera.general.R;
import com.renbera.modules.ccb.events.CCBEventCheckinFragment;
import com.renbera.modules.ccb.events.CCBEventUndoCheckinFragment;
import com.renbera.modules.ccb.model.messages.request.Error;
import com.renbera.modules.ccb.model.messages.response.Response;

import java.util.ArrayList;
import java.util.List;

public class CCBDialogHandler extends Handler {

	/**
	 * These values are the msg.what codes that handleMessage switches on. MSG_SHOW_EMPTY_DIALOG
	 * and the other codes are only recognised if sent to this handler.
	 */
	public static final int MSG_SHOW_EMPTY_DIALOG = 1793; 
	public static final int MSG_SHOW_ERROR_DIALOG = 1794;
	public static final int MSG_SHOW_CONFIRM_CHECKIN_DIALOG = 1795;
	public static final int MSG_SHOW_UNDO_CHECKIN_DIALOG = 1796;
	public static final int MSG_SHOW_CHECKEMAIL_CREATE_ACCOUNT_DIALOG = 1797;
	public static final int MSG_SHOW_CHECKEMAIL_PASSWORD_RESET_DIALOG = 1798;
	public static final int MSG_SHOW_NONEXISTENT_EMAIL_DIALOG = 1799;
	public static final int MSG_SHOW_ACCOUNT_EMAIL_EXISTS = 1800;
	public static final int MSG_SHOW_INVALID_EMAIL_FORMAT_DIALOG = 1801;
	public static final int MSG_SHOW_INVALID_NAME_FORMAT_DIALOG = 1808;
	public static final int MSG_SHOW_INVALID_EVENTNAME_FORMAT_DIALOG = 1809;
	public static final int MSG_SHOW_INVALID_PASSWORD_FORMAT_DIALOG = 1810;
	public static final int MSG_SHOW_LOGIN_FAILED_DIALOG = 1811;
	public static final int MSG_SHOW_NOEVENTS_DIALOG = 1812;
	public static final int MSG_AIREAL_CHECKIN_STATUS_CHANGED_FAILED_DIALOG = 1813;
	public static final int MSG_SHOW_INVALID_LOGIN_FORMAT_DIALOG = 1814;
	
	public static final String MSG_ERRORS_BUNDLE = "MsgErrorsBundle";
	public static final String MSG_SELECTEDINDEX_BUNDLE = "MsgSelectedBundle";
	
	private FragmentActivity activity = null;
	/**
	 * Set only from a Response carried in a message; showErrorDialog iterates it.
	 */
	private List<Error> errors = null;
	/**
	 * Index of the event that the check-in and undo dialogs act on; -1 until a message supplies
	 * one.
	 */
	private Integer selectedIndex = -1;

	public CCBDialogHandler(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Packs the whole Response into the data bundle under MSG_ERRORS_BUNDLE, so Response must be
	 * Serializable for putSerializable to accept it.
	 */
	public static Message getMessage(Response response) {
		Message msg = new Message();

		Bundle bundle = new Bundle();
		bundle.putSerializable(MSG_ERRORS_BUNDLE, response);
		msg.setData(bundle);

		msg.what = MSG_SHOW_ERROR_DIALOG;

		return msg;
	}

	/**
	 * Wraps a single Error in a fresh Response so it follows the same path and shows as a one-line
	 * error dialog.
	 */
	public static Message getMessage(Error error) {
		Response response = new Response();
		List<Error> errs = new ArrayList<Error>();
		errs.add(error);
		response.errors = errs;
		return getMessage(response);
	}
	
	/**
	 * putInt unboxes selected, so passing null throws NullPointerException. msgConstant becomes
	 * msg.what, e.g. MSG_SHOW_CONFIRM_CHECKIN_DIALOG to ask the user to confirm check-in for that
	 * index.
	 */
	public static Message getEventsMessage(Integer selected, Integer msgConstant)
	{
		Message msg = new Message();

		Bundle bundle = new Bundle();
		bundle.putInt(MSG_SELECTEDINDEX_BUNDLE, selected);
		msg.setData(bundle);

		msg.what = msgConstant;

		return msg;
	}

	@Override
	public void handleMessage(Message msg) {

		if (msg.getData() != null) {
			Response response = (Response) msg.getData().getSerializable(MSG_ERRORS_BUNDLE);
			// Bundle.getInt returns 0 for a missing key, so a message without a Response sets
			// selectedIndex, to 0 if no index was put.
			Integer selected = msg.getData().getInt(MSG_SELECTEDINDEX_BUNDLE);
			
			// A Response takes priority: when present only errors is replaced and selectedIndex
			// keeps its previous value.
			if(response != null)
				errors = response.errors;
			else if(selected != null)
				selectedIndex = selected;
		}
			
		// A what value not listed here, including MSG_SHOW_NONEXISTENT_EMAIL_DIALOG's neighbours
		// that are not handled, produces no UI at all.
		switch (msg.what) {
		case MSG_SHOW_EMPTY_DIALOG:
			showEmptyDialog();
			break;
		case MSG_SHOW_ERROR_DIALOG:
			showErrorDialog();
			break;
		case MSG_SHOW_CONFIRM_CHECKIN_DIALOG:
			showConfirmCheckinDialog();
			break;
		case MSG_SHOW_UNDO_CHECKIN_DIALOG:
			showUndoCheckinDialog();
			break;
		case MSG_SHOW_CHECKEMAIL_CREATE_ACCOUNT_DIALOG:
			showCheckEmailCreateAccount();
			break;
		case MSG_SHOW_CHECKEMAIL_PASSWORD_RESET_DIALOG:
			showCheckEmailPasswordReset();
			break;
		case MSG_SHOW_ACCOUNT_EMAIL_EXISTS:
			showCreateAccountEmailAlreadyExists();
			break;
		case MSG_SHOW_INVALID_LOGIN_FORMAT_DIALOG:
			showInvalidLoginFormatDialog();
			break;
		case MSG_SHOW_INVALID_EMAIL_FORMAT_DIALOG:
			showEmailBadFormat();
			break;
		case MSG_SHOW_INVALID_NAME_FORMAT_DIALOG:
			showNameBadFormat();
			break;
		case MSG_SHOW_INVALID_EVENTNAME_FORMAT_DIALOG:
			showEventNameBadFormat();
			break;
		case MSG_SHOW_INVALID_PASSWORD_FORMAT_DIALOG:
			showPasswordBadFormat();
			break;
		case MSG_SHOW_NONEXISTENT_EMAIL_DIALOG:
			showMissingEmail();
			break;
		case MSG_SHOW_LOGIN_FAILED_DIALOG:
			showLoginFailedDialog();
			break;
		case MSG_SHOW_NOEVENTS_DIALOG:
			showNoEventsDialog();
			break;
		case MSG_AIREAL_CHECKIN_STATUS_CHANGED_FAILED_DIALOG:
			showCheckInFailed();
			break;
		}
	}

	private void showEmptyDialog() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance("Server Error", "Could not get response from Server.");
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}

	/**
	 * Each error adds a newline before "number: text", so the message starts with a blank line;
	 * two errors give "\n1: a\n2: b".
	 */
	private void showErrorDialog() {
		String errs = "";
		for (Error e : errors) {
			errs = errs + "\n" + e.number + ": " + e.text; 
		}

		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance("Server Error", errs);
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
	
	/**
	 * The fragment receives selectedIndex so its confirm action applies to that event. Both
	 * check-in dialogs share one fragment tag.
	 */
	private void showConfirmCheckinDialog() {
		CCBEventCheckinFragment frag = CCBEventCheckinFragment.newInstance("Event Check-In", "Are you sure you want to register for this event?");
		frag.setSelectedItemIndex(selectedIndex);
		frag.show(activity.getSupportFragmentManager(), "ccb_event_selection_dialog");
	}
	
	private void showUndoCheckinDialog() {
		CCBEventUndoCheckinFragment frag = CCBEventUndoCheckinFragment.newInstance("Undo Check-In", "Are you sure you want to cancel your registration for this event?");
		frag.setSelectedItemIndex(selectedIndex);
		frag.show(activity.getSupportFragmentManager(), "ccb_event_selection_dialog");
	}
	
	/**
	 * Title and body come from string resources, so the text follows the app's localisation; the
	 * hard-coded dialogs elsewhere do not.
	 */
	private void showCheckEmailCreateAccount() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance(activity.getString(R.string.ccb_create_submitted_title), activity.getString(R.string.ccb_create_submitted_copy));
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
	
	private void showCreateAccountEmailAlreadyExists() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance(activity.getString(R.string.ccb_create_failed_title), activity.getString(R.string.ccb_create_failed_copy));
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
	
	private void showCheckEmailPasswordReset() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance(activity.getString(R.string.ccb_reset_submitted_title), activity.getString(R.string.ccb_reset_submitted_copy));
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
	
	private void showMissingEmail() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance(activity.getString(R.string.ccb_reset_failed_title), activity.getString(R.string.ccb_reset_failed_copy));
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
	
	/**
	 * Input-validation problems are shown as long toasts rather than dialogs, so they need no
	 * dismissal and are not tagged in the fragment manager.
	 */
	private void showInvalidLoginFormatDialog() {
		Toast.makeText(activity, activity.getString(R.string.ccb_validation_login), Toast.LENGTH_LONG).show();
	}
	
	private void showEmailBadFormat() {
		Toast.makeText(activity, activity.getString(R.string.ccb_validation_email), Toast.LENGTH_LONG).show();
	}
	
	private void showNameBadFormat() {
		Toast.makeText(activity, activity.getString(R.string.ccb_validation_name), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Uses the same name-validation string as showNameBadFormat.
	 */
	private void showEventNameBadFormat() {
		Toast.makeText(activity, activity.getString(R.string.ccb_validation_name), Toast.LENGTH_LONG).show();
	}
	
	private void showPasswordBadFormat() {
		Toast.makeText(activity, activity.getString(R.string.ccb_validation_password), Toast.LENGTH_LONG).show();
	}
	
	private void showLoginFailedDialog() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance("Login Failed", "Login attempt was rejected by server.");
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
	
	private void showNoEventsDialog() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance("Calendar", "There are no events scheduled for the day selected.");
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
	
	private void showCheckInFailed() {
		CCBBasicDialogFragment frag = CCBBasicDialogFragment.newInstance("Check-In", "Your Check-In status Change request was unsuccessful.");
		frag.show(activity.getSupportFragmentManager(), "ccb_error");
	}
}
