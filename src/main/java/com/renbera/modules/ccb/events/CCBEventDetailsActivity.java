/*
 * Shows one Event passed in as a serialized extra: onCreate picks one of two layouts from a source
 * extra, fills the labelled text fields and an HTML description, and makes the leader field
 * tappable only when the event has a leader email. Tapping the leader starts a plain-text send
 * intent addressed to that email, with the event name as subject. getDateStr and getTimeStr are
 * static so the events list adapter can format dates the same way.
 */
package com.renbera.modules.ccb.events;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.ModuleActivity;
import com.renbera.modules.ccb.model.events.Event;
import com.renbera.modules.ccb.model.events.EventName;

import hirondelle.date4j.DateTime;

import java.util.Locale;

public class CCBEventDetailsActivity extends ModuleActivity implements View.OnClickListener {

	public static final String TAG = CCBEventDetailsActivity.class.getName();
	public static final Integer CALENDAR_AS_SOURCE = 1826;
	public static final String SOURCE_EXTRA = "EventDetailsSource";
	public static final String EVENT_EXTRA = "Events";
	private Event event = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// getIntExtra returns -1 when the extra is absent, so any caller that does not pass 1826
		// under SOURCE_EXTRA gets the standard layout.
		if(CALENDAR_AS_SOURCE.intValue() == intent.getIntExtra(SOURCE_EXTRA, -1))
		{
			setContentView(R.layout.ccb_cal_eventdetails_activity);
		}
		else
		{
			setContentView(R.layout.ccb_eventdetails_activity);
		}
		// The module id is read from the same fixed extra key that CCBEventsActivity sets when it
		// opens this screen.
		setModId(getIntent().getStringExtra("com.renbera.modules.id"));
		
		// If the extra is missing, event stays null and the layout is shown with none of its
		// fields filled in.
		event = (Event) intent.getSerializableExtra(EVENT_EXTRA);
		if(event != null)
		{
			String dateString = getDateStr(event);
			String timeString = getTimeStr(event);
			// An empty EventName stands in for a missing name, so the title lookup here and the
			// subject line in onClick do not dereference null.
			if(event.event_name == null)
			{
				event.event_name = new EventName();
			}
			((TextView)findViewById(R.id.title)).setText(event.event_name.value == null ? "" : event.event_name.value);

			((TextView)findViewById(R.id.datelbl)).setText("date");
			((TextView)findViewById(R.id.date)).setText(dateString);
			
			((TextView)findViewById(R.id.timelbl)).setText("time");
			((TextView)findViewById(R.id.time)).setText(timeString);
			
			((TextView)findViewById(R.id.locationlbl)).setText("location");
			((TextView)findViewById(R.id.location)).setText(event.location == null ? "" : event.location);
			
			((TextView)findViewById(R.id.typelbl)).setText("type");
			((TextView)findViewById(R.id.type)).setText(event.event_type == null ? "" : event.event_type);
			
			((TextView)findViewById(R.id.grouplbl)).setText("group");
			((TextView)findViewById(R.id.group)).setText(event.group_name == null ? "" : event.group_name);
			
			((TextView)findViewById(R.id.leaderlbl)).setText("leader");
			((TextView)findViewById(R.id.leader)).setText(event.leader_name == null ? "" : event.leader_name);

			// A null base URL and an HTML MIME type make the WebView render the description as
			// markup rather than plain text.
			if(event.event_description != null)
			{
				((WebView)findViewById(R.id.description)).loadDataWithBaseURL(null, event.event_description, "text/html", "utf-8", null);
			}
			
			// Fully transparent, so the WebView shows the layout behind it whether or not
			// a description was loaded.
			findViewById(R.id.description).setBackgroundColor(Color.TRANSPARENT);
			
			// The click listener is attached only when an email exists, so onClick never builds a
			// send intent with a null recipient; without an email, the field's compound drawables
			// are removed instead.
			if(event.leader_email == null)
			{
				((TextView)findViewById(R.id.leader)).setCompoundDrawables(null, null, null, null);
			}else
			{
				findViewById(R.id.leader).setOnClickListener(this);
			}
			
		}
	}


	/**
	 * Returns "" when the event has no date; otherwise it parses the date with date4j and formats
	 * it in US English as an abbreviated month, an unpadded day and a four-digit year.
	 */
	public static String getDateStr(Event event) {
		DateTime date;
		String dateString; 
		String dateFormat;
		Locale locale;
		if(event.date == null)
		{
			dateString = "";
		}else
		{
			date = new DateTime(event.date);
			locale = Locale.US;
			dateFormat = "MMM D, YYYY";
			dateString = date.format(dateFormat, locale);
		}
		return dateString;
	}


	/**
	 * Builds "start - end" with each time in 12-hour form plus a lowercase am/pm, e.g. start 14:30
	 * and end 16:00 give "2:30 pm - 4:00 pm". With only one time set, just that time is returned;
	 * with neither, "".
	 */
	public static String getTimeStr(Event event) {
		DateTime date;
		String dateString = "";
		String dateFormat;
		Locale locale;
		locale = Locale.US;
		if(event.start_time != null)
		{
			date = new DateTime(event.start_time);
			dateFormat = "h12:mm";
			dateString = date.format(dateFormat,locale);
			dateFormat = " a";
			// The am/pm marker is formatted on its own so it can be lowercased without touching
			// the digits.
			dateString += date.format(dateFormat, locale).toLowerCase();
		}
		if(event.end_time != null)
		{
			date = new DateTime(event.end_time);
			// The dash goes in only when a start time was written before it.
			if(event.start_time != null)
			{
				dateString += " - ";
			}
			dateFormat = "h12:mm";
			dateString += date.format(dateFormat,locale);
			dateFormat = " a";
			dateString += date.format(dateFormat, locale).toLowerCase();
		}
		return dateString;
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
	public void onClick(View v) {
		if (v.getId() == R.id.leader) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/plain");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] {event.leader_email});
			email.putExtra(Intent.EXTRA_SUBJECT, "Re: " + event.event_name.value);
			email.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(email);
			// Loader 0 of this activity is destroyed after the send intent has been started.
			this.getSupportLoaderManager().destroyLoader(0);
		}
	}

}
