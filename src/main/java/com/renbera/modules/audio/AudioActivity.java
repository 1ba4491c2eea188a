package com.renbera.modules.audio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioActivity extends A3BannerNotificationActivity {
	public static String CONFIG_URL = "com.renbera.modules.audio.config";
	public static String IS_PODCAST = "com.renbera.modules.audio.isPodcastFlag";
	public static String JUMP_TO_DETAILS = "com.renbera.modules.audio.jumpToDetails";
	public static String AUDIO_MODULE_ID = "com.renbera.modules.audio.audioModuleId";

	
	public static String DEFAULT_ENCODING = "UTF-8";

	ProgressDialog dialog;

	ArrayList<AudioItem> items = new ArrayList<AudioItem>();

	public boolean timedOut = false;
	private String featureTitle;

	//Flag for if the feed should default to being a podcast
	private boolean isPodcast = false;
	//Flag to override the default display of the audioModule and jump to the details of the item currently being played
	private boolean jumpToDetails = false;
	//Module id of the audio module shown in list form, passed on to the details screen
	private String moduleId = "";
	
		
	//The list of known date formats used by the configuration file.  Used for Joda Time
		private static ArrayList<String> DATE_FORMATS;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_listview);
		
		Bundle extras = getIntent().getExtras();
		this.isPodcast = extras.getBoolean(IS_PODCAST);
		this.jumpToDetails = extras.getBoolean(JUMP_TO_DETAILS);
		this.moduleId = extras.getString(AUDIO_MODULE_ID);
		this.featureTitle = extras.getString("com.aware3.module.title");
		
		dialog = ProgressDialog.show(this, "", "Loading...", true, false);

		// The list is static and recreated on every onCreate, so each new instance of the activity
		// downloads the formats again and shares them with any other instance.
		DATE_FORMATS = new ArrayList<String>();
		
		setTitle();
		

		if (items == null || items.size() == 0) {

			// DATE_FORMATS was just replaced with an empty list, so this branch always runs; the
			// feed is fetched only after the date formats finish loading, because pullFeed is
			// chained from DateFormatRetriever.onPostExecute.
			if (DATE_FORMATS.size() == 0) {
				pullDateFormats();
			} else {
				pullFeed();
			}

		}
		

	}

	@Override
	protected void onResume() {
		super.onResume();

		// showFeed also runs on resume, often before the feed has arrived; with an empty list it
		// shows an empty adapter and dismisses the loading dialog early.
		showFeed();

	}



	private void pullDateFormats() {
		DateFormatRetriever retriever = new DateFormatRetriever();
		retriever.execute();
	}

	private void pullFeed() {
		URL url;

		try {
			url = new URL(this.getIntent().getStringExtra(CONFIG_URL));
			AudioRetriever retriever = new AudioRetriever(url, isPodcast);
			retriever.execute();

		} catch (MalformedURLException e) {
			CommonUtilities.logException(this, e);
		}
	}

	/**
	 * Populates the listview with the content of the items in the feed.
	 */
	private void showFeed() {

		if (this.timedOut) {

			Toast.makeText(this, "Request timed out", Toast.LENGTH_SHORT).show();

			Toast.makeText(this, "Please check your connection", Toast.LENGTH_LONG).show();
		} else {

			//If we are supposed to jump straight to the details - see if we can find the podcast item that is being played
			if(jumpToDetails){
				// Items whose file URL was never set are skipped: they cannot be the one playing.
				InternalMediaPlayer player = ApplicationHandler.getMediaPlayer();
				AudioItem itemToDisplay = null;
				for ( AudioItem item : items){
					if ( item.getFileUrl() != null && item.getFileUrl().equals(player.getItemId())){
						itemToDisplay = item;
						break;
					}
				}
				
				// If no item matches the playing item, nothing is shown and jumpToDetails stays
				// true, so the next showFeed call tries again.
				if ( itemToDisplay != null){
					//stop trying to jump to the details view now that we have them
					this.jumpToDetails = false;
					this.goToDetails(itemToDisplay);
				}		
			}else{
				//pull out the listview
				ListView listView = (ListView) findViewById(R.id.audio_list_view);

				// create the adapter
				AudioArrayAdapter adapter = new AudioArrayAdapter(this, items, this.isPodcast);

				listView.setAdapter(adapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AudioItem item = items.get(position);

						goToDetails(item);
					}
				});
			}
		}

		// Dismissed on every path, including the timeout path, so the dialog closes once showFeed
		// runs whatever the result.
		dialog.dismiss();

	}

	private void goToDetails(AudioItem item) {
		Intent i = new Intent(AudioActivity.this, AudioDetailActivity.class);
		
		i.putExtra("com.aware3.module.title",
				featureTitle);
		i.putExtra(AudioDetailActivity.PARENT_MODULE_ID, this.moduleId);
		
		// Make sure the title isn't null. If it is, then don't even include
		// it in the putExtra
		if (item.getTitle() != null) {
			i.putExtra(AudioDetailActivity.CONFIG_ITEM_TITLE, item.getTitle());
		}
		// Make sure content isn't null. If it is, then don't include it in
		// the putExtra
		if (item.getAudioDescription() != null) {
			i.putExtra(AudioDetailActivity.CONFIG_CONTENT, item.getAudioDescription());
		}

		// Make sure fileUrl isn't null. If it is, then don't even include
		// it in the putExtra
		if (item.getFileUrl() != null) {
			i.putExtra(AudioDetailActivity.CONFIG_PLAYLIST, item.getFileUrl());
		}

		if (item.getSquareImageUrl() != null) {
			i.putExtra(AudioDetailActivity.CONFIG_IMAGE_SQUARE, item.getSquareImageUrl());
		}

		startActivity(i);
	}

	/**
	 * Downloads the feed on a background thread and appends parsed items straight into the
	 * activity's items list, then shows the list on the UI thread.
	 */
	private class AudioRetriever extends AsyncTask<String, Void, String> {

		URL url;
		Boolean isPodcast;

		public AudioRetriever(URL url, Boolean isPodcast) {
			this.url = url;
			this.isPodcast = isPodcast;
		}

		@Override
		protected String doInBackground(String... params) {
			// Reset first so a timeout flag left by an earlier run does not survive a successful
			// retry.
			timedOut = false;

			// Milliseconds, used for both connect and read, so a stalled server can hold the
			// request for up to about 20 seconds in total.
			int TIMEOUT_VALUE = 10000;
			String feedResultString = null;
			
            try {
            	URLConnection c = url.openConnection();
            	c.setConnectTimeout(TIMEOUT_VALUE);
            	c.setReadTimeout(TIMEOUT_VALUE);
            	
            	InputStream in = new BufferedInputStream(c.getInputStream());

	            try {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null)
	                {
	                    sb.append(line).append("\n");
	                }
	                feedResultString = sb.toString();
	            } catch (IOException e) {
	            	CommonUtilities.logException(context, e);
	            }

            } catch (SocketTimeoutException s) {
            	timedOut = true;
            } catch (IOException e) {
            	CommonUtilities.logException(context, e);
            } 
            
            if(feedResultString != null){
            	try {
                    // Pass your "result" to a JSONObject for parsing.
					JSONObject json = new JSONObject(feedResultString);
					
					JSONArray results;
					
					// A plain audio feed keeps its array at the top level as "items"; a podcast
					// feed nests it as "result" -> "items".
					if (!this.isPodcast){
						results = json.getJSONArray("items");
					}else{
						JSONObject resultObject = json.getJSONObject("result");
						results = resultObject.getJSONArray("items");
					}
					
					// A JSONException partway through keeps the items already added and drops the
					// rest.
					for (int x = 0; x < results.length(); x++) {
						JSONObject object = results.getJSONObject(x);
						
						AudioItem item = new AudioItem();
						
						if (!this.isPodcast){
							item = buildAudioItem(object);
						}else{
							item = buildPodcastItem(object);
						}
						
						items.add(item);
						
					}
				} catch (JSONException e) {
					CommonUtilities.logException(context, e);
				}
            }

			return null;
		}
		
		private AudioItem buildAudioItem(JSONObject object){
			AudioItem item = new AudioItem();
			
			try {
				if (object.has("title"))
					item.setTitle(object.getString("title"));
				
				if (object.has("author"))
					item.setAuthor(object.getString("author"));
				
				if (object.has("description"))
					item.setAudioDescription(object.getString("description"));
				
				if (object.has("date"))
					item.setDate(convertDateString(object.getString("date")));
				
				if (object.has("image-square")) {
					JSONObject imageData = object.getJSONObject("image-square");
					String distribution_domain = "", container = "", image = "";

					if (imageData.has("distribution_domain"))
						distribution_domain = imageData.getString("distribution_domain");
					if (imageData.has("container"))
						container = imageData.getString("container");
					if (imageData.has("image"))
						image = imageData.getString("image");

					if (!distribution_domain.isEmpty() && !container.isEmpty() && !image.isEmpty())
						item.setSquareImageUrl("https://" + distribution_domain + "/" + container + image);
				}
				
				if (object.has("playlist")) {
					JSONObject playlistData = object.getJSONObject("playlist");
					String distribution_domain = "", container = "", playlist = "";

					if (playlistData.has("distribution_domain"))
						distribution_domain = playlistData.getString("distribution_domain");
					if (playlistData.has("container"))
						container = playlistData.getString("container");
					if (playlistData.has("playlist"))
						playlist = playlistData.getString("playlist");

					if (!distribution_domain.isEmpty() && !container.isEmpty() && !playlist.isEmpty())
						item.setFileUrl("https://" + distribution_domain + "/" + container + playlist);
				}
				
			} catch (JSONException e) {
				CommonUtilities.logException(context, e);
			}
			
			return item;
		}
		
		/**
		 * Podcast entries already hold full URLs, so file and image-square are used as given
		 * instead of being assembled from parts.
		 */
		private AudioItem buildPodcastItem(JSONObject object){
			AudioItem item = new AudioItem();
			try {
				if (object.has("file"))
					item.setFileUrl(object.getString("file"));
				
				if (object.has("name"))
					item.setTitle(object.getString("name"));
				
				if (object.has("description"))
					item.setAudioDescription(object.getString("description"));
				
				if (object.has("date"))
					item.setDate(convertDateString(object.getString("date")));
				
				if (object.has("image-square"))
					item.setSquareImageUrl(object.getString("image-square"));
				
			} catch (JSONException e) {
				CommonUtilities.logException(context, e);
			}
			
			return item;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			showFeed();

		}
	}

	/**
	 * Tries every downloaded pattern in turn; returns null when none match or when the list is
	 * empty (the date formats failed to download).
	 */
	private DateTime convertDateString(String dateTimeString){
		ArrayList<DateTimeParser> parsers = new ArrayList<DateTimeParser>();
		for (String pattern : DATE_FORMATS) {
			parsers.add(DateTimeFormat.forPattern(pattern).getParser());	
		}
		if (parsers.isEmpty()) return null;
		
		// Passing null as the printer makes this formatter parse-only; printing with it throws
		// UnsupportedOperationException.
		DateTimeFormatter bogusFormatter = new DateTimeFormatterBuilder().append(null, parsers.toArray(new DateTimeParser[parsers.size()])).toFormatter();
		DateTime result = null;
		
			try{
				result = bogusFormatter.parseDateTime(dateTimeString);
			}catch(UnsupportedOperationException | IllegalArgumentException e){
				CommonUtilities.logException(this, e);
			}
		return result;
	}

	/**
	 * Pulls date formats that are used by the config file
	 *
	 */
	private class DateFormatRetriever extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Gets the date patterns from the server before any feed date is parsed.
			String URL = CommonUtilities.getBaseUrl(getApplicationContext()) + "content/static/java-date-formats.php";
			try {
				readJsonFromUrl(URL);
			} catch (IOException | JSONException e) {
				CommonUtilities.logException(getApplicationContext(), e);
			}

			return null;
		}

		private String readAll(Reader rd) throws IOException {
			StringBuilder sb = new StringBuilder();
			int cp;
			while ((cp = rd.read()) != -1) {
				sb.append((char) cp);
			}
			return sb.toString();
		}

		private void readJsonFromUrl(String url) throws IOException, JSONException {
			try {

				InputStream is = new URL(url).openStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				String jsonText = readAll(rd);

				JSONArray json = new JSONArray(jsonText);

				for (int i = 0; i < json.length(); i++) {
					DATE_FORMATS.add(json.getString(i));
				}

				// Add plus the format for the content to the date formats so
				// that the configuration file can be used correctly
				DATE_FORMATS.add("yyyy-MM-dd");

			} catch (Exception e) {
				CommonUtilities.logException(context, e);
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Runs even after a failed download, so the feed is always requested; dates will then
			// come back null and the rows show none.
			pullFeed();
		}
	}
}
