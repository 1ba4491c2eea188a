/*
 * Shows a dialog listing the choices for one search criterion, titled by the "RequestType"
 * argument. The hosting activity must call setAdapter before the dialog is created. A tapped row
 * in CCBPopupListAdapter calls updateQueryItem, which forwards the request type and chosen item to
 * CCBGroupQueryChooserActivity and then dismisses the dialog.
 */
package com.renbera.modules.ccb.smallgroups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.renbera.general.R;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;
import com.renbera.modules.ccb.service.CCBLoader;

/**
 * 
 * Dialog that lets the user pick a value for one search criterion.
 * 
 *
 */
public class CCBQueryItemPopupFragment extends DialogFragment {
	
	/**
	 * Tag used to set and retreive this Dialog
	 */
	public static final String TAG = CCBQueryItemPopupFragment.class.getName();
	
	/** The selected item. */
	private SmallGroup selectedItem = null;

	/**
	 * Held only in this field, not in the arguments, so a fragment recreated by the system has no
	 * adapter.
	 */
	private CCBPopupListAdapter mAdapter = null;

	public static CCBQueryItemPopupFragment newInstance() {
		return new CCBQueryItemPopupFragment();
	}
	
	/**
	 * Standard method in a DialogFragmen that returns a Dialog to be presented.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String title = "Select Parameter";
		
		// Title 
		int type = getArguments().getInt("RequestType");
		// Any ordinal other than these four keeps the "Select Parameter" title.
		if(type == CCBLoader.RequestType.GROUP_SEARCH_DAY_LIST.ordinal()) {
			title = "Select Day"; 
		} else if(type == CCBLoader.RequestType.GROUP_SEARCH_TIME_LIST.ordinal()) {
			title = "Select Time"; 
		} else if(type == CCBLoader.RequestType.GROUP_SEARCH_TYPE_LIST.ordinal()) {
			title = "Select Type"; 
		} else if(type == CCBLoader.RequestType.GROUP_SEARCH_WHERE_LIST.ordinal()) {
			title = "Select Area"; 
		}
		
	    return new AlertDialog.Builder(getActivity())
        .setView(getDialogView())
		.setTitle(title)
        .create();
	}

	private View getDialogView() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.ccb_querypicker_fragment,null,false);
		// Without an adapter, for example after recreation, the dialog dismisses itself and has no
		// content view.
		if(mAdapter == null) {
			dismiss();
			v = null;
		} else {
			mAdapter.setDialogFragment(this);
			((ListView)v.findViewById(R.id.query_picker)).setAdapter(mAdapter);
		}
		return v;
	}
	
	public void setAdapter(CCBPopupListAdapter adapter) {
		mAdapter = adapter;
	}

	/**
	 * The host must be a CCBGroupQueryChooserActivity; the criterion key is rebuilt from the same
	 * argument that set the title.
	 */
	public void updateQueryItem(SmallGroup item) {
		((CCBGroupQueryChooserActivity) getActivity()).updateQueryItem(CCBLoader.RequestType.getType(getArguments().getInt("RequestType")), item);
		dismiss();
	}
	

}
