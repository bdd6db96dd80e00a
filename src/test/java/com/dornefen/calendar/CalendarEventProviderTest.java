/*
 * Checks how CalendarEventProvider turns stored events into the list read for a range of days.
 * All-day events are stored from UTC midnight to UTC midnight, and they must come back on their
 * own local date. With splitting on, an event that crosses midnight comes back as one part per day
 * inside the range, ordered by start, and every part points at one shared original event. setUp
 * sets the default zone for both java.util and Joda, and tearDown resets both to UTC so that other
 * tests are not left in New York.
 */
package com.dornefen.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dornefen.calendar.calendar.CalendarEvent;
import com.dornefen.calendar.calendar.CalendarEventProvider;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the month view and the widget read events by. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventProviderTest {
	private static final DateTimeZone NEW_YORK = DateTimeZone.forID("America/New_York");

	private long calendar;
	private CalendarEventProvider provider;

	@Before
	public void setUp() {
		// west of UTC, where an all-day event's UTC midnight falls on the evening before
		TimeZone.setDefault(NEW_YORK.toTimeZone());
		DateTimeZone.setDefault(NEW_YORK);
		// Registers a fresh phone calendar provider and resets the static settings flags, so the
		// calendar below is the only one.
		TestData.phone();
		calendar = TestData.calendar("Work", 0xFF2040C0);
		provider = new CalendarEventProvider(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		DateTimeZone.setDefault(DateTimeZone.UTC);
	}

	/**
	 * Gives the instant at which the phone stores an all-day event of that 2027 date. For example,
	 * utcMidnight(3, 10) reads as 19:00 on March 9 in New York, which is UTC-5 until March 14,
	 * 2027.
	 */
	private static long utcMidnight(int month, int day) {
		return new DateTime(2027, month, day, 0, 0, DateTimeZone.UTC).getMillis();
	}

	@Test
	public void allDayEventsKeepTheirDateInLocalTime() {
		TestData.event(calendar, "Holiday", utcMidnight(3, 10), utcMidnight(3, 11), true, null);
		TestData.event(calendar, "Day before", utcMidnight(3, 9), utcMidnight(3, 10), true, null);
		// Local midnight of March 10 in New York, because the default zone is set above.
		DateTime range = new DateTime(2027, 3, 10, 0, 0);

		// Raw, Holiday runs from 19:00 on the 9th to 19:00 on the 10th locally, and Day before
		// ends at 19:00 on the 9th. Only Holiday may come back, starting at local midnight rather
		// than at 19:00 the evening before, and it is not marked multi-day even though its raw
		// instants touch two local dates.
		List<CalendarEvent> events = provider.getEvents(range.getMillis(), 1, false);
		assertEquals(1, events.size());
		assertEquals("Holiday", events.get(0).getTitle());
		assertEquals(range, events.get(0).getStartDate());
		assertEquals(range.plusDays(1), events.get(0).getEndDate());
		assertFalse(events.get(0).isPartOfMultiDayEvent());
	}

	@Test
	public void splitGivesOnePartADayWithinTheRange() {
		DateTime night = new DateTime(2027, 3, 9, 22, 0);
		TestData.event(calendar, "Night", night.getMillis(), night.plusHours(4).getMillis(), false, null);
		TestData.event(calendar, "Trip", utcMidnight(3, 8), utcMidnight(3, 12), true, null);
		TestData.event(calendar, "Lunch", new DateTime(2027, 3, 10, 12, 0).getMillis(), new DateTime(2027, 3, 10, 13, 0).getMillis(), false, null);
		// The range is March 9 and 10. Night runs from 22:00 on the 9th to 02:00 on the 10th, Trip
		// covers local March 8 to 11, and Lunch lies inside the 10th.
		DateTime range = new DateTime(2027, 3, 9, 0, 0);

		List<CalendarEvent> parts = provider.getEvents(range.getMillis(), 2, true);
		// Trip's parts on the 9th and 10th (the 8th and 11th lie outside), Night's on both days, Lunch whole
		assertEquals(5, parts.size());
		assertEquals("Trip", parts.get(0).getTitle());
		assertEquals(range, parts.get(0).getStartDate());
		assertEquals("Night", parts.get(1).getTitle());
		assertEquals(night, parts.get(1).getStartDate());
		// Night's first part is cut at the next local midnight.
		assertEquals(range.plusDays(1), parts.get(1).getEndDate());
		// Trip's part and Night's second part both start at midnight on the 10th, and Trip's comes
		// first.
		assertEquals("Trip", parts.get(2).getTitle());
		assertEquals("Night", parts.get(3).getTitle());
		assertEquals(range.plusDays(1), parts.get(3).getStartDate());
		assertEquals(night.plusHours(4), parts.get(3).getEndDate());
		// Both parts share one original object, and that object still has the untrimmed start.
		assertSame(parts.get(1).getOriginalEvent(), parts.get(3).getOriginalEvent());
		assertEquals(night, parts.get(3).getOriginalEvent().getStartDate());
		assertTrue(parts.get(3).isPartOfMultiDayEvent());
		assertEquals("Lunch", parts.get(4).getTitle());
		assertFalse(parts.get(4).isPartOfMultiDayEvent());

		// Without splitting, each of the three events comes back once, whole.
		assertEquals(3, provider.getEvents(range.getMillis(), 2, false).size());
	}
}
