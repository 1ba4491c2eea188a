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

	/** The argument holding the title for this Dialog. */
	private static final String ARG_TITLE = "title";

	/** The argument holding the message to present in the Dialog. */
	private static final String ARG_MESSAGE = "message";

	/**
	 * Empty constructor, which the system uses to recreate the Dialog with its arguments.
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
		// The values live in the arguments, so a recreated fragment keeps the title and message.
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		setArguments(args);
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
		return new CCBNoResultsDialogFragment(
				title, message);
	}

	/**
	 * Sets up the Dialog to present a message to the user
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						dismiss();

						// Close the activity that showed this dialog.
						((CCBGroupFinderActivity) getActivity()).close();

					}
				}).create();
	}

}
