/*
 * Lists video series fetched from a configured address and sends the user into one of them.
 * onCreate wires a pull-to-refresh layout and a grid bound to VideoSeriesAdapter, then starts
 * ExpandedVideoRetriever on the config URL; a swipe starts another retriever on the refresh URL.
 * Each retriever parses series on a background thread and passes them to videoInfoRetrieved on the
 * main thread. That method stores the player config in VideoFeedSingleton, then either opens
 * SeriesActivity directly when exactly one series arrived or shows the grid. SeriesActivity reads
 * its series from the singleton, so goToSeriesPage must set it before starting that page.
 */
package com.renbera.modules.expandedvideo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.modules.videofeed.VideoFeedConfig;
import com.renbera.modules.videofeed.VideoFeedSingleton;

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

public class ExpandedVideoActivity extends A3BannerNotificationActivity implements SwipeRefreshLayout.OnRefreshListener{
	
	public static final String EXPANDED_VIDEO_CONFIG_URL = "com.renbera.modules.expandedvideo.configurl";
	public static final String EXPANDED_VIDEO_REFRESH_URL = "com.renbera.modules.expandedvideo.refreshurl";

	private VideoSeriesAdapter gridAdapter;
	GridView gridView;
	/**
	 * Backs both the grid adapter and item clicks. videoInfoRetrieved replaces it and gives the
	 * same object to the adapter, so grid positions and list indices stay aligned.
	 */
	private ExpandedVideoInfo videoInfo;
	private boolean timedOut = false;

	private String refreshUrl;
	private String configTitle;

	private SwipeRefreshLayout refreshLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.expanded_video_activity);
		
		Bundle bundle = getIntent().getExtras();
		
		videoInfo = new ExpandedVideoInfo();

		refreshUrl = bundle.getString(EXPANDED_VIDEO_REFRESH_URL);
		// setupPage shows this as the page header once data arrives.
		configTitle = bundle.getString("com.aware3.module.title");
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.video_swipe_container);
		refreshLayout.setOnRefreshListener(this);
		
		// The adapter starts with an empty ExpandedVideoInfo until the first retriever finishes.
		gridAdapter = new VideoSeriesAdapter(ExpandedVideoActivity.this, videoInfo);
		
		gridView = (GridView) findViewById(R.id.video_series_grid);
		gridView.setAdapter(gridAdapter);
		
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
            	// position indexes the list the adapter displays, which is this same videoInfo.
            	VideoSeries series = videoInfo.getSeriesList().get(position);
            	VideoFeedSingleton.getInstance().setVideoSeries(series);
            	
            	goToSeriesPage(series);
            }
        });

		String configUrl = bundle.getString(EXPANDED_VIDEO_CONFIG_URL);

		ExpandedVideoRetriever retriever = new ExpandedVideoRetriever(configUrl);
		retriever.execute();
	}
	
	private void videoInfoRetrieved(ExpandedVideoInfo videoData, VideoFeedConfig playerConfig) {

		// Clears the spinner after a swipe refresh; the initial load never turns it on.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
		
		videoInfo = videoData;
		VideoFeedSingleton.getInstance().setVideoFeedConfig(playerConfig);
		
		// A single series skips the grid: its page opens and this activity finishes, so Back
		// returns past it. The same happens after a refresh that yields one series.
		if (videoInfo.getSeriesList().size() == 1) {
			
			VideoSeries series = videoInfo.getSeriesList().get(0);
			
			goToSeriesPage(series);
			finish();
			
		} else {
			// Header text and image are set only on the grid path, because the one-series path
			// leaves the screen.
			setupPage();
			gridAdapter.updateVideoInfo(videoData);
		}
		
	}
	
    @Override
    public void onRefresh() {
    	// Uses the refresh URL, not the config URL. Each swipe creates a new task, since an
    	// AsyncTask instance runs only once.
    	ExpandedVideoRetriever retriever = new ExpandedVideoRetriever(refreshUrl);
    	retriever.execute();
    }
	
	private void setupPage() {
		
		TextView header = (TextView) findViewById(R.id.feature_title);
		
		if (header != null) {
			header.setText(configTitle);
		}
		
		setHeaderImage();
	}

	private class ExpandedVideoRetriever extends AsyncTask<String, Void, String> {

		URL url;
		/**
		 * These defaults are passed on when the URL is null, the fetch fails or parsing throws. A
		 * successful parse replaces retrievedVideoInfo.
		 */
		ExpandedVideoInfo retrievedVideoInfo = new ExpandedVideoInfo();
		VideoFeedConfig retrievedConfig = new VideoFeedConfig();

		ExpandedVideoRetriever(String configUrl) {
			try {
				url = new URL(configUrl);
			} catch (MalformedURLException e) {
				CommonUtilities.logException(context, e);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// Without a URL there is nothing to fetch: the empty defaults are handed back.
			if (url == null) {
				return null;
			}
			timedOut = false;

			String result = null;
			int timeout = 10000;

			try {

				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);

				// As on the content page, only timeouts while opening the stream reach the
				// SocketTimeoutException handler. Read errors are logged by the inner catch, and
				// result stays null.
				InputStream in = new BufferedInputStream(connection.getInputStream());

				try {

					String DEFAULT_ENCODING = "UTF-8";
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);

					StringBuilder stringBuilder = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}

					result = stringBuilder.toString();

				} catch (IOException e) {
					CommonUtilities.logException(context, e);
				}

			} catch (SocketTimeoutException e) {
				//User has slow connection so set the timed out flag
				timedOut = true;
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			}

			//Parse the result
			if (result != null) {

				try {

					JSONObject json = new JSONObject(result);
					JSONObject results = json.getJSONObject("result");

					// A missing result, items or seriesList key throws JSONException, which leaves
					// the defaults in place.
					ArrayList<VideoSeries> seriesObjects = new ArrayList<VideoSeries>();

					if (results != null) {

						JSONObject items = results.getJSONObject("items");
						JSONArray seriesList = items.getJSONArray("seriesList");

						for (int i = 0; i < seriesList.length(); i++) {
							JSONObject tempSeries = seriesList.getJSONObject(i);

							VideoSeries series = new VideoSeries();
							series.populateFromJson(tempSeries);

							// Series with no video list, or an empty one, are dropped, so every
							// series shown or opened has at least one video. For example, three
							// entries with 2, 0 and 5 videos leave two series.
							if (series.getVideoList() != null && series.getVideoList().size() > 0 ) {
								seriesObjects.add(series);
							}

						}
						
						// The config object is optional; without it, retrievedConfig stays as
						// constructed.
						if (items.has("config")) {
							JSONObject configObject = items.getJSONObject("config");
							retrievedConfig.setExternalURIArrayWithJson(configObject);
						}

						// This is built only after the loop completes, so a JSONException partway
						// through leaves the default, not a partial list.
						retrievedVideoInfo = new ExpandedVideoInfo();
						retrievedVideoInfo.setSeriesList(seriesObjects);

					}

				} catch (JSONException e) {
					CommonUtilities.logException(context, e);
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// Runs on the main thread, where videoInfoRetrieved touches views and may start an
			// activity.
			videoInfoRetrieved(retrievedVideoInfo, retrievedConfig);
		}
	}
	
	private void goToSeriesPage(VideoSeries series) {

    	Intent seriesPage = new Intent(context, SeriesActivity.class);

		VideoFeedSingleton.getInstance().setVideoSeries(series);

		// A blank or missing banner adds no header extra. Otherwise the image name is appended to
		// the base URL's api/image/ path; for example, "b.png" becomes base + "api/image/b.png".
		if (series.getSeriesBanner() != null && !series.getSeriesBanner().equalsIgnoreCase("")) {

			String imagePath = CommonUtilities.getBaseUrl(context) + "api/image/" + series.getSeriesBanner();
			seriesPage.putExtra("com.aware3.module.header", imagePath);
		}

		startActivity(seriesPage);

    }
}
