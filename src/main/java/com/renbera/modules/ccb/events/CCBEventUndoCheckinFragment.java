/*
 * Confirmation dialog for undoing a check-in. The title, message and selected list position are
 * kept in the fragment's arguments, so a recreated fragment still has them. Undo passes the stored
 * position to CCBEventsActivity.undoCheckin and Cancel only dismisses, so the host activity must
 * be a CCBEventsActivity.
 */
package com.renbera.modules.ccb.events;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lint is silenced for the extra constructor; it keeps title, message and the selected index in the
 * arguments, so a recreated fragment still has them.
 */
@SuppressLint("ValidFragment")
public class CCBEventUndoCheckinFragment extends DialogFragment {

	/**
	 * No-argument constructor for the framework to use when it recreates the fragment.
	 */
	public CCBEventUndoCheckinFragment() {
	}

	public static final String TAG = CCBEventUndoCheckinFragment.class.getName();

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_SELECTED = "selected";

	public CCBEventUndoCheckinFragment(String title, String message) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		// -1 means no item is selected; undoCheckin ignores -1, so pressing Undo before a position
		// is set sends no request.
		args.putInt(ARG_SELECTED, -1);
		setArguments(args);
	}

	public static CCBEventUndoCheckinFragment newInstance(String title, String message) {
		return new CCBEventUndoCheckinFragment(title, message);
	}

	/**
	 * Writes into the arguments bundle created by the two-argument constructor, so the fragment
	 * must have been built that way first.
	 */
	public void setSelectedItemIndex(int selectedItemIndex) {
		getArguments().putInt(ARG_SELECTED, selectedItemIndex);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(ARG_TITLE)).setMessage(getArguments().getString(ARG_MESSAGE)).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		}).setPositiveButton("Undo", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				((CCBEventsActivity) getActivity()).undoCheckin(getArguments().getInt(ARG_SELECTED));
				dismiss();
			}
		}).create();
	}
}
