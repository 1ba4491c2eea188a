/*
 * Activity that shows the configured about-us HTML in a WebView with JavaScript enabled.
 */
package com.renbera.modules.aboutus;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;

public class AboutUs extends A3BannerNotificationActivity
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// The layout must be set before findViewById in setText can find the WebView.
		setContentView(R.layout.about_us_layout);
		setTitle();
		setText();
	}

	private void setText() {
		WebView webview = (WebView) findViewById(R.id.about_us_webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// With a null base URL, relative links in the HTML have nothing to resolve against;
		// "about:blank" is recorded as the history URL.
		webview.loadDataWithBaseURL(null, ConfigurationManager.getInstance(this).getHomeInfo().getPrefAboutUs(), "text/html", "utf-8", "about:blank");
	}
}
