/*
 * Contract for one event type: loads entries from a time up to a limit and builds their widget
 * views.
 */
package com.dornefen.calendar;

import android.widget.RemoteViews;

import com.dornefen.calendar.model.Event;

import java.util.ArrayList;

public interface IEventVisualizer<T extends Event> {
	ArrayList<T> getEventEntries(long currentTime, int limit);
	RemoteViews getRemoteView(Event event);
	Class<? extends T> getSupportedEventEntryType();
	int getViewTypeCount();
}
