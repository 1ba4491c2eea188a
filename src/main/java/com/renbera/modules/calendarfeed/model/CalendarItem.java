/*
 * Holds one calendar entry as a plain bean with title, start and end times, all-day flag, contact
 * details, links and display state, each set and read independently. Three formatting methods turn
 * the stored Joda start and end into display text. They convert each value to a java.util.Date and
 * format it with SimpleDateFormat, so output follows the device's default time zone and locale
 * rather than any zone carried by the DateTime.
 */
package com.renbera.modules.calendarfeed.model;

import java.net.URL;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class CalendarItem{

	private String title;
	private DateTime start;
	private DateTime end;
	/**
	 * Defaults to false, so an item is treated as timed until setAllDay(true) is called.
	 */
	private boolean allDay = false;
	private String description;
	private String location;
	private String group;
	private String email;
	private URL websiteLink;
	private URL registrationLink;
	
	/**
	 * Defaults to true, so a new item counts as displayed unless explicitly hidden.
	 */
	private boolean displayed = true;
	private String identifier;
	private int calendar;
	
	
	public boolean isDisplayed() {
		return displayed;
	}
	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public int getCalendar() {
		return calendar;
	}
	public void setCalendar(int calendar) {
		this.calendar = calendar;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	public DateTime getStart() {
		return start;
	}
	public void setStart(DateTime start) {
		this.start = start;
	}
	public DateTime getEnd() {
		return end;
	}
	public void setEnd(DateTime end) {
		this.end = end;
	}
	
	/**
	 * Returns an empty string when start is null, only the start when end is null, and otherwise
	 * "start → end-time". Start shows month/day without zero padding plus the time; end shows only
	 * the time. For example, 3:05 PM to 4:30 PM on one day gives "<month>/<day>, 3:05 PM → 4:30
	 * PM".
	 */
	public String getStartEndStringWithDate()
	{
		String response ="";
		if(this.start!=null)
		{
			response = new SimpleDateFormat("M/d, h:mm a").format(this.start.toDate());
			if (this.end!=null)
			{
				response += " \u2192 " + new SimpleDateFormat("h:mm a").format(this.end.toDate());
			}			
		}
		return response;
	}
	
/**
 * Same null handling as the dated variant, but both ends are time only and joined by a hyphen,
 * e.g. "3:05 PM - 4:30 PM".
 */
public String getStartEndString()
	{
		String response ="";
		if(this.start!=null)
		{
			response = new SimpleDateFormat("h:mm a").format(this.start.toDate());
			if (this.end!=null)
			{
				response += " - " + new SimpleDateFormat("h:mm a").format(this.end.toDate());
			}			
		}
		return response;
	}
	
	
	public boolean isAllDay() {
		return allDay;
	}
	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public URL getWebsiteLink() {
		return websiteLink;
	}
	public void setWebsiteLink(URL websiteLink) {
		this.websiteLink = websiteLink;
	}
	public URL getRegistrationLink() {
		return registrationLink;
	}
	public void setRegistrationLink(URL registrationLink) {
		this.registrationLink = registrationLink;
	}
	
	/**
	 * Like the two range methods, a timed item with no start gets no time part; all-day items
	 * never touch start.
	 */
	public String getSharingString()
	{
		String response ="";
		// A null title is concatenated as the text "null", and the ": " separator is always
		// present even when no time part follows.
		response+= this.title +": ";
		
		if(allDay)
			response+= "All Day";
		else if (this.start != null)
			response+= new SimpleDateFormat("LLLL d, y - h:mm a").format(this.start.toDate());
		
		return response;
		
	}
	
	
}
