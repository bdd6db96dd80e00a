/*
 * Queries the calendar's Instances table for a time window and drops instances of calendars whose
 * setting is false. It moves all-day times to local midnight, discards instances that do not
 * overlap the local window and, when asked, splits events that span days into one part per day.
 * The result is sorted by start. The setting keys match those that CalendarsPreferencesFragment
 * creates, and a calendar with no stored setting is shown.
 */
package com.dornefen.calendar.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Reads the event instances of the phone's calendar, leaving out the calendars that are unchecked
 * in the settings.
 */
public class CalendarEventProvider {
	/** Prefix of the settings key, followed by the calendar's id, that tells if a calendar is shown. */
	public static final String CALENDAR_PREF = "calendar_";

	/**
	 * The cursor is read by index in getEvents, so these columns must keep this order: 0 title to
	 * 6 calendar id.
	 */
	private static final String[] PROJECTION = new String[] {
		Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY,
		Instances.DISPLAY_COLOR, Instances.EVENT_LOCATION, Instances.CALENDAR_ID };

	/**
	 * Joda compareTo orders by instant, so parts of different events interleave correctly.
	 */
	private static final Comparator<CalendarEvent> BY_START = new Comparator<CalendarEvent>() {
		@Override
		public int compare(CalendarEvent a, CalendarEvent b) {
			return a.getStartDate().compareTo(b.getStartDate());
		}
	};

	private Context context;

	public CalendarEventProvider(Context context) {
		this.context = context;
	}

	/**
	 * The instances that overlap [startMillis, startMillis + days), sorted by start. With split an
	 * event over several days comes back as one part a day within that range, sorted by the parts'
	 * starts.
	 */
	public ArrayList<CalendarEvent> getEvents(long startMillis, int days, boolean split) {
		DateTime rangeStart = new DateTime(startMillis);
		// Days are added in the default zone, so across a daylight-saving change the window is 23
		// or 25 hours longer than whole days of 24.
		DateTime rangeEnd = rangeStart.plusDays(days);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		// Instances queries take the window's begin and end milliseconds as two path segments.
		ContentUris.appendId(builder, startMillis);
		ContentUris.appendId(builder, rangeEnd.getMillis());

		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		Cursor cursor = context.getContentResolver().query(builder.build(), PROJECTION, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Missing settings default to true, so a new calendar is shown until its box is
				// unchecked.
				if (!prefs.getBoolean(CALENDAR_PREF + cursor.getLong(6), true)) {
					continue;
				}
				boolean allDay = cursor.getInt(3) != 0;
				DateTime start = toLocal(cursor.getLong(1), allDay);
				DateTime end = toLocal(cursor.getLong(2), allDay);
				// All-day instances were matched at UTC midnight: keep those whose local days overlap.
				if (!end.isAfter(rangeStart) || !start.isBefore(rangeEnd)) {
					// Example: with a window from 10:00 on a day D, an all-day instance of D−1
					// ends at local midnight of D, not after the window's start, and is dropped.
					continue;
				}
				CalendarEvent event = new CalendarEvent(cursor.getString(0), start, end, allDay,
						cursor.getInt(4), cursor.getString(5));
				if (split) {
					// Parts are kept only for days inside the window, so they may not cover the
					// whole event.
					addParts(events, event, rangeStart, rangeEnd);
				} else {
					events.add(event);
				}
			}
		} finally {
			cursor.close();
		}
		// Sorting after splitting places each part by its own day, interleaved with other events.
		Collections.sort(events, BY_START);
		return events;
	}

	/** All-day instances are stored at UTC midnight: they get the same date at local midnight. */
	private static DateTime toLocal(long millis, boolean allDay) {
		if (allDay) {
			// The UTC calendar day is kept and set to local 00:00; otherwise, at UTC−5, a day's
			// all-day event would show at 19:00 the evening before.
			return new DateTime(millis, DateTimeZone.UTC).toLocalDate().toDateTimeAtStartOfDay();
		}
		return new DateTime(millis);
	}

	private static void addParts(ArrayList<CalendarEvent> events, CalendarEvent event, DateTime rangeStart, DateTime rangeEnd) {
		// Both day bounds are local midnights.
		DateTime day = event.getStartDate().withTimeAtStartOfDay();
		// The event's last day holds its last moment; an end at midnight belongs to the day before.
		DateTime lastDay = event.getEndDate().minusMillis(1).withTimeAtStartOfDay();
		// An event within one day, such as 22:00 to 23:30 or an all-day event ending at the next
		// midnight, stays whole and gets no originalEvent.
		if (!lastDay.isAfter(day)) {
			events.add(event);
			return;
		}
		for (; !day.isAfter(lastDay); day = day.plusDays(1)) {
			DateTime nextDay = day.plusDays(1);
			// Days entirely before the window's start or from its end onward give no part.
			if (!nextDay.isAfter(rangeStart) || !day.isBefore(rangeEnd)) {
				continue;
			}
			// The first part starts at the event's start, the last ends at its end, and the days
			// between run from midnight to midnight. Example: 22:00 on day 1 to 02:00 on day 3
			// gives 22:00–00:00, a full day 2, and 00:00–02:00.
			DateTime start = day.isAfter(event.getStartDate()) ? day : event.getStartDate();
			DateTime end = nextDay.isBefore(event.getEndDate()) ? nextDay : event.getEndDate();
			CalendarEvent part = new CalendarEvent(event.getTitle(), start, end, event.isAllDay(),
					event.getColor(), event.getLocation());
			part.originalEvent = event;
			events.add(part);
		}
	}
}
