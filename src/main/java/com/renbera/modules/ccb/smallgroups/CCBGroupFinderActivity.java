package com.renbera.modules.ccb.smallgroups;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.messages.GroupsRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;
import com.renbera.modules.ccb.service.CCBLoader;

import java.util.List;

/**
 * 
 * 
 * Displays results returned from the server based on a QueryDescriptor.
 */
public class CCBGroupFinderActivity extends ModuleActivity implements LoaderManager.LoaderCallbacks<RestMessage>, AdapterView.OnItemClickListener {

	/** The CCBGroupFinderActivity class name. */
	public static final String TAG = CCBGroupFinderActivity.class.getName();
	/**
	 * Message code checked by showNoResultsHandler; it only has to be distinct within that handler.
	 */
	private static final int MSG_SHOW_DIALOG = 1281;
	/** A QueryDescriptor used to do a search on a back end database. */
	private QueryDescriptor queryDescriptor = null;
	/** A list of small groups. */
	private List<SmallGroup> smallGroups = null;
	/** A GroupsRestMessage. */
	private GroupsRestMessage groupsMessage = null;
	private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);
	
	/**
	 * Posting through a Handler shows the dialog on a later main-thread pass instead of inside
	 * onLoadFinished.
	 */
	private Handler showNoResultsHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_DIALOG) {
            	showNoResultsDialog();
            }
        }
    };

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccb_groupfinder_results_activity);
		// The module id has to be set before the details activity reads it back through getModId.
		setModId(getIntent().getStringExtra("com.renbera.modules.id"));
		TextView title = (TextView) findViewById(R.id.groupfinder_results_title);
		title.setText(getIntent().getStringExtra("com.renbera.modules.ccb.title"));
		RelativeLayout header = (RelativeLayout) findViewById(R.id.groupfinder_results_header);
		if(header != null) {
			header.setBackgroundColor(Color.parseColor(ConfigurationManager.getInstance(this).getHomeInfo().getDark_accent_color()));
		}
		
		// Same descriptor built on the chooser screen; it goes to the loader unchanged.
		queryDescriptor = (QueryDescriptor) getIntent().getSerializableExtra("QueryDescriptor");	
		openProgressDialog();
		Bundle bundle = getAuthenticatedBundle(getIntent());
		bundle.putInt("RequestType", CCBLoader.RequestType.GROUP_SEARCH.ordinal());
		bundle.putSerializable("QueryDescriptor", queryDescriptor);
		// restartLoader drops any earlier loader 0 and its result, so every create runs a fresh
		// search.
		getSupportLoaderManager().restartLoader(0, bundle, this);
		
	}

	/**
	 * Event listener for a ListView item. Opens the details of the selected group.
	 * 
	 * @param adapterView
	 *            The AdapterView where the click happened.
	 * @param view
	 *            The view within the AdapterView that was clicked (this will be a view provided by the adapter).
	 * @param position
	 *            The position of the view in the adapter.
	 * @param id
	 *            The row id of the item that was clicked.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		// Start a new activity to show the details
		Intent intent = new Intent(this, CCBGroupDetailsActivity.class);
		// smallGroups is only set once a non-empty result has been bound, so positions match the
		// adapter rows.
		intent.putExtra("SmallGroup", smallGroups.get(position));
		intent.putExtra("com.renbera.modules.id", getModId());
		startActivity(intent);
		// Destroying loader 0 stops this activity from handling a late result after the user has
		// moved on.
		getSupportLoaderManager().destroyLoader(0);

	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public Loader<RestMessage> onCreateLoader(int id, Bundle args) {
		return new CCBLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<RestMessage> loader, RestMessage message) {
		groupsMessage = (GroupsRestMessage) message;
		closeProgressDialog();
		// A null message or a missing response is treated as a failure, not as "no results".
		if (message == null || groupsMessage.response == null) {
			dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
			
		} else if (groupsMessage.response.errors != null) {
			dialogHandler.sendMessage(CCBDialogHandler.getMessage(groupsMessage.response));
			
		} else if ((groupsMessage.response.items == null) || (groupsMessage.response.items.size() == 0)) {
			showNoResultsHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
			
		} else {
			ListView smallGroupsList = (ListView) findViewById(R.id.results_list);
			CCBGroupAdapter smallGroupsAdapter = new CCBGroupAdapter(this);
			smallGroups = groupsMessage.response.items;
			smallGroupsAdapter.setData(groupsMessage.response.items);
			smallGroupsList.setAdapter(smallGroupsAdapter);
			smallGroupsList.setOnItemClickListener(this);
			
		}
	}

	/**
	 * Nothing is held from the loader result, so there is nothing to release on reset.
	 */
	public void onLoaderReset(Loader<RestMessage> loader) {

	}



	/**
	 * Displays a dialog showing that there are no smallGroups
	 */
	private void showNoResultsDialog() {
		CCBNoResultsDialogFragment frag = CCBNoResultsDialogFragment.newInstance("Group Search", "There are no groups matching your search criteria.");
		// Confirming this dialog finishes the activity, since there is nothing left to show.
		frag.show(getSupportFragmentManager(), "no_results_found");
	}

	/**
	 * Closes this activity.
	 */
	public void close() {
		finish();
	}
}
