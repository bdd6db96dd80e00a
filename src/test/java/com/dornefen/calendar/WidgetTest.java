/*
 * Creates the widget through Robolectric's AppWidgetManager shadow, so that EventAppWidgetProvider
 * draws it. It reads the rows as a host would, by building EventWidgetService and asking its
 * RemoteViewsFactory. It also checks where the header click leads and what each HeaderMenu item
 * starts. Each preference written here is followed by clearing Settings.isSettingsLoaded, and the
 * widget or the rows are built again before they are read.
 */
package com.dornefen.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget as its host draws it, and the header's menu. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application app;
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() {
		TestData.phone();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The widget's rows, as the host reads them through EventWidgetService. */
	private RemoteViewsService.RemoteViewsFactory rows(int widgetId) {
		// The same intent, carrying the widget id, is used both to create the service and to ask
		// it for a factory.
		Intent intent = new Intent(app, EventWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory factory =
				Robolectric.buildService(EventWidgetService.class, intent).create().get().onGetViewFactory(intent);
		// onCreate and then onDataSetChanged are called, in that order, before any count or row is
		// read.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	@Test
	public void widgetShowsTodayAndTheUpcomingEvents() {
		long work = TestData.calendar("Work", 0xFF2040C0);
		DateTime meeting = new DateTime().plusDays(1).withTime(9, 0, 0, 0);
		TestData.event(work, "Meeting", meeting.getMillis(), meeting.plusHours(1).getMillis(), false, "Room 4");
		// This event has an empty title and no location.
		TestData.event(work, "", meeting.plusDays(1).getMillis(), meeting.plusDays(1).plusHours(1).getMillis(), false, null);
		// The test expects a count of 2 below, so this event, 40 days out, must fall outside the
		// widget's list.
		TestData.event(work, "Next year", meeting.plusDays(40).getMillis(), meeting.plusDays(41).getMillis(), false, null);

		int widgetId = host.createWidget(EventAppWidgetProvider.class, R.layout.widget);
		View widget = host.getViewFor(widgetId);
		// The header shows today's day number and the full weekday name in the default locale.
		assertEquals(new SimpleDateFormat("d", Locale.getDefault()).format(new Date()), text(widget, R.id.calendar_day));
		assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date()), text(widget, R.id.calendar_date_long));

		RemoteViewsService.RemoteViewsFactory factory = rows(widgetId);
		assertEquals(2, factory.getCount());
		assertEquals(1, factory.getViewTypeCount());
		// apply inflates the row's RemoteViews into a real view, using a FrameLayout as its
		// parent.
		View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
		assertEquals("Meeting", text(row, R.id.event_entry_title));
		// The date is "EEE, d MMM" followed by the platform's time format. For example, in a
		// 12-hour locale the text reads like "Wed, 10 Mar 9:00 AM".
		assertEquals(new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(meeting.toDate()) + " "
				+ android.text.format.DateFormat.getTimeFormat(app).format(meeting.toDate()), text(row, R.id.event_entry_date));
		assertEquals("Room 4", text(row, R.id.event_entry_location));
		assertEquals(View.VISIBLE, row.findViewById(R.id.event_entry_location).getVisibility());
		row = factory.getViewAt(1).apply(app, new FrameLayout(app));
		// An empty title shows the no_title string, and a null location hides the location field
		// entirely.
		assertEquals(app.getString(R.string.no_title), text(row, R.id.event_entry_title));
		assertEquals(View.GONE, row.findViewById(R.id.event_entry_location).getVisibility());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showEventLocation", false).commit();
		Settings.isSettingsLoaded = false;
		// The rows are built again after the flag is cleared, so the turned-off location setting
		// takes effect even for Room 4.
		row = rows(widgetId).getViewAt(0).apply(app, new FrameLayout(app));
		assertEquals(View.GONE, row.findViewById(R.id.event_entry_location).getVisibility());
	}

	@Test
	public void widgetWithoutEventsSaysSo() {
		int widgetId = host.createWidget(EventAppWidgetProvider.class, R.layout.widget);
		assertEquals(0, rows(widgetId).getCount());
		View widget = host.getViewFor(widgetId);
		// With no events, the widget's empty-list text shows.
		assertEquals("No upcoming events", text(widget, R.id.empty_event_list));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.empty_event_list).getVisibility());
	}

	@Test
	public void headerOpensTheMenuOrTheMonthView() {
		int widgetId = host.createWidget(EventAppWidgetProvider.class, R.layout.widget);
		host.getViewFor(widgetId).findViewById(R.id.day_header).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(HeaderMenu.class.getName(), intent.getComponent().getClassName());
		// The default header click opens HeaderMenu and passes the widget id under "widget-id".
		assertEquals(widgetId, intent.getIntExtra("widget-id", -1));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showMonthView", true).commit();
		Settings.isSettingsLoaded = false;
		// The widget is redrawn explicitly, so its header click follows the new setting.
		EventAppWidgetProvider.updateWidget(app, widgetId);
		host.getViewFor(widgetId).findViewById(R.id.day_header).performClick();
		assertEquals(CalendarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private HeaderMenu menu(int widgetId) {
		Intent intent = new Intent(app, HeaderMenu.class);
		// -1 means no extra at all, which is how a menu opened without a widget id looks.
		if (widgetId != -1) {
			intent.putExtra("widget-id", widgetId);
		}
		return Robolectric.buildActivity(HeaderMenu.class, intent).setup().get();
	}

	private static Intent press(HeaderMenu menu, int label) {
		// If the label is not shown, findByText returns null and performClick throws. If the click
		// starts nothing, this returns null.
		TestData.findByText(menu.getWindow().getDecorView(), menu.getString(label)).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void headerMenuActions() {
		HeaderMenu menu = menu(7);
		Intent intent = press(menu, R.string.new_event);
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		// The new event's beginTime falls on a whole hour.
		assertEquals(0, new DateTime(intent.getLongExtra("beginTime", 0)).getMinuteOfHour());
		assertTrue(menu.isFinishing());

		menu = menu(7);
		intent = press(menu, R.string.settings);
		assertEquals(WidgetConfigurationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra("widget-id", 0));
		assertTrue(menu.isFinishing());

		menu = menu(7);
		intent = press(menu, R.string.month_view);
		assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void headerMenuWithoutWidgetIdOffersNoSettings() {
		HeaderMenu menu = menu(-1);
		// Without a widget id, the settings item starts nothing and the menu stays open.
		assertNull(press(menu, R.string.settings));
		assertFalse(menu.isFinishing());
	}
}
