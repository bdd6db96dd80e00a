/*
 * Builds WidgetConfigurationActivity either from a configure intent, as a launcher sends one, or
 * with no valid widget id. It reads the header list by title, and opens a header by tapping its
 * row and taking the first fragment once the main looper is idle. It then checks each screen:
 * adding the widget, hiding a calendar's events from the month view, a setting that changes the
 * widget's header click, the feedback mail, and the Pro purchase. The NATIVE graphics mode makes
 * Robolectric really draw, which the month-view pixel check relies on.
 */
package com.dornefen.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dornefen.calendar.util.IabResult;
import com.dornefen.calendar.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The settings screens, from the launcher's configure request and from the month view's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private Application app;
	/**
	 * Robolectric's widget host: it binds and creates widget ids and holds the view that each
	 * widget was last drawn as.
	 */
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() {
		TestData.phone();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	private WidgetConfigurationActivity settings(int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, WidgetConfigurationActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup() takes the activity through create, start and resume, so its header list exists
		// when this returns.
		return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup().get();
	}

	private static List<String> headers(PreferenceActivity activity) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item in the list is taken to be a Header. Any other item type would throw a
			// ClassCastException here.
			titles.add(((PreferenceActivity.Header) adapter.getItem(i)).getTitle(activity.getResources()).toString());
		}
		return titles;
	}

	/** Taps the header at position and returns the fragment of the screen that it opens. */
	private static PreferenceFragment open(PreferenceActivity activity, int position) {
		activity.getListView().performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes that the opened screen's fragment is the only one attached. If none is attached,
		// get(0) throws.
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void addWidgetReturnsTheIdAndDrawsTheWidget() {
		// Binding the id first gives the host a widget of this app to draw under 42.
		host.bindAppWidgetId(42, new ComponentName(app, EventAppWidgetProvider.class));
		WidgetConfigurationActivity activity = settings(42);
		// Buy Pro is listed because setUp leaves the settings unpaid.
		assertEquals(Arrays.asList("Calendars", "Appearance", "Feedback", "Buy Pro"), headers(activity));

		TestData.findByText(activity.getWindow().getDecorView(), "Add widget").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
		// Once Add widget has been pressed, the host already shows today's day number, so the
		// widget has been drawn.
		assertEquals(String.valueOf(new DateTime().getDayOfMonth()),
				((TextView) host.getViewFor(42).findViewById(R.id.calendar_day)).getText().toString());
	}

	@Test
	public void uncheckedCalendarLeavesTheMonthView() {
		int blue = 0xFF2040C0;
		int red = 0xFFC02020;
		long work = TestData.calendar("Work", blue);
		long home = TestData.calendar("Home", red);
		DateTime month = new DateTime().withDayOfMonth(1).withTimeAtStartOfDay();
		// two days that are not today, whose cell draws the current time across the hours
		DateTime morning = month.withDayOfMonth(new DateTime().getDayOfMonth() <= 14 ? 20 : 10).withHourOfDay(8);
		TestData.event(work, "Meeting", morning.getMillis(), morning.plusHours(4).getMillis(), false, null);
		TestData.event(home, "Walk", morning.plusDays(1).getMillis(), morning.plusDays(1).plusHours(4).getMillis(), false, null);

		PreferenceFragment calendars = open(settings(AppWidgetManager.INVALID_APPWIDGET_ID), 0);
		assertEquals(2, calendars.getPreferenceScreen().getPreferenceCount());
		CheckBoxPreference workBox = (CheckBoxPreference) calendars.getPreferenceScreen().getPreference(0);
		assertEquals("Work", workBox.getTitle());
		assertTrue(workBox.isChecked());
		// The box is unchecked before the month view starts, so that activity reads the changed
		// setting when it is created.
		workBox.setChecked(false);

		Activity monthView = Robolectric.setupActivity(CalendarActivity.class);
		int day = morning.getDayOfMonth();
		// At (2, 30) inside the day's cell, Work's blue must be gone, while Home's red still shows
		// on the next day.
		assertTrue(blue != TestData.pixel(monthView.findViewById(R.id.center), month, day, 2, 30));
		assertEquals(red, TestData.pixel(monthView.findViewById(R.id.center), month, day + 1, 2, 30));
	}

	@Test
	public void appearanceChangeRedrawsTheWidget() {
		// createWidget has the provider draw the widget at once, with the settings that the tests
		// start from.
		int widgetId = host.createWidget(EventAppWidgetProvider.class, R.layout.widget);
		PreferenceFragment appearance = open(settings(widgetId), 1);
		assertTrue(((CheckBoxPreference) appearance.findPreference("showEventLocation")).isChecked());
		CheckBoxPreference monthView = (CheckBoxPreference) appearance.findPreference("showMonthView");
		assertFalse(monthView.isChecked());

		// No updateWidget call follows, unlike in WidgetTest, so checking the box by itself must
		// redraw the widget's header click.
		monthView.setChecked(true);
		host.getViewFor(widgetId).findViewById(R.id.day_header).performClick();
		assertEquals(CalendarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackShowsTheVersionAndMails() {
		PreferenceFragment feedback = open(settings(AppWidgetManager.INVALID_APPWIDGET_ID), 2);
		assertEquals("Calendar 1.0", feedback.findPreference("version").getTitle());

		Preference mail = feedback.findPreference("sendMail");
		// The click listener is called directly rather than tapping the row.
		mail.getOnPreferenceClickListener().onPreferenceClick(mail);
		Intent chooser = shadowOf(feedback.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent sits inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("feedback@calendar.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void buyProFailsUnpaidAndAPurchaseTurnsPremiumOn() {
		WidgetConfigurationActivity activity = settings(AppWidgetManager.INVALID_APPWIDGET_ID);
		// Position 3 is Buy Pro. The IabHelper here fails every purchase flow, so an error dialog
		// appears and premium stays off.
		activity.getListView().performItemClick(null, 3, 3);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("Error purchasing: "));
		assertFalse(Settings.mIsPremium);

		// the store's answer to a purchase, as only this test gives it
		Settings.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("pro.version"));
		assertTrue(Settings.mIsPremium);

		// a later start finds the purchase in the settings, checked against the device's key
		Settings.mIsPremium = false;
		Settings.isSettingsLoaded = false;
		assertEquals(Arrays.asList("Calendars", "Appearance", "Feedback"), headers(settings(AppWidgetManager.INVALID_APPWIDGET_ID)));
	}
}
