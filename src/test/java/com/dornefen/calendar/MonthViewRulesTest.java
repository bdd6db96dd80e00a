/*
 * Drives CalendarView and DragableSpace with synthetic touch events on a layout 350 pixels wide.
 * The grid test taps a cell by row and column and reads the date of the Cell that the touch
 * listener receives. It checks that the first row starts on the Monday on or before the 1st and
 * that cells run on into the neighbouring months. The space test drags across three pages and
 * checks which page the space settles on, its scroll offset, the page-change callback and the last
 * action a page received.
 */
package com.dornefen.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dornefen.calendar.model.CalendarView;
import com.dornefen.calendar.model.Cell;
import com.dornefen.calendar.model.DragableSpace;

import java.time.Duration;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The month grid's dates and the page space's snapping. */
@RunWith(RobolectricTestRunner.class)
public class MonthViewRulesTest {
	/**
	 * 350 divides by 7, so every column is exactly 50 pixels wide.
	 */
	private static final int WIDTH = 350;

	private Activity activity;
	private Cell tapped;

	@Before
	public void setUp() {
		TestData.phone();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * The width is exact and the height is at most 500, and the view is laid out at the height it
	 * asks for. Taps and scroll positions only make sense after this has run.
	 */
	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, WIDTH, view.getMeasuredHeight());
	}

	private static void touch(View view, int action, float x, float y, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/**
	 * Aims 10 pixels into the column, and 30 pixels below the row's top. The row top assumes a
	 * 20-pixel header and a 66-pixel row pitch with no density scaling, so it matches
	 * TestData.pixel's layout only at a density of 1. For example, row 5, column 6 gives (310,
	 * 380).
	 */
	private DateTime tap(CalendarView month, int row, int col) {
		float x = col * (WIDTH / 7) + 10;
		float y = 20 + row * 66 + 30;
		touch(month, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(month, MotionEvent.ACTION_UP, x, y, 10);
		// tapped is never cleared, so a tap that reaches no cell returns the date of the previous
		// tap.
		return tapped.getDate();
	}

	@Test
	public void gridDatesCrossTheYearEnd() {
		CalendarView month = new CalendarView(activity);
		month.setOnCellTouchListener(new CalendarView.OnCellTouchListener() {
			@Override
			public void onTouch(Cell cell, boolean longPress) {
				tapped = cell;
			}
		});
		month.goTo(new DateTime(2027, 1, 15, 0, 0));
		layout(month);
		// January 2027 starts on a Friday: its first row begins with Monday, December 28, 2026
		assertEquals(new DateTime(2026, 12, 28, 0, 0), tap(month, 0, 0));
		assertEquals(new DateTime(2027, 1, 1, 0, 0), tap(month, 0, 4));
		month.goTo(new DateTime(2026, 12, 1, 0, 0));
		// December 1, 2026 is a Tuesday, so the grid starts on Monday, November 30. Row 5 starts
		// 35 days later, on January 4, and column 6 is the Sunday, January 10.
		assertEquals(new DateTime(2027, 1, 10, 0, 0), tap(month, 5, 6));
		// Moving back by raw millis must build the same January grid as goTo does.
		month.setTimeInMillis(new DateTime(2027, 1, 15, 0, 0).getMillis());
		assertEquals(new DateTime(2026, 12, 28, 0, 0), tap(month, 0, 0));
	}

	/**
	 * Holds the new and old screen of the last page change, and stays null until a page change
	 * occurs.
	 */
	private int[] changed;
	/**
	 * Holds the last action that any page's own touch listener received, which shows whether the
	 * space took over the gesture.
	 */
	private int pageAction;

	/** Three pages that take every touch they get, as the month pages do. */
	private DragableSpace space() {
		DragableSpace space = new DragableSpace(activity);
		for (int i = 0; i < 3; i++) {
			View page = new View(activity);
			page.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					pageAction = event.getAction();
					return true;
				}
			});
			space.addView(page, new ViewGroup.LayoutParams(WIDTH, 100));
		}
		activity.setContentView(space, new FrameLayout.LayoutParams(WIDTH, 100));
		// The space is measured and laid out after it is attached, so each page is WIDTH wide and
		// page 1 sits at scroll WIDTH.
		layout(space);
		space.setOnPageChanged(new DragableSpace.OnPageChangedListener() {
			@Override
			public void onPageChanged(int screen, int oldScreen) {
				changed = new int[] {screen, oldScreen};
			}
		});
		return space;
	}

	/** A slow drag from x to x + dx: no fling. */
	private static void drag(DragableSpace space, float x, float dx, float dy) {
		// Ten moves 200 ms apart and the lift at 2100 ms give a speed of about dx / 2.1 pixels per
		// second, for example about 167 px/s for a full page, which the test treats as slow.
		long t = SystemClock.uptimeMillis();
		touch(space, MotionEvent.ACTION_DOWN, x, 50, t);
		for (int i = 1; i <= 10; i++) {
			touch(space, MotionEvent.ACTION_MOVE, x + dx * i / 10, 50 + dy * i / 10, t + 200 * i);
		}
		touch(space, MotionEvent.ACTION_UP, x + dx, 50 + dy, t + 2100);
		// Lets the scroller's animation time pass on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Nothing draws the space in this test, so computeScroll, which a draw would call, is
		// called by hand to apply the scroller's final offset.
		space.computeScroll();
		space.computeScroll();
	}

	@Test
	public void slowDragSnapsToTheNearestPage() {
		DragableSpace space = space();
		assertEquals(1, space.getCurrentScreen());
		assertEquals(WIDTH, space.getScrollX());

		// WIDTH / 3 is 116 pixels, less than half a page, so the space springs back to page 1. The
		// page still sees CANCEL, because the horizontal drag was taken from it.
		drag(space, 300, -WIDTH / 3, 0);
		assertEquals(MotionEvent.ACTION_CANCEL, pageAction);
		assertEquals(1, space.getCurrentScreen());
		assertEquals(WIDTH, space.getScrollX());
		assertNull(changed);

		// WIDTH * 2 / 3 is 233 pixels, more than half a page, so the space moves on to page 2 and
		// reports the change from 1.
		drag(space, 300, -WIDTH * 2 / 3, 0);
		assertEquals(2, space.getCurrentScreen());
		assertEquals(2 * WIDTH, space.getScrollX());
		assertEquals(2, changed[0]);
		assertEquals(1, changed[1]);

		// past the last page the pages stay
		drag(space, 300, -WIDTH, 0);
		assertEquals(2, space.getCurrentScreen());
		assertEquals(2 * WIDTH, space.getScrollX());
	}

	@Test
	public void verticalDragIsLeftToThePage() {
		DragableSpace space = space();
		// The drag moves 80 pixels down and only 20 across, so the page keeps the gesture through
		// to its UP and the space does not move.
		drag(space, 100, 20, 80);
		assertEquals(MotionEvent.ACTION_UP, pageAction);
		assertEquals(1, space.getCurrentScreen());
		assertEquals(WIDTH, space.getScrollX());

		// Jumps to the page at once, with no scrolling animation.
		space.setToScreen(0);
		assertEquals(0, space.getScrollX());
		assertEquals(0, space.getCurrentScreen());
	}
}
