package com.renbera.modules.videofeed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/***********************************************************************
 * 
 * The VideoFeedActivity class is responsible for building the parent
 * view of videos that play inside of a VideoView. It builds the feed
 * in list form and handles populating back end
 *
 ***********************************************************************/
public class VideoFeedActivity extends A3BannerNotificationActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeLayout;

	private ProgressDialog dialog;

	//this is the array that populates the list view
	private ArrayList<Object> videoFeedArray = new ArrayList<Object>();

	//the parent container
	private VideoFeedContainer parentContainer;

	//the object that holds info in the configuration
	private VideoFeedConfig videoFeedConfig = new VideoFeedConfig();

	//this is the LOG tag
	public final static String TAG = "videoFeed";

	//this holds onto the state where there is a timeout error
	private boolean timedOut = false;

	//this is the static singleton that we use to hold and pass data
	private VideoFeedSingleton videoFeedSingleton = VideoFeedSingleton
			.getInstance();

	/**
	 * the key we will use for the title of the video
	 */
	public static final String CONFIG_TITLE = "com.renbera.modules.videofeed.title";

	/**
	 * the key we will use for the feed url
	 */
	public static final String CONFIG_FEED_URL = "com.renbera.modules.videofeed.feedurl";

	/**
	 * the key we will use for the refresh url
	 */
	public static final String CONFIG_REFRESH_FEED_URL = "com.renbera.modules.videofeed.refreshurl";

	/**
	 * the entry point for the video feed view
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_feed);

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		Bundle extras = this.getIntent().getExtras();

		TextView titleText = (TextView) findViewById(R.id.feature_title);
		titleText.setText(extras.getString(CONFIG_TITLE));

		// this is the parent of the feed tree in the request
		String feedUrl = extras.getString(CONFIG_FEED_URL);

		pullFeed(feedUrl);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

	}

	/**
	 * this is the method that is called to refresh the feed from the backend
	 */
	@Override
	public void onRefresh() {

		String feedUrl = this.getIntent().getExtras()
				.getString(CONFIG_REFRESH_FEED_URL);

		pullFeed(feedUrl);
	}

	/**
	 * this handles making the call to the backend or retrieving the
	 * container from the singleton
	 * 
	 * @param feedUrl retrieves from the config in the home screen request. This
	 *        is the starting point for the tree
	 */
	private void pullFeed(String feedUrl) {

		// A fresh progress dialog is shown on every pull, including pull-to-refresh; each path
		// below must dismiss it.
		dialog = ProgressDialog.show(this, "", "Loading...", true, false);

		//check for the incoming feed
		VideoFeedContainer container = null;
		// A container kept from an earlier pull or passed in via the singleton is reused instead
		// of fetching again.
		if (parentContainer != null) {

			//the container is already set through the previous view
			container = parentContainer;
		} else {

			//pull the container from the singleton
			container = VideoFeedSingleton.getInstance()
					.getSelectedVideoFeedContainer();
		}

		// Only the first screen fetches over the network; album screens get their container from
		// the singleton.
		if (container == null) {

			//the is the first view, pull from the backend based on the url
			URL url = null;
			try {
				url = new URL(feedUrl);

				VideoFeedRetriever videoFeedRetriever = new VideoFeedRetriever(
						url);
				videoFeedRetriever.execute();

			} catch (MalformedURLException e) {
				// On a missing or malformed URL no task runs: take the dialog and spinner down here.
				CommonUtilities.logException(this, e);
				dialog.dismiss();
				swipeLayout.setRefreshing(false);
			}

		} else {

			// there is a container from the pervious view. Either from the
			// back end or the singleton. save the reference
			parentContainer = container;

			// empty the array that holds the contents of the list view
			videoFeedArray.clear();

			// pull the config
			videoFeedConfig = videoFeedSingleton.getVideoFeedConfig();

			// load the array with the feed items
			try {
				videoFeedArray.addAll(parentContainer.getVideoFeedItems());

				// The singleton entry is cleared once read, so the next activity launched does not
				// reuse this container.
				videoFeedSingleton.setSelectedVideoFeedContainer(null);

			} catch (Exception e) {
				CommonUtilities.logException(this, e);
			}

			// dismiss the progress dialog
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// show the feed
			showFeed();
		}
	}

	/**
	 * this builds the list view
	 */
	private void showFeed() {

		//the list view object
		StickyListHeadersListView videoFeedListView = (StickyListHeadersListView) findViewById(R.id.video_feed_list_view);

		//the custom array adapter
		VideoFeedArrayAdapter videoFeedAdapter = new VideoFeedArrayAdapter(this,
				R.layout.video_feed_list_item, videoFeedArray,
				videoFeedConfig.isHideDates());

		videoFeedListView.setAdapter(videoFeedAdapter);

		//this is called at the list body level
		AdapterView.OnItemClickListener listBodyClick = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				loadItem(position);
			}
		};

		//this is called at the header level
		StickyListHeadersListView.OnHeaderClickListener headerClick = new StickyListHeadersListView.OnHeaderClickListener() {

			@Override
			public void onHeaderClick(StickyListHeadersListView listView,
					View header, int position, long id, boolean currentlySticky) {

				loadItem(position);
			}
		};

		videoFeedListView.setOnItemClickListener(listBodyClick);
		videoFeedListView.setOnHeaderClickListener(headerClick);

		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		if (swipeLayout.isRefreshing()) {
			//done refreshing turn off the spinner
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * this handles loading the item when it is clicked
	 * 
	 * @param position is the index of the array for the item clicked
	 */
	private void loadItem(int position) {
		Object item = videoFeedArray.get(position);

		if (item instanceof VideoFeedItem) {

			VideoFeedItem video = (VideoFeedItem) item;

			videoFeedSingleton.setSelectedVideoFeedItem(video);
			// The player shows the feed's video, whatever expanded video was chosen before.
			videoFeedSingleton.setExpandedVideo(false);

			// Builds the player screen; the selected video and config travel through the
			// singleton, not the intent.
			Intent videoFeedDisplayView = new Intent(context,
					VideoFeedDisplayActivity.class);

			if (videoFeedConfig != null) {
				videoFeedSingleton.setVideoFeedConfig(videoFeedConfig);
			}

			startActivity(videoFeedDisplayView);

		} else if (item instanceof VideoFeedContainer) {

			// this is an album. We are going to set the current requirements
			// to the singleton and launch the same view
			VideoFeedContainer container = (VideoFeedContainer) item;

			// Nested albums reopen this same activity, which picks the container up from the
			// singleton in pullFeed.
			videoFeedSingleton.setSelectedVideoFeedContainer(container);

			if (videoFeedConfig != null) {
				videoFeedSingleton.setVideoFeedConfig(videoFeedConfig);
			}

			Intent feedView = new Intent(context, VideoFeedActivity.class);
			// Only the title goes in the extras: the child has no feed URL, and its refresh shows
			// the same container again.
			feedView.putExtra(CONFIG_TITLE, container.getTitle());

			startActivity(feedView);
		}
	}

	/**
	 * this is the call back from the AsyncTask that makes calls to the back end
	 * for the feed
	 * 
	 * @param objects an ArrayList of either feed items or containers
	 * @param config the object used to hold the config attributes
	 */
	private void feedReceived(ArrayList<Object> objects, VideoFeedConfig config) {
		// empty the array that holds the data to show in the list view
		videoFeedArray.clear();

		// timedOut is set from the background thread, which finishes before this runs on the UI
		// thread.
		if (!timedOut) {

			// fill the output
			videoFeedArray.addAll(objects);
			videoFeedConfig = config;

			showFeed();
		} else {

			// dismiss any current progress diaglogs
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// the connection timed out
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"We're having trouble connecting. Please try again later.")
					.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * this handles sending the call to the backend for data
	 */
	private class VideoFeedRetriever extends AsyncTask<String, Void, String> {

		ArrayList<VideoFeedItem> newItems = new ArrayList<VideoFeedItem>();
		ArrayList<VideoFeedContainer> newContainers = new ArrayList<VideoFeedContainer>();
		ArrayList<Object> receivedObjects = new ArrayList<Object>();

		VideoFeedConfig feedConfig = new VideoFeedConfig();

		URL url;

		/**
		 * Runs once per pull; results are gathered in the fields and handed back in onPostExecute.
		 */
		VideoFeedRetriever(URL url) {

			this.url = url;

		}

		@Override
		protected String doInBackground(String... params) {

			receivedObjects.clear();

			InputStream in = null; // InputStream
			String feed = null;
			// Reset before each fetch so an earlier timeout does not hide a later success.
			timedOut = false;

			//set the timeout to 10 seconds
			int timeout = 10000;
			try {
				URLConnection con = url.openConnection();
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);

				in = new BufferedInputStream(con.getInputStream());
				try {

					final String DEFAULT_ENCODING = "UTF-8";
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, DEFAULT_ENCODING), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					feed = sb.toString();

				} catch (IOException e) {
					CommonUtilities.logException(context, e);
				}

			} catch (SocketTimeoutException e) {
				// Only timeouts mark the pull as failed; other IO errors leave feed null and
				// produce an empty list.
				timedOut = true;
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			}

			if (feed != null) {
				JSONObject rootObject;
				try {
					rootObject = new JSONObject(feed);

					//the first result
					JSONObject resultObject = rootObject.getJSONObject("result");
					// getJSONObject throws rather than returning null, so a missing "result" or
					// "items" ends up in the JSONException handler.
					if (resultObject != null) {

						//the items array
						JSONArray itemsArray = resultObject
								.getJSONArray("items");

						for (int index = 0; index < itemsArray.length(); index++) {
							//object for each item
							JSONObject itemObject = itemsArray
									.getJSONObject(index);

							String type = "";

							if (itemObject.has("type")) {
								type = itemObject.getString("type");
							}

							// Items with no type or an unknown type are skipped without notice.
							if (type.equals("container")) {
								VideoFeedContainer container = new VideoFeedContainer();

								//pull the params from the json
								container.populateFromRaw(itemObject);
								receivedObjects.add(container);

							} else if (type.equals("video")) {
								VideoFeedItem video = new VideoFeedItem();

								//pull the params from the json
								video.populateFromRaw(itemObject);
								receivedObjects.add(video);

							}
						}

						//pull the config now
						JSONObject configObject = resultObject
								.getJSONObject("config");

						// A missing "config" throws, which also drops the feed config, though the
						// items already parsed are kept.
						if (configObject != null) {
							feedConfig.populateFromJson(configObject);
						}
					}

				} catch (JSONException e) {

					CommonUtilities.logException(context, e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);

			//the received callback
			feedReceived(receivedObjects, feedConfig);
		}

	}

}
