/*
 * Adapts CalendarEventProvider to the widget's list. getEventEntries asks for the events unsplit,
 * so an event over several days is one row, and getRemoteView fills one medium row layout per
 * event. The row's texts follow the formatters and the location flag in Settings, which
 * EventRemoteViewsFactory loads before it asks for entries.
 */
package com.dornefen.calendar.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dornefen.calendar.IEventVisualizer;
import com.dornefen.calendar.R;
import com.dornefen.calendar.Settings;
import com.dornefen.calendar.model.Event;

import java.util.ArrayList;
import java.util.Date;

/**
 * Widget rows for the events of the phone's calendar: title, day and time, location and colour.
 */
public class CalendarEventVisualizer implements IEventVisualizer<CalendarEvent> {

	private Context context;
	private CalendarEventProvider calendarContentProvider;

	public CalendarEventVisualizer(Context context) {
		this.context = context;
		calendarContentProvider = new CalendarEventProvider(context);
	}

	@Override
	public ArrayList<CalendarEvent> getEventEntries(long currentTime, int limit) {
		// The factory passes a day count as limit, which becomes the provider's span in days.
		return calendarContentProvider.getEvents(currentTime, limit, false);
	}

	@Override
	public RemoteViews getRemoteView(Event eventEntry) {
		// Safe to cast: the factory calls this only for entries whose class is CalendarEvent.
		CalendarEvent event = (CalendarEvent) eventEntry;
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.event_entry_medium);
		rv.setTextViewText(R.id.event_entry_title, TextUtils.isEmpty(event.getTitle()) ?
				context.getString(R.string.no_title) : event.getTitle());
		Date start = event.getStartDate().toDate();
		// All-day rows show the all_day string where others show the start time.
		String time = event.isAllDay() ? context.getString(R.string.all_day) : Settings.timeFormatter.format(start);
		// The day, a space, then the time or the all-day text, both taken from the start.
		rv.setTextViewText(R.id.event_entry_date, Settings.dayFormatter.format(start) + " " + time);
		// Hidden when the setting is off or the event has no location.
		boolean showLocation = Settings.showLocation && !TextUtils.isEmpty(event.getLocation());
		rv.setViewVisibility(R.id.event_entry_location, showLocation ? View.VISIBLE : View.GONE);
		rv.setTextViewText(R.id.event_entry_location, event.getLocation());
		// setInt invokes setBackgroundColor on the colour view with the event's ARGB colour.
		rv.setInt(R.id.event_entry_color, "setBackgroundColor", event.getColor());
		return rv;
	}

	@Override
	public Class<? extends CalendarEvent> getSupportedEventEntryType() {
		return CalendarEvent.class;
	}

	@Override
	public int getViewTypeCount() {
		// One layout, which the factory's sum of view types counts.
		return 1;
	}
}
