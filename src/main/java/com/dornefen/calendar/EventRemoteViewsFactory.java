/*
 * Supplies the rows of the widget's event list. onDataSetChanged reloads Settings and collects the
 * entries of every visualizer for the coming days into a fresh list, which getCount and getViewAt
 * then read. getViewAt hands each entry to the first visualizer whose supported type equals the
 * entry's exact class. Only CalendarEventVisualizer is registered, in the constructor.
 */
package com.dornefen.calendar;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dornefen.calendar.calendar.CalendarEventVisualizer;
import com.dornefen.calendar.model.Event;

import java.util.ArrayList;

/**
 * The widget's list: the entries of all visualizers, each row drawn by the visualizer of its type.
 */
public class EventRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	/** How many days ahead the widget lists events. */
	private static final int DAYS_AHEAD = 31;

	private Context context;
	/**
	 * Order matters: the entries are concatenated in this order and the first matching visualizer
	 * draws a row.
	 */
	private ArrayList<IEventVisualizer<?>> eventProviders = new ArrayList<IEventVisualizer<?>>();
	private ArrayList<Event> eventEntries = new ArrayList<Event>();

	public EventRemoteViewsFactory(Context context) {
		this.context = context;
		eventProviders.add(new CalendarEventVisualizer(context));
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		eventEntries.clear();
	}

	@Override
	public int getCount() {
		return eventEntries.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Event entry = eventEntries.get(position);
		for (IEventVisualizer<?> visualizer : eventProviders) {
			// Exact class comparison: an entry of a subclass matches no visualizer and falls
			// through to the null below.
			if (visualizer.getSupportedEventEntryType() == entry.getClass()) {
				return visualizer.getRemoteView(entry);
			}
		}
		return null;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Sum of the visualizers' layouts; with the calendar visualizer alone this is 1.
		int count = 0;
		for (IEventVisualizer<?> visualizer : eventProviders) {
			count += visualizer.getViewTypeCount();
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions and not stable, as every reload rebuilds the whole list.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onDataSetChanged() {
		Settings.load(context);
		ArrayList<Event> entries = new ArrayList<Event>();
		for (IEventVisualizer<?> visualizer : eventProviders) {
			// Every visualizer gets the same current time and 31-day span; entries are sorted only
			// within each visualizer's own result.
			entries.addAll(visualizer.getEventEntries(System.currentTimeMillis(), DAYS_AHEAD));
		}
		// Swapped in whole, so getViewAt never sees a list that is still being filled.
		eventEntries = entries;
	}
}
