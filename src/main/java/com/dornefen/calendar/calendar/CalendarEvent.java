/*
 * Holds the fields of one calendar instance, which never change after construction. originalEvent
 * is package-private so that CalendarEventProvider can link a one-day part to the whole event
 * after building it. isPartOfMultiDayEvent is true exactly when that link is set.
 */
package com.dornefen.calendar.calendar;

import com.dornefen.calendar.model.Event;

import org.joda.time.DateTime;

/**
 * One instance of an event of the phone's calendar, in local time. A part of an event over several
 * days covers one of its days and keeps the whole event as its original event.
 */
public class CalendarEvent extends Event {
	private String title;
	private DateTime startDate;
	private DateTime endDate;
	private boolean allDay;
	/**
	 * Colour as an ARGB int from the provider's display colour; the visualizer paints it as a row
	 * background.
	 */
	private int color;
	private String location;
	/**
	 * Null for a whole event; for a part, the unsplit event it was cut from.
	 */
	CalendarEvent originalEvent;

	public CalendarEvent(String title, DateTime startDate, DateTime endDate, boolean allDay, int color, String location) {
		this.title = title;
		this.startDate = startDate;
		this.endDate = endDate;
		this.allDay = allDay;
		this.color = color;
		this.location = location;
	}

	public String getTitle() {
		return title;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public int getColor() {
		return color;
	}

	public String getLocation() {
		return location;
	}

	public boolean isPartOfMultiDayEvent() {
		return originalEvent != null;
	}

	public CalendarEvent getOriginalEvent() {
		return originalEvent;
	}
}
