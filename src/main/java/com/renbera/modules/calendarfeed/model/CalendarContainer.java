package com.renbera.modules.calendarfeed.model;

/**
 * One calendar of a feed; id is the calendar's position in the feed's "calendars" array, which
 * CalendarItem.getCalendar refers to.
 */
public class CalendarContainer{

	/**
	 * A position, not a stable id: reordering the feed's calendars array changes which calendar it
	 * names.
	 */
	private int id;
	private String title;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

}
