/*
 * Builds a confirm dialog whose title, message and selected row all live in the fragment's
 * arguments bundle, so they survive recreation of the fragment. Create it with newInstance, then
 * set the row with setSelectedItemIndex any time before Check-In is pressed. Check-In reads the
 * row back at click time and hands it to the hosting activity; both buttons dismiss.
 */
package com.renbera.modules.ccb.events;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks to confirm registering for the selected event; confirming opens the check-in form for that
 * row of the events list.
 */
public class CCBEventCheckinFragment extends DialogFragment {

	public static final String TAG = CCBEventCheckinFragment.class.getName();

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_SELECTED = "selected";

	public static CCBEventCheckinFragment newInstance(String title, String message) {
		CCBEventCheckinFragment frag = new CCBEventCheckinFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		// Starts at -1, so a dialog shown without setSelectedItemIndex has no row.
		args.putInt(ARG_SELECTED, -1);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * -1 means no row; confirming then does nothing but close.
	 */
	public void setSelectedItemIndex(int selectedItemIndex) {
		// getArguments is non-null only because newInstance sets the bundle, so build this
		// fragment through newInstance.
		getArguments().putInt(ARG_SELECTED, selectedItemIndex);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dismiss();
					}
				}).setPositiveButton("Check-In", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						int selected = getArguments().getInt(ARG_SELECTED);
						// The host must be a CCBEventsActivity or the cast throws. The index is
						// passed as both position and id, with null view and parent.
						if (selected != -1) {
							((CCBEventsActivity) getActivity()).onItemClick(null, null, selected, selected);
						}
						dismiss();
					}
				}).create();
	}
}
