/*
 * Draws each home-screen widget: onUpdate redraws every id it is given through updateWidget, which
 * the settings fragments also call. updateWidget fills the header's three date texts, binds the
 * event list to EventWidgetService and sets the header's tap target. It pushes the finished views
 * to the AppWidgetManager and then tells the list to reload its rows.
 */
package com.dornefen.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Date;

/**
 * The home-screen widget: a header with today's date and the list of upcoming events.
 */
public class EventAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetId);
		}
	}

	public static void updateWidget(Context context, int appWidgetId) {
		// Must come first: the formatters read below and the showMonthView flag are taken from
		// Settings.
		Settings.load(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		Date now = new Date();
		views.setTextViewText(R.id.calendar_day, Settings.dateFormatter.format(now));
		views.setTextViewText(R.id.calendar_date_long, Settings.dayLongFormatter.format(now));
		views.setTextViewText(R.id.calendar_month, Settings.monthFormatter.format(now));

		Intent intent = new Intent(context, EventWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The data keeps the intents of different widgets apart.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(R.id.event_list, intent);
		// The empty view replaces the list whenever the adapter reports no rows.
		views.setEmptyView(R.id.event_list, R.id.empty_event_list);

		// Settings decide what a tap on the header opens, the month view or the header menu.
		Intent open = new Intent(context, Settings.showMonthView ? CalendarActivity.class : HeaderMenu.class);
		open.putExtra("widget-id", appWidgetId);
		// The widget id serves as request code, so each widget keeps its own PendingIntent;
		// FLAG_UPDATE_CURRENT replaces the extras of one already made for that id.
		views.setOnClickPendingIntent(R.id.day_header,
				PendingIntent.getActivity(context, appWidgetId, open, PendingIntent.FLAG_UPDATE_CURRENT));

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// This makes the list's factory run onDataSetChanged again, so the events are reread on
		// every redraw and not only the header.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.event_list);
	}
}
