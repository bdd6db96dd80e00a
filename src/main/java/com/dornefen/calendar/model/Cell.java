/*
 * Represents one square of a month grid and paints it with the shared paints of a CalendarView:
 * either a weekday header label, or a day with its number, hour ticks, events and a today marker.
 * The constructor measures its label and a sample event string once. Each draw call then receives
 * the shared event list, and this cell reads only the inclusive index range start..end, set by the
 * constructor or setEvents. Timed events become coloured bars at their hour with stacked labels,
 * while all-day and multi-day events become a band near the top that can stretch across later
 * cells in the row.
 */
package com.dornefen.calendar.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.dornefen.calendar.calendar.CalendarEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class Cell
{
    // Cell kinds.
    public static final int WEEKDAY = 0;
    public static final int NORMAL = 1;
    public static final int WEEKEND = 2;
    public static final int TODAY = 4;
    
    private static final String TAG = "Cell";
    
	/**
	 * Grid position: col limits how far a multi-day band may stretch (7 - col cells), and row 5
	 * also draws a bottom border.
	 */
	private int col;
	private int row;
	private DateTime date;
	/**
	 * Inclusive indices into the events list passed to draw; a start of -1 means the cell has no
	 * events.
	 */
	private int start;
	private int end;
	private String mText;
	private int mKind;
	public boolean weekend;
	protected Rect mBound = null;
	protected Rect mTextRect = new Rect();
	private boolean grey;
	private Rect mEventRect = new Rect();
	/**
	 * Baseline of the last timed-event label drawn, pushed down after each label so labels do not
	 * overlap; reset on each draw.
	 */
	private int lastEventY;
    /**
     * Whether an all-day or multi-day band has already been handled in this draw, so later bands
     * draw only a thin stripe.
     */
    private boolean dayFilled;
	
	public Cell(CalendarView cv, DateTime date, String text, Rect bound, boolean grey, int kind, 
			int start, int end, int row, int col)
	{
	    this.date = date;
		this.row = row;
		this.col = col;
		this.start = start;
		this.end = end;
		mText = text;
		mBound = bound;
		this.grey = grey;

		// Weekday labels and day numbers use different paints, so each is measured with the paint
		// it will be drawn with.
		switch (kind)
		{
		case WEEKDAY:
		    cv.mPaintWeek.getTextBounds(mText, 0, mText.length(), mTextRect);
			break;
		default:
		    cv.mPaintDay.getTextBounds(mText, 0, mText.length(), mTextRect);
			break;
		}
		
		// Measures the first three characters of a sample string; the height of that box sets the
		// line spacing for timed-event labels.
		cv.mPaintEvent.getTextBounds("YjYjYj", 0, 3, mEventRect);
		
		mKind = kind;
	}
	
	protected void draw(CalendarView cv, Canvas canvas, ArrayList<CalendarEvent> events)
	{
	    // Draw cell backgrounds
	    if(grey)
	    {
	        cv.mBackground.setColor(grey ? Color.rgb(243, 243, 243) : Color.WHITE);
	        canvas.drawRect(mBound, cv.mBackground);
	    }
	    
	    // Draw cell borders
	    canvas.drawLine(mBound.left, mBound.top, mBound.right, mBound.top, cv.mGrid);
	    // Each cell draws only its top and right edges. The last row, 5, also draws a bottom edge,
	    // one pixel up so it stays inside the bound.
	    canvas.drawLine(mBound.right, mBound.top, mBound.right, mBound.bottom, cv.mGrid);
	    if(row == 5)
	            canvas.drawLine(mBound.left, mBound.bottom-1, mBound.right, mBound.bottom-1, cv.mGrid);
		
		switch (mKind)
		{
		case WEEKDAY:
			// The text rect is relative to the baseline, so subtracting its centre from the
			// bound's centre puts the label in the middle of the cell.
			canvas.drawText(mText, mBound.centerX() - mTextRect.centerX(),
					mBound.centerY() - mTextRect.centerY(), cv.mPaintWeek);
			break;
			
		default:
		    // Draw the day number
		    cv.mPaintDay.setColor(grey ? Color.LTGRAY : Color.BLACK);
			// The day number sits in the top-right corner, 7 density units in from the right edge.
			canvas.drawText(mText, mBound.right - mTextRect.width() - 7 * cv.density, mBound.top + mTextRect.height() + 4 * cv.density,
					cv.mPaintDay);
			
			// Draw hour lines
			for(int i = 0; i < 24; i++)
			    canvas.drawRect(mBound.left + cv.density, mBound.top + i * cv.hourHeight + 2 * cv.density, mBound.left + 4 * cv.density,
			                mBound.top + i * cv.hourHeight + 2 * cv.density + 1, cv.mGrid);
			
			// Reset on every draw so event labels stack again from the top and the first band
			// gets its box again.
			lastEventY = 0;
			dayFilled = false;
			
			// Draw events
			if(start != -1)
			{
			    // The range is inclusive, so start 3 and end 5 draws three events.
			    for(int i = start; i <= end; i++)
			        drawEvent(cv, canvas, events.get(i));
			}
			break;
		}
		
		switch (mKind)
        {
        case TODAY:
            Rect r = new Rect();
            r.set(mBound);
            r.left += 1;
            r.bottom -= 1;
            canvas.drawRect(r, cv.mPaintToday);
            // Fractional hour for the now line, e.g. 14:30 gives 14.5, drawn 14.5 hour heights
            // plus the 2-unit top offset below the cell top.
            float hour = DateTime.now().getHourOfDay() + DateTime.now().getMinuteOfHour() / 60f;
            canvas.drawLine(mBound.left, mBound.top + hour * cv.hourHeight + 2 * cv.density, mBound.right,
                    mBound.top + hour * cv.hourHeight + 2 * cv.density, cv.mPaintToday);
            break;
        
        default:
            break;
        }
	}

	private void drawEvent(CalendarView cv, Canvas canvas, CalendarEvent event)
	{
	    // Events that have already ended are drawn in a lighter grey.
	    cv.mPaintEvent.setColor(event.getEndDate().isAfterNow() ? Color.rgb(34, 34, 34) : Color.rgb(170, 170, 170));
	    float unit = cv.density;
	    if(!event.isAllDay() && !event.isPartOfMultiDayEvent())
	    {
    		// Position is the hour times hourHeight plus the minutes times a fixed factor, e.g.
    		// 9:30 lands 9 hour heights plus about 4 px below the 2-unit offset.
    		int startY = (int)(mBound.top + 2 * unit + (event.getStartDate().getHourOfDay() * cv.hourHeight) + (event.getStartDate().getMinuteOfHour() * 0.1333333));
    		int endY = (int)(mBound.top + 2 * unit + (event.getEndDate().getHourOfDay() * cv.hourHeight) + 
    		            (event.getEndDate().getMinuteOfHour() * 0.1333333) - 2);
    		cv.mEvent.setColor(event.getColor());
    		canvas.drawRect(mBound.left + unit, startY, mBound.left + 4 * unit, endY, cv.mEvent);
    		String text = (String) TextUtils.ellipsize(event.getTitle(), cv.mPaintEvent, mBound.width() - 18, TextUtils.TruncateAt.END);
    		// The baseline is centred on the bar, but lastEventY keeps it below the previous
    		// label.
    		int y = startY + ((endY - startY) / 2) + mEventRect.height() / 2 - 2;
    		lastEventY = Math.max(lastEventY, y);
    		// Once labels run past the bottom of the cell, a short line is drawn in place of the
    		// text.
    		if(mBound.bottom - lastEventY < 0)
    		{
    		    y = lastEventY-mEventRect.height()/2-6;
    		    canvas.drawLine(mBound.left + 6 * unit, y, mBound.left + 50, y, cv.mPaintEvent);
    		}
    		else canvas.drawText(text, mBound.left + 6 * unit, lastEventY, cv.mPaintEvent);
    		lastEventY += mEventRect.height() + 1;
	    }
	    else
	    {
	        // Width is the number of cells the band covers; a plain all-day event covers only this
	        // one.
	        int width = 1;
	        
            if(event.isPartOfMultiDayEvent())
            {
                CalendarEvent original = event.getOriginalEvent();
                
                // A continuation day outside the first column draws nothing, since an earlier cell
                // in the row already drew a band across it; in column 0 the band starts again for
                // the new week.
                if(col > 0 && getDate().isAfter(original.getStartDate()))
                    width = 0;
                else
                {
                    // All-day events count days from this date to the end, while timed ones count
                    // midnights and add one, e.g. Thursday to Monday gives 4 + 1 = 5.
                    if(event.isAllDay())
                        width = Days.daysBetween(getDate(), event.getOriginalEvent().getEndDate()).getDays();
                    else width = Days.daysBetween(getDate().toDateMidnight(), event.getOriginalEvent().getEndDate().toDateMidnight()).getDays() + 1;
                    // Clips the band at the row's end, e.g. from col 3 a width of 5 becomes 7 - 3
                    // = 4 cells.
                    width = Math.min(7-col, width);
                }
            }
            
            if(width > 0)
            {
                String text = (String) TextUtils.ellipsize(event.getTitle(), cv.mPaintEvent, mBound.width()*width-18, TextUtils.TruncateAt.END);
                
                cv.mEvent.setColor(event.getColor());
                // The first band gets a translucent box, its title, an outline in the event colour
                // and a coloured top stripe; later bands in this cell add only a one-unit stripe
                // below the box.
                if(!dayFilled)
                {
                    cv.mBackground.setColor(grey ? Color.argb(200, 230, 230, 230) : Color.argb(200, 243, 243, 243));
                    canvas.drawRect(mBound.left, mBound.top + 16 * unit, mBound.left + mBound.width() * width, mBound.top + 27 * unit, cv.mBackground);
                    canvas.drawText(text, mBound.left + 3 * unit, mBound.top + 25 * unit, cv.mPaintEvent);
                    cv.mGridMin.setColor(event.getColor());
                    canvas.drawRect(mBound.left, mBound.top + 16 * unit, mBound.left + mBound.width() * width, mBound.top + 27 * unit, cv.mGridMin);
                    canvas.drawRect(mBound.left, mBound.top + 16 * unit, mBound.left + mBound.width() * width, mBound.top + 17 * unit, cv.mEvent);
                }
                else canvas.drawRect(mBound.left, mBound.top + 27 * unit, mBound.left + mBound.width() * width, mBound.top + 28 * unit, cv.mEvent);
            }
            // This is set even when width is 0, so a hidden continuation still turns later bands
            // into stripes.
            dayFilled = true;
	    }
	}

	public boolean hitTest(int x, int y)
	{
		return mBound.contains(x, y);
	}

	public Rect getBound()
	{
		return mBound;
	}

	public void setWeekend()
	{
		weekend = true;
	}
	
	public int getDay()
	{
	    // Parses the label as a number, so this works only for day cells; a weekday label throws
	    // NumberFormatException.
	    return Integer.valueOf(mText);
	}
	
	public DateTime getDate()
	{
	    return date;
	}

	/**
	 * Replaces the index range that draw reads from the shared events list; pass -1 as start for
	 * none.
	 */
	public void setEvents(int start, int end)
	{
	    this.start = start;
	    this.end = end;
	}
}
