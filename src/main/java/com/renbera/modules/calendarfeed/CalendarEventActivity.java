package com.renbera.modules.calendarfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.modules.calendarfeed.model.CalendarContainer;
import com.renbera.modules.calendarfeed.model.CalendarItem;
import com.renbera.modules.calendarfeed.model.CalendarMonthEvents;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CalendarEventActivity extends A3BannerNotificationActivity implements SwipeRefreshLayout.OnRefreshListener {

	// The intent extra key for the feed URL
	public static String CONFIG_FEED_URL = "com.renbera.modules.calendarevent.feed.url";
	
	// flags for operations
	private static final int INITIAL_REQUEST = 1;
	private static final int PREV_MONTH_REQUEST = 2;
	private static final int NEXT_MONTH_REQUEST = 3;
	
	// Adapter view types
	private static final int VIEW_TYPE_MONTH_HEADER = 0;
	private static final int VIEW_TYPE_EVENT_DATA = 1;
	private static final int VIEW_TYPE_LOAD_MORE = 2;
	private static final int VIEW_TYPE_COUNT = 3;
	
	// local member variables
	private ArrayList<CalendarMonthEvents> eventData;
	private ArrayList<CalendarMonthEvents> allData;
	private CalendarEventAdapter adapter;
	private StickyListHeadersListView eventList;
	private SwipeRefreshLayout swipeLayout;
	private ImageView filter;
	private ProgressDialog dialog;
	private int currentNextMonth;
	private int currentNextYear;
	private int currentPrevMonth;
	private int currentPrevYear;
	private boolean timedOut = false;
	private ArrayList<CalendarContainer> calendars = new ArrayList<CalendarContainer>();
	
	/**
	 * (non-Javadoc)
	 * This activity displays calendar events in a list, organized by month,
	 * sorted in ascending order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_event);
		
		// set up the header
		RelativeLayout header = (RelativeLayout) findViewById(R.id.calendar_event_header);
		if (header != null) {
			header.setBackgroundColor(Color.parseColor(ConfigurationManager.getInstance(this).getHomeInfo().getDark_accent_color()));
		}
		
		TextView titleView = (TextView) findViewById(R.id.calendar_event_title);
		titleView.setText(getIntent().getStringExtra("com.aware3.module.title"));
		setHeaderImage();
		
		// initialize our data source
		eventData = new ArrayList<CalendarMonthEvents>();
		allData = new ArrayList<CalendarMonthEvents>();
		
		// setup the list
		eventList = (StickyListHeadersListView) findViewById(R.id.calendar_event_list);
		
		// set up the adapter
		adapter = new CalendarEventAdapter(this);
		
		// set up the layout
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		
		// set the adapter
		eventList.setAdapter(adapter);
		
		Calendar cal = Calendar.getInstance();
		int startMonth = cal.get(Calendar.MONTH)+1;
		int startYear = cal.get(Calendar.YEAR);
		currentPrevMonth = startMonth;
		currentPrevYear = startYear;
		currentNextMonth = startMonth;
		currentNextYear = startYear;
		retrieveEvents(startMonth, startYear, INITIAL_REQUEST);
		
		// setup the filter
		filter = (ImageView) findViewById(R.id.calendar_event_filter_button);
		filter.setVisibility(View.GONE);
		
		final Activity activity = this;
		filter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String[] stringArray = new String[calendars.size()+1];
				stringArray[0] = "All Calendars";
				
				for (int i = 0; i < calendars.size(); i++) {
					stringArray[i+1] = calendars.get(i).getTitle();
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Select a Calendar")
				       .setItems(stringArray, new DialogInterface.OnClickListener() {
				    	   
				           @Override
						public void onClick(DialogInterface dialog, int which) {
				               // The 'which' argument contains the index position
				               // of the selected item
				        	   showCalendar(which);
				           }
				    });
				builder.create();
				builder.show();
			}
		});
	}

	/**
	 * This shows all calendars if the 'All calendars' item was selected,
	 * otherwise only the selected calendar if data is available for that calendar.
	 * @param which
	 */
	private void showCalendar(int which) {
		if (which == 0) {
			// A fresh copy, so later edits to eventData do not change the unfiltered list kept in
			// allData.
			eventData = new ArrayList<CalendarMonthEvents>(allData);
		} else {
			// ignore the all calendars item
			CalendarContainer selectedCalendar = calendars.get(which-1);
			ArrayList<CalendarMonthEvents> filteredData = new ArrayList<CalendarMonthEvents>();
			int startIndex = 0;
			
			for (CalendarMonthEvents month : allData) {
				ArrayList<CalendarItem> filteredEvents = new ArrayList<CalendarItem>();
				
				for (CalendarItem item : month.getItems()) {
					// Ids are the array positions assigned when each response was parsed, so a
					// match here relies on every loaded month listing its calendars in the same
					// order.
					if (item.getCalendar() == selectedCalendar.getId()) {
						filteredEvents.add(item);
					}
				}
				
				if (filteredEvents.size() > 0) {
					CalendarMonthEvents filteredMonth = new CalendarMonthEvents();
					// Start indexes are rebuilt from 0 because the filtered list skips empty
					// months and drops events; e.g. filtered months of 2 and 3 events start at 0
					// and 2.
					filteredMonth.setStartIndex(startIndex);
					filteredMonth.setMonthName(month.getMonthName());
					filteredMonth.setItems(filteredEvents);
					filteredData.add(filteredMonth);
					startIndex += filteredMonth.getItemCount();
				}
				
				// This runs after every month, so months seen so far are already applied; with no
				// matching events in any month the list shows only the load-more row.
				eventData = new ArrayList<CalendarMonthEvents>(filteredData);
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * (non-Javadoc)
	 * Loads the data for the previous month when the user pulls down when
	 * at the top of the list.
	 */
	@Override
	public void onRefresh() {
		// Moves the earlier boundary back one month, wrapping January to December of the previous
		// year; e.g. 1/2024 becomes 12/2023.
		if (currentPrevMonth == 1) {
			currentPrevMonth = 12;
			currentPrevYear--;
		} else {
			currentPrevMonth--;
		}
			
		retrieveEvents(currentPrevMonth, currentPrevYear, PREV_MONTH_REQUEST);
	}
	
	/**
	 * Loads the data for the next month when the load more button is
	 * tapped.
	 */
	private void getNextMonth() {		
		// Moves the later boundary forward one month, wrapping December to January of the next
		// year.
		if (currentNextMonth == 12) {
			currentNextMonth = 1;
			currentNextYear++;
		} else
			currentNextMonth++;		
		
		retrieveEvents(currentNextMonth, currentNextYear, NEXT_MONTH_REQUEST);
	}
	
	/**
	 * Loads events between the first day and the last day
	 * of the given month.
	 * 
	 * @param month
	 * @param year
	 * @param requestType
	 */
	private void retrieveEvents(int month, int year, int requestType) {
		dialog = ProgressDialog.show(CalendarEventActivity.this, "", "Loading...", true, false);
		
		// figure out our start date for the range query
		DateTime start = new DateTime(year, month, 1, 0, 0, 0, 0, DateTimeZone.getDefault());
		
		int endMonth;
		int endYear;
		
		if (month == 12) {
			endMonth = 1;
			endYear = year + 1;	
		} else {
			endMonth = month + 1;
			endYear = year;
		}
		
		// Last day of the month, found as the first of the following month minus one day; e.g.
		// February 2024 ends on the 29th.
		DateTime end = new DateTime(endYear, endMonth, 1, 0, 0, 0, 0, DateTimeZone.getDefault()).minusDays(1);
		
		String startString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start.toDate());
		String endString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.toDate());
		
		// Upper-case month label in US English, e.g. "MARCH 2024", used as the section header.
		String monthLabel = new SimpleDateFormat("MMMM yyyy", Locale.US).format(start.toDate()).toUpperCase();
		
		try {
			// build the URL -- feed URL comes from the intent
			String raw = getIntent().getStringExtra(CONFIG_FEED_URL) + "?start=" + startString + "&end=" + endString;
			URL url = new URL(raw);
			CalendarRetriever retriever = new CalendarRetriever(url, requestType, monthLabel);
			retriever.execute();
		} catch (MalformedURLException e) {
			// On a malformed URL no task starts, so the progress dialog shown above is never
			// dismissed.
			CommonUtilities.logException(this, e);
		}
	}
	
	public class CalendarEventAdapter extends BaseAdapter implements StickyListHeadersAdapter
	{
		private LayoutInflater inflater;
		public int buttonIndex;
		
		public CalendarEventAdapter(Context context) {
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * (non-Javadoc)
		 * The total number of items in the list, includes the number of events
		 * contained in the data source plus 1 for the manual load_more button
		 * displayed at the end of the list.
		 */
		@Override
		public int getCount() {
			int rowCount = 0;
			
			for (CalendarMonthEvents month : eventData) {
				rowCount += month.getItemCount();
			}
			
			// buttonIndex is the row just past the last event and is refreshed on every getCount
			// call; getItemViewType, getHeaderView and getHeaderId rely on the list calling
			// getCount first after each data change.
			buttonIndex = rowCount;
			
			// One extra row for the load-more button; with no events the count is 1 and the button
			// sits at position 0.
			return rowCount+1;
		}
		
		/**
		 * (non-Javadoc)
		 * 
		 * Returns the item corresponding to the given position.
		 */
		@Override
		public Object getItem(int position) {
			CalendarMonthEvents monthData = getMonthDataForPosition(position);
			int itemIndex = (position - monthData.getStartIndex());
			// Valid only for event rows; for the load-more row getMonthDataForPosition returns an
			// empty month and this lookup fails.
			return monthData.getItems().get(itemIndex);
		}
		
		/**
		 * (non-Javadoc)
		 * Get the id for the item at the given position. This is
		 * the position passed in.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * (non-Javadoc)
		 * 
		 * Return the number of view types supported by this adapter.
		 */
		@Override
	    public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
	    }

		/**
		 * (non-Javadoc)
		 * 
		 * Return the view type for the given position.
		 */
	    @Override
		public int getItemViewType(int position) {
	        int viewType;

	        if (position == buttonIndex) {
	            viewType = VIEW_TYPE_LOAD_MORE;
	        } else {
	            viewType = VIEW_TYPE_EVENT_DATA;
	        }

	        return viewType;
	    }
	    
		/**
		 * (non-Javadoc)
		 * Return the view for the event item or the load more
		 * button at the given position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int rowType = getItemViewType(position);
			
			switch (rowType) {
			case VIEW_TYPE_EVENT_DATA:
				// get the month data for this position
				final CalendarMonthEvents monthData = getMonthDataForPosition(position);
				
				EventViewHolder eventHolder;
				
				// A recycled view without a tag is a load-more row, which never sets one, so it is
				// inflated again instead of being cast to a holder.
				if (view == null || view.getTag() == null) {
					view = inflater.inflate(R.layout.calendar_event_item, parent, false);
					eventHolder = new EventViewHolder();
					eventHolder.eventName = (TextView) view.findViewById(R.id.calendar_event_item_event_name);
					eventHolder.eventTime = (TextView) view.findViewById(R.id.calendar_event_item_event_time);
					eventHolder.eventDateAccent = (RelativeLayout) view.findViewById(R.id.calendar_event_item_accent_color);
					eventHolder.monthLabel = (TextView) view.findViewById(R.id.calendar_event_item_month_label);
					eventHolder.dayLabel = (TextView) view.findViewById(R.id.calendar_event_item_day_label);
					view.setTag(eventHolder);
				} else {
					eventHolder = (EventViewHolder) view.getTag();
				}
				
				// get the index of the item within its month
				int itemIndex = (position - monthData.getStartIndex());

				final CalendarItem eventItem = monthData.getItems().get(itemIndex);
				
				String dayString = eventItem.getStart() != null ? new SimpleDateFormat("dd", Locale.US).format(eventItem.getStart().toDate()) : "";
				eventHolder.dayLabel.setText(dayString);
				
				String monthString = eventItem.getStart() != null ? new SimpleDateFormat("MMM", Locale.US).format(eventItem.getStart().toDate()).toUpperCase() : "";
				eventHolder.monthLabel.setText(monthString);
				
				eventHolder.eventDateAccent.setBackgroundColor(Color.parseColor(ConfigurationManager.getInstance(context).getHomeInfo().getLight_accent_color()));
				
				// display the event name and time
				eventHolder.eventName.setText(eventItem.getTitle());
				
				if (eventItem.isAllDay()) {
					eventHolder.eventTime.setText(R.string.calendar_event_item_all_day);
				} else {
					eventHolder.eventTime.setText(eventItem.getStartEndString());
				}

				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, CalendarDetailsActivity.class);
						
						// pass the event details to the details screen
						i.putExtra("com.renbera.modules.calendarfeed.item.title", eventItem.getTitle());
						i.putExtra("com.renbera.modules.calendarfeed.item.sharingstring", eventItem.getSharingString());
						
						if (eventItem.getStart() != null) {
							i.putExtra("com.renbera.modules.calendarfeed.item.datemillis.start", eventItem.getStart().getMillis());
							i.putExtra("com.renbera.modules.calendarfeed.item.date", new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(eventItem.getStart().toDate()));
							
							if (eventItem.isAllDay()) {
								i.putExtra("com.renbera.modules.calendarfeed.item.timing", "All Day");
							} else {
								if (eventItem.getEnd() != null) i.putExtra("com.renbera.modules.calendarfeed.item.datemillis.end", eventItem.getEnd().getMillis());
								i.putExtra("com.renbera.modules.calendarfeed.item.timing", eventItem.getStartEndString());
							}
						}
						
						if (eventItem.getLocation() != null) i.putExtra("com.renbera.modules.calendarfeed.item.location", eventItem.getLocation());
						if (eventItem.getRegistrationLink() != null) i.putExtra("com.renbera.modules.calendarfeed.item.register", eventItem.getRegistrationLink().toString());
						if (eventItem.getWebsiteLink() != null) i.putExtra("com.renbera.modules.calendarfeed.item.website", eventItem.getWebsiteLink().toString());
						if (eventItem.getEmail() != null) i.putExtra("com.renbera.modules.calendarfeed.item.email", eventItem.getEmail());
						if (eventItem.getDescription() != null) i.putExtra("com.renbera.modules.calendarfeed.item.description", eventItem.getDescription());
						
						if (getIntent().hasExtra("com.aware3.module.header")) {
							String headerUri = getIntent().getStringExtra("com.aware3.module.header");
							i.putExtra("com.aware3.module.header", headerUri);
						}
						
						i.putExtra("com.aware3.module.title", getIntent().getStringExtra("com.aware3.module.title"));
						startActivity(i);
					}
				});
				
				break;
			case VIEW_TYPE_LOAD_MORE:
				if (view == null) {
					view = inflater.inflate(R.layout.calendar_event_item_load_more, parent, false);
				}
				
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getNextMonth();
					}
				});
			// Load-more falls through to the default case, which only breaks.
			default:
				break;
			}
			
			return view;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * Determine which view to get for the header, based on the
		 * position of the list item and the header's starting position.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			CalendarMonthEvents monthData;
			
			// check to see if we're getting a header for the load more button
			if (position == buttonIndex) {
				// With no events there is no month to label, so an empty month supplies the header
				// for the lone button.
				if (buttonIndex == 0) {
					monthData = new CalendarMonthEvents();
				} else {
					// The button row borrows the last month's header so it appears as part of that
					// section.
					monthData = eventData.get(eventData.size()-1);
				}
			} else {
				monthData = getMonthDataForPosition(position);
			}
			
			HeaderViewHolder holder;
			
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.calendar_event_table_header, parent, false);
				holder = new HeaderViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.calendar_event_header_title);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			
			holder.title.setText(monthData.getMonthName());
			
			return convertView;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * The header id is the index of the month section containing the
		 * position, not the position in the whole list.
		 */
		@Override
		public long getHeaderId(int position) {
			long headerId;
			
			// check to see if we're getting a header for the load more button
			if (position == buttonIndex) {
				// set the headerID to the size minus 1 so it becomes a member of the last section
				if (eventData.size() > 0) {
					headerId = eventData.size()-1;
				} else {
					headerId = 0;
				}
			} else {
				CalendarMonthEvents monthData = getMonthDataForPosition(position);
				// Found by equality in the list; relies on each month object appearing once in
				// eventData.
				headerId = eventData.indexOf(monthData);
			}
			
			return headerId;
		}
		
		/**
		 * Returns the data item for the given position from the
		 * data source.
		 * @param position
		 * @return CalendarMonthEvents
		 */
		private CalendarMonthEvents getMonthDataForPosition(int position) {
			CalendarMonthEvents monthData = new CalendarMonthEvents();
			int dataCount = 0;
			
			// we don't let this loop complete because technically that would mean
			// you were trying to retrieve the header for the button, and that's not
			// valid
			for (CalendarMonthEvents month : eventData) {
				dataCount += month.getItemCount();
				if (position < dataCount) {
					monthData = month;
					break;
				}
			}
			
			return monthData;
		}
	}
	
	/**
	 * This represents an individual row in the table, and holds references
	 * to the views that are recycled.
	 */
	private static class EventViewHolder {
		TextView eventName;
		TextView eventTime;
		RelativeLayout eventDateAccent;
		TextView monthLabel;
		TextView dayLabel;
	}
	
	/**
	 * This represents a header in the table, and holds references 
	 * to the views that are recycled.
	 */
	private static class HeaderViewHolder {
		TextView title;
	}
	
	private class CalendarRetriever extends AsyncTask<String, Void, String>
	{
		private URL url;
		private int requestType;
		private String monthLabel;
		private int initialItemIndex = 0;
		
		ArrayList<CalendarItem> newItems = new ArrayList<CalendarItem>();
		ArrayList<CalendarContainer> newCalendars = new ArrayList<CalendarContainer>();
		// the month parsed in the background, joined to the list in onPostExecute
		CalendarMonthEvents loadedMonth;
		
		CalendarRetriever(URL url, int requestType, String monthLabel) {
			this.url = url;
			this.requestType = requestType;
			this.monthLabel = monthLabel;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// clear out both arrays
			newItems.clear();
			newCalendars.clear();
			// Reset before each request; set only when connecting or reading times out.
			timedOut = false;
			String response = null;
			
			// Ten seconds each for connecting and for reading.
			int timeout = 10000;
			
			try {
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				InputStream in = new BufferedInputStream(connection.getInputStream());
				
				try {
					String DEFAULT_ENCODING = "UTF-8";
				    // Decoded as UTF-8 whatever the server declares; the 8-character buffer only
				    // limits how much is read at a time.
				    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
				    StringBuilder builder = new StringBuilder();
				    String line = null;
				    
				    while ((line = reader.readLine()) != null) {
				        // readLine drops line endings, so each line gets a newline back.
				        builder.append(line).append("\n");
				    }
				    
				    response = builder.toString();
				} catch (IOException e) {
					CommonUtilities.logException(CalendarEventActivity.this.context, e);
				}
				
			} catch (SocketTimeoutException e) {
				timedOut = true;
			} catch (IOException e) {
				CommonUtilities.logException(CalendarEventActivity.this.context, e);
			}
			
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					JSONObject results = json.getJSONObject("result");
					
					if (results != null) {
						JSONArray calendars = results.getJSONArray("calendars");
						
						for (int index = 0; index < calendars.length(); index++) {
							CalendarContainer i = new CalendarContainer();
							// The id is the calendar's position in this response's "calendars"
							// array; events refer to it through their "calendar" field, which
							// showCalendar compares against.
							i.setId(index);
							i.setTitle(calendars.getString(index));
							newCalendars.add(i);
						}
						
						JSONArray list = results.getJSONArray("items");
						CalendarMonthEvents monthData = new CalendarMonthEvents();
						monthData.setMonthName(monthLabel);
						
						for (int index = 0; index < list.length(); index++) {
							JSONObject raw = list.getJSONObject(index);
							CalendarItem i = new CalendarItem();
							
							if (raw.has("id")) i.setIdentifier(raw.getString("id"));
							if (raw.has("calendar")) i.setCalendar(raw.getInt("calendar"));
							if (raw.has("title")) i.setTitle(raw.getString("title"));
							
							if (raw.has("start")) {
								// a date-only start (yyyy-MM-dd, 10 characters) marks an all-day event
								if (raw.getString("start").length() == 10) i.setAllDay(true);
								
								i.setStart(convertDateString(raw.getString("start")));
							}
							
							if (raw.has("end")) i.setEnd(convertDateString(raw.getString("end")));
							
							if (raw.has("description")) i.setDescription(raw.getString("description"));
							if (raw.has("location")) i.setLocation(raw.getString("location"));
							if (raw.has("group")) i.setGroup(raw.getString("group"));
							if (raw.has("email")) i.setEmail(raw.getString("email"));
							
							if (raw.has("website")) {
								try {
									URL websiteLink = new URL(raw.getString("website"));
									i.setWebsiteLink(websiteLink);
								} catch (MalformedURLException e) {
									CommonUtilities.logException(CalendarEventActivity.this.context, e);
								}
							}
							
							if (raw.has("registration")) {
								try {
									URL registrationLink = new URL(raw.getString("registration"));
									i.setRegistrationLink(registrationLink);
								} catch (MalformedURLException e) {
									CommonUtilities.logException(CalendarEventActivity.this.context, e);
								}
							}

							newItems.add(i);
						}
						
						monthData.setItems(newItems);
						
						loadedMonth = monthData;
					}
				} catch (JSONException e) {
					CommonUtilities.logException(CalendarEventActivity.this.context, e);
				}
			}
			
			return null;
		}
		
		/**
		 * Converts a date string to a DateTime object, taking into account
		 * the possibility that it may be in yyyy-MM-dd or yyyy-MM-ddTHH:mm:ssZ.
		 * 
		 * @param dateString
		 * @return DateTime
		 */
		private DateTime convertDateString(String dateString) {
			ArrayList<DateTimeParser> parsers = new ArrayList<DateTimeParser>();
			
			parsers.add(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").getParser());
			parsers.add(DateTimeFormat.forPattern("yyyy-MM-dd").getParser());

			// Tries the full timestamp with offset first and then the date-only form; a string
			// matching neither is logged and yields null.
			DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null,  parsers.toArray(new DateTimeParser[parsers.size()])).toFormatter();
			DateTime result = null;
			
			try {
				result = formatter.parseDateTime(dateString);
			} catch (UnsupportedOperationException e) {
				CommonUtilities.logException(CalendarEventActivity.this.context, e);
			} catch (IllegalArgumentException e) {
				CommonUtilities.logException(CalendarEventActivity.this.context, e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			CalendarMonthEvents monthData = loadedMonth;
			
			if (monthData != null) {
				// Runs on the UI thread, so the list's data changes only just before it is notified.
				// Every branch replaces eventData and allData with new lists so the filter
				// always starts from the full set; any active filter is therefore dropped
				// when a month loads.
				switch (requestType) {
					case INITIAL_REQUEST:
						// replace the data source with this month's data
						monthData.setStartIndex(0);
						eventData = new ArrayList<CalendarMonthEvents>();
						eventData.add(monthData);
						
						// count the items that start before now
						int scrollToIndex = 0;
						
						// Counts events starting at or before now so the list opens at the
						// first upcoming one; an event whose start failed to parse counts
						// as passed.
						for (CalendarItem item: monthData.getItems()) {
							// check to see if the current date is before the item's date
							Date currentDate = Calendar.getInstance().getTime();
							
							if (item.getStart() != null && currentDate.before(item.getStart().toDate())) {
								// we've found our index
								break;
							} else {
								scrollToIndex++;
							}
						}
						
						allData = new ArrayList<CalendarMonthEvents>(eventData);
						initialItemIndex = scrollToIndex;
						break;
					case PREV_MONTH_REQUEST:
						// The earlier month goes first at index 0 and each existing month
						// shifts by its item count; e.g. a new month of 4 moves months of
						// 3 and 2 to 4 and 7.
						ArrayList<CalendarMonthEvents> prevMonthDetails = new ArrayList<CalendarMonthEvents>();
						monthData.setStartIndex(0);
						prevMonthDetails.add(monthData);
						int index = monthData.getItemCount();
						
						for (CalendarMonthEvents month : allData) {
							month.setStartIndex(index);
							prevMonthDetails.add(month);
							index += month.getItemCount();
						}
						
						eventData = new ArrayList<CalendarMonthEvents>(prevMonthDetails);
						allData = new ArrayList<CalendarMonthEvents>(prevMonthDetails);
						break;
					case NEXT_MONTH_REQUEST:
						ArrayList<CalendarMonthEvents> nextMonthDetails = new ArrayList<CalendarMonthEvents>();
						int indexer = 0;
						
						// Start indexes are recomputed from 0 rather than trusted, then
						// the new month takes the running total.
						for (CalendarMonthEvents nextMonth : allData) {
							nextMonth.setStartIndex(indexer);
							indexer += nextMonth.getItemCount();
							nextMonthDetails.add(nextMonth);
						}
						
						// the new month goes after all existing months
						monthData.setStartIndex(indexer);
						nextMonthDetails.add(monthData);
						eventData = new ArrayList<CalendarMonthEvents>(nextMonthDetails);
						allData = new ArrayList<CalendarMonthEvents>(nextMonthDetails);
						break;
					default:
						break;
				}
			}
			
			adapter.notifyDataSetChanged();
			
			if (dialog.isShowing()) {
			    dialog.dismiss();
			}
			
			if (swipeLayout.isRefreshing()) {
				swipeLayout.setRefreshing(false);
			}
			
			// Scrolling to the first upcoming event happens only on the first load, so paging
			// keeps the user's place.
			if (requestType == INITIAL_REQUEST) {
				eventList.setSelection(initialItemIndex);
			}
			
			// get all the different calendars
			for (CalendarContainer newCal : newCalendars) {
				boolean found = false;
				
				for (CalendarContainer oldCal : calendars) {
					if (oldCal.getTitle().equalsIgnoreCase(newCal.getTitle())) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					calendars.add(newCal);
				}
				
				if (calendars.size() > 1) {
					filter.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
