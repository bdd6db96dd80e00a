/*
 * Drives CalendarActivity through Robolectric. Each test prepares the phone's data, builds and
 * starts the activity, then clicks, touches or picks menu items. It checks the title, the month
 * and year labels, the pages of the DragableSpace, pixels of the month grid and the intents the
 * activity starts. thisMonth, the first of the current month at midnight, anchors every expected
 * value, so the tests hold in any month.
 */
package com.dornefen.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dornefen.calendar.model.CalendarView;
import com.dornefen.calendar.model.DragableSpace;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The month view, from the launcher's start of CalendarActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarActivityTest {
	/**
	 * Indexed by month minus one, from January's label to December's.
	 */
	private static final int[] MONTH_LABELS = {R.id.tvMonth1, R.id.tvMonth2, R.id.tvMonth3, R.id.tvMonth4,
		R.id.tvMonth5, R.id.tvMonth6, R.id.tvMonth7, R.id.tvMonth8, R.id.tvMonth9, R.id.tvMonth10,
		R.id.tvMonth11, R.id.tvMonth12};

	/**
	 * Kept so that rotationKeepsTheShownMonth can recreate the activity.
	 */
	private ActivityController<CalendarActivity> controller;
	private CalendarActivity activity;
	/**
	 * Computed in the default zone when the test instance is made.
	 */
	private DateTime thisMonth = new DateTime().withDayOfMonth(1).withTimeAtStartOfDay();

	@Before
	public void setUp() {
		// Runs before each test, ahead of any TestData.calendar or event calls the test adds.
		TestData.phone();
	}

	private void start() {
		// setup takes the activity through create, start, resume and visible, so views are laid
		// out before they are touched.
		controller = Robolectric.buildActivity(CalendarActivity.class).setup();
		activity = controller.get();
	}

	private String title() {
		return activity.getTitle().toString();
	}

	private static String monthYear(DateTime month) {
		// The full month name in the default locale, a space, then the year, as the title is
		// expected to read.
		return month.monthOfYear().getAsText(Locale.getDefault()) + " " + month.getYear();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean bold(int month) {
		Typeface typeface = ((TextView) activity.findViewById(MONTH_LABELS[month - 1])).getTypeface();
		// A label with no typeface counts as not bold.
		return typeface != null && typeface.isBold();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private DragableSpace space() {
		return (DragableSpace) activity.findViewById(R.id.space);
	}

	/** Lets a snap run to its end: the time passes and the window draws. */
	private void settle() {
		// Advancing the main looper by a second lets the Scroller's time pass; the draw that
		// follows calls computeScroll, which is where DragableSpace commits the new page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View window = activity.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal and there are no meta flags; each call makes a new
		// single event.
		space().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Touches the cell at (row, col) of the center page; returns its date. */
	private DateTime pressCell(int row, int col) {
		int width = space().getWidth() / 7;
		// The numbers assume a grid 20 px down with rows 66 px tall, hit in the middle: row 2 is
		// touched at y = 20 + 132 + 33 = 185.
		touch(MotionEvent.ACTION_DOWN, col * width + width / 2, 20 + row * 66 + 33);
		// MonthDisplayHelper counts months from 0, hence the minus one, and its weeks start on
		// Monday as the grid's do.
		MonthDisplayHelper helper = new MonthDisplayHelper(thisMonth.getYear(), thisMonth.getMonthOfYear() - 1, Calendar.MONDAY);
		// Correct only for rows whose days all lie in this month; rows 1 to 3 always do, as row 0
		// holds the 1st.
		return thisMonth.withDayOfMonth(helper.getDayAt(row, col));
	}

	private Intent nextStarted() {
		// Each call takes the next started intent off the queue, so successive calls see
		// successive starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensOnThisMonthWithItsLabels() {
		start();
		assertEquals(monthYear(thisMonth), title());
		for (int m = 1; m <= 12; m++) {
			// getAsText without a locale uses the default, as the labels do.
			assertEquals(thisMonth.withMonthOfYear(m).monthOfYear().getAsText(), text(MONTH_LABELS[m - 1]));
			// Only the shown month's label is bold.
			assertEquals(m == thisMonth.getMonthOfYear(), bold(m));
		}
		int year = thisMonth.getYear();
		assertEquals(String.valueOf(year - 1), text(R.id.tvYearPrev));
		assertEquals(String.valueOf(year), text(R.id.tvYearCurrent));
		assertEquals(String.valueOf(year + 1), text(R.id.tvYearNext));
		// The space opens on its center page.
		assertEquals(1, space().getCurrentScreen());
		// Compared as 0-based month numbers, as the expected side subtracts one.
		assertEquals(thisMonth.minusMonths(1).getMonthOfYear() - 1, ((CalendarView) activity.findViewById(R.id.left)).getMonth());
		assertEquals(thisMonth.plusMonths(1).getMonthOfYear() - 1, ((CalendarView) activity.findViewById(R.id.right)).getMonth());
	}

	@Test
	public void dayGridDrawsHourBarsAndDayBands() {
		// ARGB colours with full alpha, so a matching pixel proves the calendar's colour was
		// painted.
		int blue = 0xFF2040C0;
		int red = 0xFFC02020;
		long work = TestData.calendar("Work", blue);
		long home = TestData.calendar("Home", red);
		// Always a day other than today's day of month.
		int day = new DateTime().getDayOfMonth() == 15 ? 16 : 15;
		DateTime timed = thisMonth.withDayOfMonth(day).withHourOfDay(8);
		TestData.event(work, "Meeting", timed.getMillis(), timed.plusHours(4).getMillis(), false, null);
		// three days from the Monday of the second row, which always lies in this month
		int monday = new MonthDisplayHelper(thisMonth.getYear(), thisMonth.getMonthOfYear() - 1, Calendar.MONDAY).getDayAt(1, 0);
		// All-day events are given at UTC midnight, as the calendar provider stores them.
		DateTime trip = new DateTime(thisMonth.getYear(), thisMonth.getMonthOfYear(), monday, 0, 0, DateTimeZone.UTC);
		// The end is the fourth midnight and is exclusive, so the band covers Monday to Wednesday.
		TestData.event(home, "Trip", trip.getMillis(), trip.plusDays(3).getMillis(), true, null);
		start();

		// Following the comment below, 8:00 lies 2 + 8 × 3 = 26 px down and 12:00 lies 38 px down,
		// so y 30 falls inside the bar.
		View center = activity.findViewById(R.id.center);
		// the hour bar from 8:00 to 12:00: 3 px an hour at this density, below a 2 px margin
		assertEquals(blue, TestData.pixel(center, thisMonth, day, 2, 30));
		// the band's top edge, 16 px down, reaches into the third day
		int cellWidth = center.getWidth() / 7;
		// The third column from Monday, Wednesday, is red, while the fourth, Thursday, is not.
		assertEquals(red, TestData.pixel(center, thisMonth, monday, 2 * cellWidth + 10, 16));
		assertTrue(red != TestData.pixel(center, thisMonth, monday, 3 * cellWidth + 10, 16));
	}

	@Test
	public void swipeMovesToTheNextMonth() {
		start();
		long t = SystemClock.uptimeMillis();
		space().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
		// a quick flick, shorter than half a page
		for (int i = 1; i <= 4; i++) {
			// The finger moves 30 px every 10 ms, about 3000 px/s to the left, past SNAP_VELOCITY
			// of 1000, so the release moves one page on although the nearest page is still the
			// center one.
			space().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 30 * i, 100, 0));
		}
		space().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 130, 100, 0));
		// Without this, the snap would not finish and the page would not change.
		settle();

		// Page 2 is the right page, the month after this one.
		assertEquals(2, space().getCurrentScreen());
		DateTime next = thisMonth.plusMonths(1);
		assertEquals(monthYear(next), title());
		assertTrue(bold(next.getMonthOfYear()));
		assertFalse(bold(thisMonth.getMonthOfYear()));
	}

	@Test
	public void monthLabelJumpsToThatMonth() {
		start();
		// March, or April when March is the current month.
		int other = thisMonth.getMonthOfYear() == 3 ? 4 : 3;
		click(MONTH_LABELS[other - 1]);
		assertEquals(monthYear(thisMonth.withMonthOfYear(other)), title());
		assertTrue(bold(other));
		// The previous month loses its bold once another month is shown.
		assertFalse(bold(thisMonth.getMonthOfYear()));
	}

	@Test
	public void yearLabelsJumpOneYear() {
		start();
		int year = thisMonth.getYear();
		click(R.id.tvYearNext);
		assertEquals(monthYear(thisMonth.plusYears(1)), title());
		// The year labels shift with the shown year: the old current year becomes the previous
		// one.
		assertEquals(String.valueOf(year), text(R.id.tvYearPrev));
		assertEquals(String.valueOf(year + 2), text(R.id.tvYearNext));
		click(R.id.tvYearPrev);
		// Two steps back from year + 1 reach year − 1.
		click(R.id.tvYearPrev);
		assertEquals(monthYear(thisMonth.minusYears(1)), title());
		assertEquals(String.valueOf(year - 1), text(R.id.tvYearCurrent));
	}

	@Test
	public void todayReturnsToThisMonth() {
		start();
		click(R.id.tvYearNext);
		// Both the today label and the today menu item return to this month; the test moves away
		// again in between.
		click(R.id.tvToday);
		assertEquals(monthYear(thisMonth), title());
		click(R.id.tvYearPrev);
		shadowOf(activity).clickMenuItem(R.id.itemToday);
		assertEquals(monthYear(thisMonth), title());
		assertTrue(bold(thisMonth.getMonthOfYear()));
	}

	@Test
	public void tapOnADayOpensTheCalendarAppAtTen() {
		start();
		// Row 2, column 3: the Thursday of the third row.
		DateTime day = pressCell(2, 3);
		// The release lands in the same cell with no move in between, so it counts as a tap.
		touch(MotionEvent.ACTION_UP, space().getWidth() / 7 * 3 + 5, 20 + 2 * 66 + 33);
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The URI that CalendarIntentUtil builds: the calendar content URI, /time/, then the
		// millis of 10:00 on that day in the default zone.
		assertEquals("content://com.android.calendar/time/" + day.withHourOfDay(10).getMillis(), intent.getDataString());
	}

	@Test
	public void longPressOffersHoursAndAllDay() {
		start();
		DateTime day = pressCell(3, 2);
		// A second without a release is longer than the long-press timeout, so the dialog opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Hour labels use the 24-hour form.
		assertEquals("14:00", ((TextView) dialog.findViewById(R.id.tvNE14)).getText().toString());
		dialog.findViewById(R.id.tvNE14).performClick();
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		// The chosen hour becomes beginTime on the pressed day.
		assertEquals(day.withHourOfDay(14).getMillis(), intent.getLongExtra("beginTime", 0));
		// Choosing an entry dismisses the dialog.
		assertFalse(dialog.isShowing());

		pressCell(3, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The all-day entry of the second dialog starts the event at the day's midnight.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvNEday).performClick();
		intent = nextStarted();
		assertTrue(intent.getBooleanExtra("allDay", false));
		// the tests run in UTC, where the day's midnight is the all-day start
		assertEquals(day.getMillis(), intent.getLongExtra("beginTime", 0));
	}

	@Test
	public void newEventMenuStartsAtTheNextFullHour() {
		start();
		// Taken before the click, so the expected hour is the one after the current hour.
		DateTime next = new DateTime().plusHours(1);
		shadowOf(activity).clickMenuItem(R.id.itemAddEvent);
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		DateTime begin = new DateTime(intent.getLongExtra("beginTime", 0));
		// The begin falls on the full hour, with minute 0.
		assertEquals(next.getHourOfDay(), begin.getHourOfDay());
		assertEquals(0, begin.getMinuteOfHour());
		// A new event lasts one hour.
		assertEquals(begin.plusHours(1).getMillis(), intent.getLongExtra("endTime", 0));
	}

	@Test
	public void settingsMenuOpensTheSettings() {
		start();
		shadowOf(activity).clickMenuItem(R.id.itemSettings);
		// Compared by class name, as the intent names a component.
		assertEquals(WidgetConfigurationActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void rotationKeepsTheShownMonth() {
		start();
		click(R.id.tvYearNext);
		int other = thisMonth.getMonthOfYear() == 3 ? 4 : 3;
		click(MONTH_LABELS[other - 1]);
		// recreate replaces the activity with a new instance, so the reference is fetched again
		// before checking the month shown after a year step and a month pick.
		controller.recreate();
		activity = controller.get();
		DateTime shown = thisMonth.plusYears(1).withMonthOfYear(other);
		assertEquals(monthYear(shown), title());
		assertEquals(String.valueOf(shown.getYear()), text(R.id.tvYearCurrent));
		assertTrue(bold(other));
	}
}
