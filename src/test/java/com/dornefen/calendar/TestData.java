/*
 * Shared fixture for all the tests: phone() must run first in each setUp, because calendar and
 * event insert through the application's content resolver into the provider that phone()
 * registers. pixel and findByText read back what the app shows. pixel draws a view into a bitmap,
 * and findByText walks the view tree.
 */
package com.dornefen.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornefen.calendar.stubs.PhoneCalendarProvider;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's side of the tests: its calendar provider with calendars and events, and ways to
 * find what the app shows.
 */
public class TestData {

	/** Registers the phone's calendar provider and starts from unloaded, unpaid settings. */
	public static void phone() {
		// Each call sets up a new provider whose onCreate builds an empty in-memory database, so
		// rows never carry over between tests.
		Robolectric.setupContentProvider(PhoneCalendarProvider.class, CalendarContract.AUTHORITY);
		// These flags are static and outlive a test, so they are reset here.
		Settings.isSettingsLoaded = false;
		Settings.mIsPremium = false;
	}

	public static long calendar(String name, int color) {
		ContentValues values = new ContentValues();
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(Calendars.CALENDAR_COLOR, color);
		// The new row's id is the last segment of the URI that insert returns.
		return ContentUris.parseId(resolver().insert(Calendars.CONTENT_URI, values));
	}

	/** All-day events are stored as the phone stores them: from UTC midnight to UTC midnight. */
	public static void event(long calendarId, String title, long start, long end, boolean allDay, String location) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, start);
		values.put(Events.DTEND, end);
		// The provider's column holds 1 or 0, not a boolean.
		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		values.put(Events.EVENT_LOCATION, location);
		resolver().insert(Events.CONTENT_URI, values);
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** The colour that a month page draws at (x, y) within the cell of the given day of its month. */
	public static int pixel(View monthPage, DateTime month, int day, int x, int y) {
		// The view must already be laid out with a non-zero size, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(monthPage.getWidth(), monthPage.getHeight(), Bitmap.Config.ARGB_8888);
		monthPage.draw(new Canvas(bitmap));
		// MonthDisplayHelper counts months from 0 where Joda counts from 1, so March 2027 becomes
		// 2. Weeks start on Monday, as in the month grid.
		MonthDisplayHelper helper = new MonthDisplayHelper(month.getYear(), month.getMonthOfYear() - 1, Calendar.MONDAY);
		float density = monthPage.getResources().getDisplayMetrics().density;
		int left = helper.getColumnOf(day) * (monthPage.getWidth() / 7);
		// The header is 20 dp and each row is 66 dp, and each is truncated to whole pixels. For
		// example, at a density of 1.5, row 2 starts at 30 + 2 × 99 = 228.
		int top = (int) (20 * density) + helper.getRowOf(day) * (int) (66 * density);
		return bitmap.getPixel(left + x, top + y);
	}

	/** The view below root that shows the given text, or null. */
	public static View findByText(View root, String text) {
		// The text must match exactly. The search goes depth first, so the first match in child
		// order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findByText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
