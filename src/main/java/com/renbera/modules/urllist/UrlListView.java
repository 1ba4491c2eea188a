/*
 * Shows a list of links that arrives as a parcel in the launching intent, or the empty-data dialog
 * when that list has no entries. Each row's tag holds the link string that UrlListArrayAdapter
 * derived from the item's link. A tap reads that tag back and picks an intent by its prefix:
 * dialer, SMS composer, market view, mail composer, Facebook app or website, or a generic view. If
 * no activity can handle the intent, a dialog shows a branch-specific message.
 */
package com.renbera.modules.urllist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.AppSupport;
import com.renbera.general.ParcelableUrlList;
import com.renbera.general.R;
import com.renbera.general.api.Url;
import com.renbera.helpers.JsonUrlParser;

import java.util.ArrayList;

public class UrlListView extends A3BannerNotificationActivity {

	/**
	 * Extras key under which onCreate expects the ParcelableUrlList; when it is absent, nothing is
	 * set up and the screen stays blank.
	 */
	public static final String CONFIG_URLLIST = "com.renbera.modules.urllist.list";
	public static final String MODULEID_URI = "com.renbera.modules.urllist.id";

	/**
	 * Both ids are passed to showDialog and matched in onCreateDialog, so each must stay distinct.
	 */
	private final int SHOW_EMPTY_DIALOG = 5425;
	private final int SHOW_INTERNET_ERROR = 5412;
	
	UrlListArrayAdapter arrayAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.urllistviewlayout);

		setTitle();
		setHeaderImage();
		ParcelableUrlList pul = this.getIntent().getExtras().getParcelable(CONFIG_URLLIST);
		if ( pul != null ) {
			ArrayList<Url> items = pul.getUrlList();
			// An empty list never reaches setupList, so the adapter stays null in that case.
			if (items.isEmpty()) {
				showDialog(SHOW_EMPTY_DIALOG);
			} else {
				setupList(items);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_INTERNET_ERROR:
			dialog = AppSupport.generateInternetErrorDialog(this);
			break;
		case SHOW_EMPTY_DIALOG:
			dialog = AppSupport.generateEmptyDataDialog(this);
			break;
		}
		// Any other id yields null.
		return dialog;
	}
	
	// PRIVATE METHODS
	
	/**
	 * Setup the list
	 */
	private void setupList(ArrayList<Url> items) {
		ListView listView = (ListView) findViewById(R.id.url_list_view);
		arrayAdapter = new UrlListArrayAdapter(
				UrlListView.this, R.layout.url_list_item, items);

		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

				TextView urlTitleTextView = (TextView)view.findViewById(R.id.url_list_item_URL_title);
				// The tag is the string that UrlListArrayAdapter.getView set on the title view, so
				// the click depends on that adapter tagging every row.
				String urlLinkString = (String)urlTitleTextView.getTag();
				// The default message; the SMS and mail branches replace it before the intent is
				// tried.
				String activityError = "Looks like that feature isn't available on this device.";
				if ( urlLinkString != null ) {
					Intent urlIntent = null;
					// Telephone Number
					if ( urlLinkString.startsWith("tel:") ) {
						urlIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlLinkString));
					}
					//SMS
					else if ( urlLinkString.startsWith("sms:") ) {
						activityError = "Looks like texting isn't available on your device.";
						// The number follows "sms://" or, in the plain form, "sms:".
						String number = urlLinkString.substring(urlLinkString.startsWith("sms://") ? 6 : 4);
						if ( number.indexOf('/') > -1 ){
							number = number.substring(0, number.indexOf('/'));
						}
						String message = "";
						if ( urlLinkString.contains("body=") ) {
							// Skips the five characters of "body=", so everything after it,
							// including any later parameters, becomes the message.
							message = urlLinkString.substring(urlLinkString.indexOf("body=")+5);
						}
						urlIntent = new Intent(Intent.ACTION_SENDTO);
						urlIntent.putExtra("address", number);
						urlIntent.putExtra("sms_body", message);
						urlIntent.setData(Uri.parse("smsto:"+number));	
					}
					else if ( urlLinkString.startsWith("market:") ) {
						urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLinkString));
					}
					// Email
					else if ( urlLinkString.startsWith("mailto:") ) {
						activityError = "Looks like an email client isn't available on your device";
						// Only the recipient and subject are copied into the send intent, each
						// only when present.
						MailTo mailTo = MailTo.parse(urlLinkString);
						urlIntent = new Intent(Intent.ACTION_SEND);
						urlIntent.setType("text/plain");
						if ( mailTo.getTo() != null ) urlIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
						if ( mailTo.getSubject() != null ) urlIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
					}
					// Check for Facebook and try for App launch link first
					else if ( urlLinkString.contains("facebook") ) {
						// Need to check if Facebook app is installed
						PackageManager packageManager = context.getPackageManager();
						try {
							// This test matches "facebook" anywhere in the string, but the tel,
							// sms, market and mailto prefixes are checked first and take
							// precedence. A missing package throws NameNotFoundException, which
							// falls back to the website.
							PackageInfo facebookPackageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
							// Check for Facebook versionCodes where override occurs, default to website
							if ( (facebookPackageInfo.versionCode < 3002850) ){
								// Version is not supporting app override, set to website
								urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(JsonUrlParser.uriFromJsonString(urlLinkString)));
							}
							else {
								// Facebook installed and version is supporting override, point to Facebook URI
								String facebookOverrideString = "fb://facewebmodal/f?href=";
								// The raw tag string, not re-parsed, is appended after href=.
								facebookOverrideString = facebookOverrideString.concat(urlLinkString);
								urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookOverrideString));
							}
						} 
						catch (PackageManager.NameNotFoundException e) {
							// Facebook not installed, set to website
							urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(JsonUrlParser.uriFromJsonString(urlLinkString)));
						}	
					}
					else {
						// Any other string, such as an http link, goes to a plain view intent.
						urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLinkString));
					}
					if (urlIntent != null) {
						try {
							startActivity(urlIntent);
						}
						catch (ActivityNotFoundException ex) {
							// Only ActivityNotFoundException is caught. The dialog shows whichever
							// message the chosen branch left in activityError.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(activityError)
							.setCancelable(true)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();							
						}
					}
				}

			}
		});

	}
}
