package com.renbera.modules.ccb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a title and a message with an OK button that closes the dialog. Title and message travel
 * in the arguments, so a recreated fragment keeps them.
 */
public class CCBBasicDialogFragment extends DialogFragment {

	public static final String TAG = CCBBasicDialogFragment.class.getName();

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	/**
	 * Build through this, not the constructor: onCreateDialog reads title and message from the
	 * arguments that newInstance sets.
	 */
	public static CCBBasicDialogFragment newInstance(String title, String message) {
		CCBBasicDialogFragment frag = new CCBBasicDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismissing through the fragment removes the fragment along with its
						// dialog.
						dismiss();
					}
				}).create();
	}
}
