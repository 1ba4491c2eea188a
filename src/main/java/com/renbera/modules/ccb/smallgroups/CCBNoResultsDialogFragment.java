package com.renbera.modules.ccb.smallgroups;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog to present when a query returned no results.
 * 
 * 
 */
@SuppressLint("ValidFragment")
public class CCBNoResultsDialogFragment extends DialogFragment {

	/**
	 * Tag used to set and retreive this Dialog
	 */
	public static final String TAG = CCBNoResultsDialogFragment.class.getName();

	/** The title for this Dialog. */
	private String title = null;

	/** The message to present in the Dialog. */
	private String message = null;

	/**
	 * Empty constructor. The title and message stay null.
	 */
	public CCBNoResultsDialogFragment() {

	}

	/**
	 * Constructor for good use
	 * 
	 * @param title
	 *            The title of the Dialog.
	 * @param message
	 *            The message to display.
	 */
	public CCBNoResultsDialogFragment(String title, String message) {
		// The values live only in fields and not in arguments, so after the fragment is recreated
		// the title and message are null.
		this.title = title;
		this.message = message;
	}

	/**
	 * Static constructor.
	 * 
	 * @param title
	 *            The title of the Dialog.
	 * @param message
	 *            The message to display.
	 */
	public static CCBNoResultsDialogFragment newInstance(String title,
			String message) {
		CCBNoResultsDialogFragment dialog = new CCBNoResultsDialogFragment(
				title, message);
		return dialog;
	}

	/**
	 * Sets up the Dialog to present a message to the user
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						dismiss();

						// Close the activity that showed this dialog.
						((CCBGroupFinderActivity) getActivity()).close();

					}
				}).create();
	}

}
