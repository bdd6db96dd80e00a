/*
 * Builds a view intent for the calendar app whose data is the calendar provider's content URI,
 * then a "time" segment, then the moment's epoch milliseconds.
 */
package com.dornefen.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import org.joda.time.DateTime;

/**
 * Intents for the phone's calendar app.
 */
public class CalendarIntentUtil {

	/** Opens the calendar app at the given moment: content://com.android.calendar/time/millis. */
	public static Intent createOpenCalendarAtDayIntent(Context context, DateTime date) {
		Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
		builder.appendPath("time");
		// appendId writes the long as a decimal path segment, so a moment of 1000 ms gives
		// .../time/1000.
		ContentUris.appendId(builder, date.getMillis());
		return new Intent(Intent.ACTION_VIEW).setData(builder.build());
	}
}
