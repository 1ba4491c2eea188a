package com.renbera.modules.ccb.events;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lint is silenced because title and message live only in fields set by the extra constructor, so
 * a recreated fragment has them null.
 */
@SuppressLint("ValidFragment")
public class CCBEventUndoCheckinFragment extends DialogFragment {

	public CCBEventUndoCheckinFragment() {
	}

	public static final String TAG = CCBEventUndoCheckinFragment.class.getName();

	private String title = null;
	private String message = null;
	/**
	 * Stays -1 until set, and undoCheckin ignores -1, so Undo without a selection sends no
	 * request.
	 */
	private int selectedItemIndex = -1;

	public CCBEventUndoCheckinFragment(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public static CCBEventUndoCheckinFragment newInstance(String title, String message) {
		CCBEventUndoCheckinFragment frag = new CCBEventUndoCheckinFragment(title, message);

		return frag;
	}

	public void setSelectedItemIndex(int selectedItemIndex) {
		this.selectedItemIndex = selectedItemIndex;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(this.title).setMessage(this.message).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		}).setPositiveButton("Undo", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				((CCBEventsActivity) getActivity()).undoCheckin(selectedItemIndex);
				dismiss();
			}
		}).create();
	}
}
