/*
 * Shows one page of HTML fetched from a configured address. onCreate builds the screen and starts
 * ContentOnlyConfigRetriever. Its background step downloads the text, parses it as JSON and keeps
 * the string under result.items in its content field. onPostExecute then copies that value into
 * htmlString on the main thread, and setText renders it in the WebView. The task writes the
 * activity fields htmlString and timedOut.
 */
package com.renbera.modules.contentonly;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ContentOnlyActivity extends A3BannerNotificationActivity {

	public static final String CONFIG_CONTENT_URL = "com.aware3.contentonly.configurl";
	
	private String htmlString;
	private boolean timedOut;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		setContentView(R.layout.about_us_layout);
		setTitle();
        
        setHeaderImage();

		Bundle bundle = getIntent().getExtras();

		String configUrl = bundle.getString(CONFIG_CONTENT_URL);

		// The URL comes from the CONFIG_CONTENT_URL intent extra; if it is missing or malformed, url
		// stays null and nothing is fetched: the page stays empty.
		ContentOnlyConfigRetriever retriever = new ContentOnlyConfigRetriever(configUrl);
		retriever.execute();
	}
	
	/**
	 * The download and parsing run on a background thread. doInBackground always returns null, so
	 * the parsed HTML reaches onPostExecute through the content field, not the result parameter.
	 */
	private class ContentOnlyConfigRetriever extends AsyncTask<String, Void, String> {

		URL url;
		String content;

		ContentOnlyConfigRetriever(String configUrl) {
			try {
				url = new URL(configUrl);
			} catch (MalformedURLException e) {
				CommonUtilities.logException(context, e);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			timedOut = false;
			if (url == null) return null;

			String result = null;
			// Ten seconds in milliseconds, used both for connecting and for each read.
			int timeout = 10000;

			try {

				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);

				// A timeout while opening the stream here reaches the SocketTimeoutException
				// handler below. A timeout during readLine is caught by the inner IOException
				// handler and only logged, and result stays null.
				InputStream in = new BufferedInputStream(connection.getInputStream());

				try {

					String DEFAULT_ENCODING = "UTF-8";
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);

					StringBuilder stringBuilder = new StringBuilder();

					String line = null;
					// readLine strips each line ending, and every line, the last one included,
					// gets a single "\n". For example, a body "a\r\nb" becomes "a\nb\n".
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
					// getJSONObject throws JSONException when "result" is missing or is not an
					// object; the catch below handles it and content stays null.
					JSONObject results = json.getJSONObject("result");

					if (results != null) {

						if (results.has("items")){
							// Without an items key, content stays null, the same outcome as a
							// failed fetch.
							content = results.getString("items");
						}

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

			// This runs on the main thread, so the assignment and setText touch views only after
			// the download has finished.
			htmlString = content;

			setText();
		}
	}
	
	private void setText() {

        //Load the HTML
		WebView webView = (WebView) findViewById(R.id.about_us_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        
        // setMixedContentMode exists only from API 21, so older devices skip this call and keep
        // their default handling of http content inside pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

		// The base URL is null and the history URL is about:blank; the HTML is passed in as UTF-8
		// text, not loaded from a network address.
		webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8",
				"about:blank");
	}

	
}
