/*
 * Shows the search-criteria list and the list of all groups, and builds the QueryDescriptor that
 * the search button passes to CCBGroupFinderActivity. Every server request runs through loader id
 * 0, and onLoadFinished uses the request type stored in the loader's bundle to route the result. A
 * GROUP_SEARCH result fills the group list. A criterion-list result opens
 * CCBQueryItemPopupFragment, which calls updateQueryItem to record the choice in
 * queryDescriptor.map and retitle the criteria rows.
 */
package com.renbera.modules.ccb.smallgroups;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.R;
import com.renbera.modules.ccb.CCBDialogHandler;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.messages.GroupsRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.model.smallgroups.CCBQueryAdapter;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;
import com.renbera.modules.ccb.service.CCBLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Activity that contains the ListView of SmallGroup items and where the search query will be selected. This is where the user will choose to make the search or browse all groups in the System.
 * 
 *
 */
public class CCBGroupQueryChooserActivity extends ModuleActivity implements
		LoaderManager.LoaderCallbacks<RestMessage>, AdapterView.OnItemClickListener,
		View.OnClickListener {

	/** CCBGroupQueryChooserActivity class name. */
	public static final String TAG = CCBGroupQueryChooserActivity.class
			.getName();

	/** The key to the QueryDescriptor extra */
	public static final String QUERY_DESCRIPTOR_EXTRA = "QueryDescriptor";

	/** Constant used to start a dialog fragment */
	private static final int MSG_SHOW_DIALOG = 1281;

	/** Titles displayed in the list of searchCriteria. */
	private static final String[] menuItems = {

	"by Area",
			"by Day",
			"by Time",
			"by Type"
	};

	/**
	 * Default row titles, indexed like menuItems, shown for a criterion that has no selection in
	 * queryDescriptor.map.
	 */
	private static final ArrayList<String> emptyQueryTitles = new ArrayList<String>(Arrays.asList(menuItems));

	/** ListView of all groups */
	private ListView groupList;


	/** The QueryDescriptor built from the selected search criteria. */
	private QueryDescriptor queryDescriptor = null;

	/** The Messages from the host server for the small group. */
	private GroupsRestMessage groupsMessage = null;
	/**
	 * Type of the most recently finished load; showQueryDialog reads it so the popup knows which
	 * criterion it is editing.
	 */
	private CCBLoader.RequestType requestType = null;

	private CCBQueryAdapter searchAdapter = null;
	private ListView searchCriteriaList = null;

	private CCBDialogHandler dialogHandler = new CCBDialogHandler(this);

	/**
	 * Set only by a GROUP_SEARCH result; onItemClick indexes it by the clicked row of groupList.
	 */
	private List<SmallGroup> smallGroups = null;

	/**
	 * Starts true to match the filter container being set to GONE in setupShowHideButton; the
	 * show/hide button flips it.
	 */
	private boolean filterHidden = true;

	/**
	 * Showing the popup is posted as a message rather than done inside onLoadFinished, so the
	 * fragment is shown on a later pass of the message loop, outside the loader callback.
	 */
	private Handler showQueryOptionsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_DIALOG) {
				showQueryDialog();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ccb_querychooser_activity);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.groupfinder_header);
		if(header != null) {
			header.setBackgroundColor(Color.parseColor(ConfigurationManager.getInstance(this).getHomeInfo().getDark_accent_color()));
		}
		setModId(getIntent().getStringExtra(
				"com.renbera.modules.id"));

		searchCriteriaList = (ListView) findViewById(R.id.search_criteria_list);
		searchAdapter = new CCBQueryAdapter(this);
		searchAdapter.setData(Arrays.asList(menuItems));
		searchCriteriaList.setAdapter(searchAdapter);
		searchCriteriaList.setOnItemClickListener(this);
		groupList = (ListView) findViewById(R.id.all_groups_list);
		// The group list stays empty until the first GROUP_SEARCH result arrives.
		groupList.setAdapter(null);

		// The first search sends a descriptor with an empty map, meaning no criteria; later
		// selections fill this same object, which the search button then sends.
		queryDescriptor = new QueryDescriptor();
		queryDescriptor.map = new HashMap<CCBLoader.RequestType, SmallGroup>();

		openProgressDialog();
		Bundle bundle = getAuthenticatedBundle(getIntent());
		bundle.putInt("RequestType", CCBLoader.RequestType.GROUP_SEARCH.ordinal());
		bundle.putSerializable("QueryDescriptor", queryDescriptor);
		// Every request reuses loader id 0, so each restartLoader replaces the pending request;
		// onLoadFinished tells requests apart only through the bundle's "RequestType".
		getSupportLoaderManager().restartLoader(0, bundle, this);

		TextView titleView = (TextView) findViewById(R.id.query_picker_title);
		titleView.setText(getIntent().getStringExtra(
				"com.renbera.modules.ccb.title"));

		// Setup group search button.
		View v = findViewById(R.id.groupsearch_button);
		v.setOnClickListener(this);

		setupShowHideButton(this);

	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus hides the filter container again while filterHidden is true, so it never
		// shows unless the button opened it.
		if(hasFocus) {
			if(filterHidden) {
				findViewById(R.id.filter_container).setVisibility(View.GONE);
			}
		}
    }
	
	private void setupShowHideButton(FragmentActivity activity) {
		ImageButton button = (ImageButton) findViewById(R.id.filter_show_hide_button);
		final View filterContainer = findViewById(R.id.filter_container);
		filterContainer.setVisibility(View.GONE);
		filterContainer.setVerticalScrollBarEnabled(false);
		filterContainer.setHorizontalScrollBarEnabled(false);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(filterHidden) {
					filterContainer.setVisibility(View.VISIBLE);
				} else {
					filterContainer.setVisibility(View.GONE);
				}
				filterHidden = !filterHidden;
			}
		});
	}
	
	
	
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// Clicks come from two lists: criteria rows start a lookup of choices, and group rows open
		// the group details.
		if (adapterView == searchCriteriaList) {

			// Start a loader so that we can start a search to fill up group
			// selections
			openProgressDialog();
			Bundle bundle = getAuthenticatedBundle(getIntent());
			// Use the correct Request Type based on the position in the list
			bundle.putInt("RequestType",
					(CCBLoader.RequestType.GROUP_SEARCH_WHERE_LIST.ordinal() + position));
			getSupportLoaderManager().restartLoader(0, bundle, this);
		} else {

			// Start a new activity to show the details
			Intent intent = new Intent(this, CCBGroupDetailsActivity.class);
			// groupList only gets this listener after a GROUP_SEARCH result, so smallGroups is set
			// by then.
			intent.putExtra("SmallGroup", smallGroups.get(position));
			intent.putExtra("com.renbera.modules.id", getModId());
			startActivity(intent);
			getSupportLoaderManager().destroyLoader(0);
		}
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
	public void onLoadFinished(Loader<RestMessage> loader,
			RestMessage restMessage) {
		groupsMessage = (GroupsRestMessage) restMessage;
		closeProgressDialog();
		// The request type comes from the finished loader's own bundle, not from the last click,
		// because every request shares loader id 0.
		Integer type = ((CCBLoader) loader).getBundle().getInt("RequestType");
		requestType = CCBLoader.RequestType.getType(type);

		// A null message or a missing response is treated as a failure.
		if (restMessage == null || groupsMessage.response == null) {
			dialogHandler.sendEmptyMessage(CCBDialogHandler.MSG_SHOW_EMPTY_DIALOG);
		} else if (groupsMessage.response.errors != null) {
			dialogHandler.sendMessage(CCBDialogHandler.getMessage(groupsMessage.response));

		} else if (requestType.equals(CCBLoader.RequestType.GROUP_SEARCH)) {

			ListView smallGroupsList = (ListView) findViewById(R.id.results_list);
			CCBGroupAdapter smallGroupsAdapter = new CCBGroupAdapter(this);
			smallGroups = groupsMessage.response.items;
			smallGroupsAdapter.setData(groupsMessage.response.items);
			groupList.setAdapter(smallGroupsAdapter);
			groupList.setOnItemClickListener(this);
		} else {
			// Any successful result that is not a GROUP_SEARCH is taken as a list of choices for
			// one criterion.
			showQueryOptionsHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
		}
	}

	public void onLoaderReset(Loader<RestMessage> loader) {

	}

	/**
	 * Set up the Dialog fragment
	 */
	private void showQueryDialog() {

		CCBPopupListAdapter adapter = new CCBPopupListAdapter(this);
		// The choices come from the latest response, and the request-type argument tells the popup
		// which criterion and title to use.
		adapter.setData(groupsMessage.response.items);
		CCBQueryItemPopupFragment frag = CCBQueryItemPopupFragment
				.newInstance();
		frag.setAdapter(adapter);
		Bundle bundle = new Bundle();
		bundle.putInt("RequestType", requestType.ordinal());
		frag.setArguments(bundle);
		frag.show(getSupportFragmentManager(), "query_picker_fragment");

	}
	
	public void updateQueryItem(CCBLoader.RequestType requestType, SmallGroup smallGroup) {
		// Sets the appropriate data within the queryDescriptor
		queryDescriptor.map.put(requestType, smallGroup);
		List<String> queryTitles = new ArrayList<String>();
		SmallGroup maybeGroup = null;
		String value = "";
		maybeGroup = queryDescriptor.map.get(CCBLoader.RequestType.GROUP_SEARCH_WHERE_LIST);
		// Example: if only GROUP_SEARCH_DAY_LIST maps to a group named "Monday", the rows read "by
		// Area", "Monday", "by Time", "by Type".
		value = (maybeGroup == null) ? emptyQueryTitles.get(0) : maybeGroup.name;
		queryTitles.add(0, value);
		maybeGroup = queryDescriptor.map.get(CCBLoader.RequestType.GROUP_SEARCH_DAY_LIST);
		value = (maybeGroup == null) ? emptyQueryTitles.get(1) : maybeGroup.name;
		queryTitles.add(1, value);
		maybeGroup = queryDescriptor.map.get(CCBLoader.RequestType.GROUP_SEARCH_TIME_LIST);
		value = (maybeGroup == null) ? emptyQueryTitles.get(2) : maybeGroup.name;
		queryTitles.add(2, value);
		maybeGroup = queryDescriptor.map.get(CCBLoader.RequestType.GROUP_SEARCH_TYPE_LIST);
		value = (maybeGroup == null) ? emptyQueryTitles.get(3) : maybeGroup.name;
		queryTitles.add(3, value);
		searchAdapter.setData(queryTitles);
		searchAdapter.notifyDataSetChanged();
		searchCriteriaList.invalidateViews();
	}	

	/** Starts a search activity using a QueryDescriptor */
	public void onClick(View v) {
		if (v.getId() == R.id.groupsearch_button) {
			// Start a new activity to show the search results
			Intent intent = new Intent(this, CCBGroupFinderActivity.class);
			// The descriptor carries every criterion chosen so far; an empty map sends a search
			// with no criteria.
			intent.putExtra(QUERY_DESCRIPTOR_EXTRA, queryDescriptor);
			intent.putExtra("com.renbera.modules.id", getModId());
			String title = this.getIntent().getExtras().getString("com.renbera.modules.ccb.title");
			if (title != null) {
				intent.putExtra("com.renbera.modules.ccb.title", title);
			}
			authenticate(getIntent(), intent);
			startActivity(intent);
			getSupportLoaderManager().destroyLoader(0);
		}
	}

}
