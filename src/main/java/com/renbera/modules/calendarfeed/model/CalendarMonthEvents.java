/*
 * Groups a month's calendar items under a month name, with a cached item count and a start index
 * that callers set separately.
 */
package com.renbera.modules.calendarfeed.model;

import java.util.ArrayList;

public class CalendarMonthEvents{
	
	private String monthName;
	private ArrayList<CalendarItem> items;
	private int itemCount;
	private int startIndex;
	
	public String getMonthName() {
		return monthName;
	}
	public void setMonthName(String monthName) {
		this.monthName = monthName;
	}
	public ArrayList<CalendarItem> getItems() {
		return items;
	}
	/**
	 * itemCount is captured here, so later changes to the list do not update it. A null list
	 * throws NullPointerException.
	 */
	public void setItems(ArrayList<CalendarItem> items) {
		this.items = items;
		this.itemCount = items.size();
	}
	public int getItemCount() {
		return itemCount;
	}
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	
}
