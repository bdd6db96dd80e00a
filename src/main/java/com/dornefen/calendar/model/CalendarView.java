/*
 * A month-grid calendar view. initCells builds a 6×7 grid of Cell objects from a
 * MonthDisplayHelper, loads events from CalendarEventProvider when showEvents is set, and gives
 * each cell an inclusive range of indices into the shared events list. onDraw paints the weekday
 * header cells, then the grid cells. onTouchEvent turns taps into OnCellTouchListener callbacks.
 * The layout sizes are static fields that onLayout recomputes before it calls initCells, and each
 * navigation method replaces or moves mHelper, then rebuilds the cells and invalidates.
 */
package com.dornefen.calendar.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dornefen.calendar.R;
import com.dornefen.calendar.calendar.CalendarEvent;
import com.dornefen.calendar.calendar.CalendarEventProvider;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class CalendarView extends ImageView {
    private static final String TAG = "CalendarView";

    /**
     * These sizes are static, so every instance shares them; onLayout overwrites them each time it
     * runs, and the values here apply only until then.
     */
    private static int CELL_MARGIN_TOP = 0;
    private static int CELL_MARGIN_LEFT = 0;
    private static int CELL_WIDTH = 58;
    private static int CELL_HEIGHT = 53;
    private static float CELL_TEXT_SIZE;

    private Context context;
    private Calendar mRightNow = null;
    MonthDisplayHelper mHelper;
    private CalendarEventProvider calendarContentProvider;

    public Paint mPaintDay, mPaintWeek, mPaintToday, mGrid, mGridMin, mEvent, mBackground;
    public TextPaint mPaintEvent, mPaintMonth;
    /**
     * Indexed [row][column]. With a Monday week start, column 0 is Monday and column 6 is Sunday.
     * Every entry is null until initCells runs.
     */
    private Cell[][] mCells = new Cell[6][7];
    private Cell[] mWeekCells = new Cell[7];
    private MotionEvent.PointerCoords pointPressed = new MotionEvent.PointerCoords();
    private MotionEvent.PointerCoords pointMoved = new MotionEvent.PointerCoords();
    /**
     * Cells hold start and end indices into this list, so it must not be reordered or replaced
     * without rebuilding the cells.
     */
    ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
    private OnCellTouchListener mOnCellTouchListener = null;
    private boolean showEvents;
    private String[] months;
    String[] weekdays;
    /**
     * When non-null, onDraw draws this bitmap in place of the grid.
     */
    private Bitmap screenshot;

    public CalendarView(Context c) {
        this(c, null);
    }

    public CalendarView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDecoration = context.getResources().getDrawable(R.drawable.typeb_calendar_today);
        this.context = context;
        initCalendarView();
    }

    private void initCalendarView() {
        mRightNow = Calendar.getInstance();
        Resources resources = getResources();
        density = resources.getDisplayMetrics().density;
        // Maps ten times the density, truncated, to an hour height. Density 1.5 gives 15 and so 4.
        // Density 2.0 gives 20, which falls to the default (int)(2.5*2.0)=5. Density 0.75 gives 7
        // and so (int)1.875=1.
        switch ((int) (10 * density)) {
            case 10:
                hourHeight = 3;
                break;
            case 15:
                hourHeight = 4;
                break;
            case 30:
                hourHeight = 8;
                break;
            default : hourHeight = (int) (2.5 * density);
        }
        // Scales a 12-unit text size by density; at density 2 that is 24 px.
        CELL_TEXT_SIZE = 12*density;

        setLongClickable(true);
        // Weeks start on Monday here and in every later MonthDisplayHelper this class creates.
        mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH), Calendar.MONDAY);
        calendarContentProvider = new CalendarEventProvider(context);

        mPaintWeek = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        mPaintWeek.setTextSize(CELL_TEXT_SIZE);
        mPaintWeek.setColor(Color.BLACK);
        mPaintWeek.setTypeface(Typeface.create("sans-serif-condensed",Typeface.NORMAL));

        mPaintDay = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        mPaintDay.setTextSize(CELL_TEXT_SIZE);
        mPaintDay.setColor(Color.BLACK);
        mPaintDay.setTypeface(Typeface.DEFAULT_BOLD);

        mPaintEvent = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        mPaintEvent.setColor(Color.rgb(34, 34, 34));
        mPaintEvent.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mPaintEvent.setTextSize(8 * density);

        mGrid = new Paint();
        mGrid.setColor(Color.rgb(180, 180, 180));
        mGrid.setStrokeWidth(1f);
        mGrid.setStyle(Paint.Style.STROKE);

        mGridMin = new Paint();
        mGridMin.setColor(Color.rgb(180, 180, 180));
        mGridMin.setStrokeWidth(1f);
        mGridMin.setStyle(Paint.Style.STROKE);

        mEvent = new Paint();
        mEvent.setColor(Color.rgb(150, 50, 255));
        mEvent.setStyle(Paint.Style.FILL_AND_STROKE);
        mEvent.setStrokeWidth(1f);

        mPaintToday = new Paint();
        mPaintToday.setColor(Color.MAGENTA);
        mPaintToday.setStyle(Paint.Style.STROKE);
        mPaintToday.setStrokeWidth(1f * density);

        mPaintMonth = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        mPaintMonth.setColor(Color.BLACK);
        mPaintMonth.setTextAlign(Paint.Align.CENTER);
        mPaintMonth.setTextSize(100);

        mBackground = new Paint();
        mBackground.setColor(Color.WHITE);
    }


    //region size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Before the first onLayout, the height uses the initial static values, 53*6+0=318 px.
        // Afterwards, at density 2, it is 132*6+40=832 px.
        setMeasuredDimension(parentWidth, CELL_HEIGHT * 6 + CELL_MARGIN_TOP);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        CELL_MARGIN_TOP = (int) (20 * density);
        // Integer division leaves the remainder unused at the right edge; a width of 720 gives
        // cells 102 px wide with 6 px left over.
        CELL_WIDTH = getWidth()/7;
        CELL_HEIGHT = (int) (66 * density);
        CELL_MARGIN_LEFT = 0;
        initCells();
        super.onLayout(changed, l, t, r, b);
    }
    //endregion

    //region calendar data
    public void initCells() {

        // Holds the day number, the cell position num (0 to 41, row*7+column) and whether the day
        // falls in the displayed month.
        class DayInfo {

            private int num, start, end;
            public int day;
            public boolean thisMonth;

            public DayInfo(int day, int num, boolean thisMonth) {
                this.day = day;
                this.thisMonth = thisMonth;
                this.num = num;
                start = -1;
                end = -1;
            }

            public DateTime getDate() {
                // mHelper months are 0-based and Joda months are 1-based, hence the +1.
                int month = getMonth()+1;
                int year = getYear();
                    if (!this.thisMonth) {

                        // Positions before the helper's offset are leading days of the previous
                        // month; any other out-of-month cell trails into the next month. For a
                        // January view, a leading cell becomes month 0, which wraps to 12 of the
                        // previous year.
                        if (this.num < mHelper.getOffset())
                        {
                            month -= 1;
                            if (month==0)
                            {
                                month=12; year-=1;
                            }
                        }
                        else
                        {
                            month +=1 ;
                            if (month==13)
                            {
                                month=1; year+=1;
                            }
                        }
                    }
                return new DateTime(year, month, this.day, 0, 0);
            }
        }

        DayInfo days[][] = new DayInfo[6][7];
        for (int w = 0; w < days.length; w++) {
            int monthDays[] = mHelper.getDigitsForRow(w);
            for (int d = 0; d < monthDays.length; d++)
                days[w][d] = new DayInfo(monthDays[d], w * 7 + d, mHelper.isWithinCurrentMonth(w, d));
        }

        // Events load only when goTo has enabled showEvents and the view is outside the layout
        // editor. The query starts at the top-left cell's date. Any exception is swallowed, so the
        // list stays empty for this build. When showEvents is false, the previous list is kept.
        if (!isInEditMode() && showEvents) {
            events = new ArrayList<CalendarEvent>();
            try {
                events.addAll(calendarContentProvider.getEvents(days[0][0].getDate().getMillis(), 50, true));
            } catch (Exception e) {
            }
        }

        Rect rect;
        Cell cell;


        // thisDay stays 0 unless the displayed month is the current month, and no cell has day 0,
        // so no cell becomes TODAY.
        Calendar today = Calendar.getInstance();
        int thisDay = 0;
        if (mHelper.getYear() == today.get(Calendar.YEAR))
            if (mHelper.getMonth() == today.get(Calendar.MONTH))
                thisDay = today.get(Calendar.DAY_OF_MONTH);

        // The right edge is CELL_WIDTH-1, which leaves a 1 px gap between columns; the top starts
        // below the header margin.
        rect = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_MARGIN_LEFT + CELL_WIDTH - 1, CELL_MARGIN_TOP + CELL_HEIGHT);
        DateTime date;
        // The events are scanned once across all cells, in grid order, and each cell resumes after
        // the last match. This expects the list sorted by start date. Matching compares only the
        // day of year, not the year. iStart and iEnd stay -1 when a day has no events.
        int lastPos=0;
        for (int w = 0; w < mCells.length; w++) {
            for (int d = 0; d < mCells[w].length; d++) {
                    int iStart = -1, iEnd = -1;
                date = null;
                if (!isInEditMode()) {
                    date = days[w][d].getDate();
                    for (int c = lastPos; c < events.size(); c++) {
                        CalendarEvent calE = events.get(c);
                        if (calE.getStartDate().getDayOfYear() == date.getDayOfYear()) {
                            lastPos = c + 1;
                            if (iStart == -1) iStart = c;
                            iEnd = c;
                        } else if (calE.getStartDate().getDayOfYear() > date.getDayOfYear())
                            break;
                    }
                }
                // WEEKEND marks only the last column
                int kind = (days[w][d].day == thisDay && days[w][d].thisMonth) ? Cell.TODAY :
                        d==6?Cell.WEEKEND : Cell.NORMAL;
                // In edit mode the date is null. The out-of-month flag and the row and column are
                // passed along with a copy of the rect, because the rect is moved afterwards.
                cell = new Cell(this, date, String.valueOf(days[w][d].day), new Rect(rect), !days[w][d].thisMonth, kind, iStart, iEnd, w, d);
                mCells[w][d] = cell;
                rect.offset(CELL_WIDTH, 0);
            }
            // After each row, the rect moves down one cell height and goes back to the first
            // column.
            rect.offset(0, CELL_HEIGHT);
            rect.left = CELL_MARGIN_LEFT;
            rect.right = CELL_MARGIN_LEFT + CELL_WIDTH - 1;
        }
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by Calendar constants, so 1 is Sunday through 7 is Saturday.
        weekdays = dfs.getShortWeekdays();
        months = dfs.getMonths();

        // Header cells fill the top margin band and use the full CELL_WIDTH, with no 1 px gap.
        rect = new Rect(CELL_MARGIN_LEFT, 0, CELL_MARGIN_LEFT + CELL_WIDTH, CELL_MARGIN_TOP);
        for (int i=0;i<7;i++)
        {
            mWeekCells[i] = new Cell(this, null, getWeekdays(i), new Rect(rect), false, Cell.WEEKDAY, 0, 0, 0, 0);
            rect.offset(CELL_WIDTH, 0);
        }

    }

    private String getWeekdays(int day)
    {
        // Turns a header column into a weekday name. With a Sunday start, column i uses
        // weekdays[i+1]. With a Monday start, column 0 uses weekdays[2] (Monday), column 5 uses
        // weekdays[7] (Saturday) and column 6 wraps to weekdays[1] (Sunday).
        return mHelper.getWeekStartDay() == Calendar.SUNDAY?weekdays[day+1]:(day!=6?weekdays[day+2] : weekdays[1]);
    }

    public void setTimeInMillis(long timeInMillis) {
        mRightNow.setTimeInMillis(timeInMillis);
        mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH), Calendar.MONDAY);
        initCells();
        invalidate();
    }

    public void refresh() {
        initCells();
        invalidate();
    }
    //endregion

    //region calendar methods
    public int getYear()
    {
        return mHelper.getYear();
    }

    public int getMonth()
    {
        return mHelper.getMonth();
    }

    /**
     * Moves the existing helper in place and leaves showEvents unchanged, unlike goTo.
     */
    public void nextMonth() {
        mHelper.nextMonth();
        initCells();
        invalidate();
    }

    public void previousMonth() {
        mHelper.previousMonth();
        initCells();
        invalidate();
    }


    public boolean firstDay(int day) {
        return (day == 1);
    }

    /**
     * Tests the day number against the length of the displayed month; it does not check whether
     * the day belongs to that month.
     */
    public boolean lastDay(int day) {
        return (mHelper.getNumberOfDaysInMonth() == day);
    }

    /**
     * Joda's 1-based month minus one gives the helper's 0-based month. This also turns on event
     * loading for every later rebuild.
     */
    public void goTo(DateTime date) {
        mHelper = new MonthDisplayHelper(date.getYear(), date.getMonthOfYear() - 1, Calendar.MONDAY);
        showEvents = true;
        initCells();
        invalidate();
    }

    public void goToday() {
        goTo(new DateTime());
    }

    /**
     * Goes relative to the current date, not to the displayed month.
     */
    public void goNextMonth() {
        goTo(new DateTime().plusMonths(1));
    }

    public void goPrevMonth() {
        goTo(new DateTime().minusMonths(1));
    }

    public DateTime getDate()
    {
        // Midnight on the first day of the displayed month.
        return new DateTime(mHelper.getYear(),
                mHelper.getMonth() + 1, 1, 0, 0);
    }

    public boolean isCurrentMonth() {
        DateTime date = new DateTime();
        return date.getYear() == mHelper.getYear() && date.getMonthOfYear() == mHelper.getMonth() + 1;
    }
    //endregion

    //Move event
    private float slide = 0;
    private final float SWITCH_MONTH = 200;
    private Cell cellPressed;
    private long timePressed;

    /**
     * Reports a long press only if the last pointer position is still inside the pressed cell.
     * This needs an earlier ACTION_DOWN that found a cell and a listener that has been set;
     * otherwise it throws NullPointerException.
     */
    public void onLongTap() {
        if (cellPressed.hitTest((int) pointMoved.x, (int) pointMoved.y))
            mOnCellTouchListener.onTouch(cellPressed, true);
    }

    /**
     * Tests all 42 grid cells in order. It returns null for a point outside the grid, including
     * the header band.
     */
    private Cell findDay(MotionEvent event) {
        for (Cell[] row : mCells) {
            for (Cell cell : row) {
                if (cell.hitTest((int) event.getX(), (int) event.getY())) {
                    return cell;
                }
            }
        }
        return null;
    }

    private Rect textRect = new Rect();
    int hourHeight;
    float density;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnCellTouchListener!=null)
        {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    timePressed = System.currentTimeMillis();
                    cellPressed = findDay(event);
                    event.getPointerCoords(0,pointPressed);
                    event.getPointerCoords(0,pointMoved);
                    break;
                case MotionEvent.ACTION_MOVE:
                    event.getPointerCoords(0,pointMoved);
                    break;
                case MotionEvent.ACTION_UP:
                    Cell cell = findDay(event);
                    // A tap fires only when the cell under the finger on release is the same one
                    // found on press and the press was shorter than the long-press timeout. A
                    // press and release both outside the grid give null == null, so onTouch is
                    // called with a null cell.
                    if (cellPressed==cell && System.currentTimeMillis()-timePressed < ViewConfiguration.getLongPressTimeout()) mOnCellTouchListener.onTouch(cell, false);
                    event.getPointerCoords(0,pointPressed);
                    event.getPointerCoords(0,pointMoved);
                    break;
            }
        }
        // The base handler still runs, whether or not a listener is set.
        return super.onTouchEvent(event);
    }

    public interface OnCellTouchListener {

        void onTouch(Cell cell, boolean longPress);
    }

    public void setOnCellTouchListener(OnCellTouchListener mOnCellTouchListener) {
     this.mOnCellTouchListener = mOnCellTouchListener;
    }

    /**
     * Field initializers run before the constructor body, so the drawable assigned in the
     * constructor is kept.
     */
    Drawable mDecoration = null;

    //region drawing
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screenshot == null) {
            mBackground.setColor(Color.WHITE);
            canvas.drawPaint(mBackground);
            // Resets mRightNow to the current time on every draw, replacing any value that
            // setTimeInMillis stored.
            mRightNow.setTimeInMillis(System.currentTimeMillis());

            for (Cell cell: mWeekCells)
                cell.draw(this, canvas, null);
            // Columns are drawn from 6 down to 0, so where cells overlap, the left cell is drawn
            // last and ends on top.
            for (Cell[] row : mCells)
                for (int j=row.length-1;j>=0;j--)
                    row[j].draw(this, canvas, events);
        }
        else canvas.drawBitmap(screenshot,0,0,mBackground);
    }

    //endregion
}
