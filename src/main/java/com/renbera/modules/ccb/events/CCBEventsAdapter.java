/*
 * Backs the events ListView with the list passed to setData. Each row shows an event's name and
 * its date, formatted by CCBEventDetailsActivity.getDateStr, and a check-in indicator when the
 * event is flagged as registered. Row ids are simply list positions.
 */
package com.renbera.modules.ccb.events;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.model.events.Event;

import java.util.List;

public class CCBEventsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Event> events = null;
	private Boolean isEnabled = true;

	public CCBEventsAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(List<Event> events) {
		this.events = events;
	}

	@Override
	public int getCount() {
		// Before setData is called the count is 0, so the list stays empty instead of failing.
		return events == null ? 0 : events.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null both when there is no list and when the element at that position is null.
		return (events == null || events.get(position) == null) ? null : events.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Show the event's name and date, and mark it if the user is checked in.
		View v = inflater.inflate(R.layout.ccb_events_item, parent, false);
		Event e = events.get(position);

		((TextView) v.findViewById(R.id.headline)).setText(e.event_name.value);

		// The shared formatter returns "" for an event without a date, so the row shows a blank
		// date.
		String dateStr = CCBEventDetailsActivity.getDateStr(e);
		((TextView) v.findViewById(R.id.calendar_date)).setText(dateStr);
		// The indicator is only ever made visible here; its hidden state comes from the row
		// layout.
		if(events.get(position).isRegistered)
		{
			v.findViewById(R.id.checkin_indicator).setVisibility(View.VISIBLE);
		}

		return v;
	}
}
