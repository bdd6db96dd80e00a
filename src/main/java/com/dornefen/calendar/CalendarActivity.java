/*
 * Shows a month calendar as three CalendarView pages inside a DragableSpace, with twelve month
 * labels and three year labels above them. Page 1 holds the shown month, and pages 0 and 2 hold
 * the months before and after it. Picking a month, a year or today moves all three pages and makes
 * page 1 current. A currentPage of -1 means the pages still need positioning, which onResume does
 * from currentDate; onCreate sets currentDate, or it is rebuilt from the saved month and year. A
 * long touch on a day cell opens an hour picker that starts the system event editor, and a short
 * touch opens the calendar at that day.
 */
package com.dornefen.calendar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dornefen.calendar.model.CalendarView;
import com.dornefen.calendar.model.Cell;
import com.dornefen.calendar.model.DragableSpace;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class CalendarActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
	
	
	/**
	 * Read from the launching intent's "widget-id" extra, or 0 when there is none, and passed on
	 * to the settings screen.
	 */
	private int widgetId;
    private DragableSpace flipper;
    private String months[];
    private CalendarActivity context;
    /**
     * Index of the page to restore, or -1 while onResume still has to position the three pages.
     */
    private int currentPage;
    /**
     * Index 0 is the previous month, 1 the shown month and 2 the next month, matching the
     * flipper's screen indexes.
     */
    private CalendarView calendarView[] = new CalendarView[3]; 
    protected Dialog newEventDlg;
    protected long timePressed;
    /**
     * Day cell of the last long touch; the new-event dialog handlers read its date after the
     * dialog closes.
     */
    protected Cell lastCell;
    DateTime currentDate;
    protected MotionEvent.PointerCoords pointPressed =
    		new MotionEvent.PointerCoords();
    protected MotionEvent.PointerCoords pointMoved =
    		new MotionEvent.PointerCoords();
    /**
     * onCreate fills indexes 0 to 11, one per month, and they are indexed by
     * CalendarView.getMonth(), which is zero-based here because saving adds 1 to it.
     */
    private TextView tvMonths[] = new TextView[13];
    private TextView tvYears[] = new TextView[3];
    private SimpleDateFormat monthYearFormatter =
    		new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        
        Intent intent = getIntent();
        widgetId = 0;
        
        if(intent != null) {
        	widgetId = getIntent().getIntExtra("widget-id", 0);
        }
        
        setContentView(R.layout.main);

        currentDate = new DateTime();
        SimpleDateFormat monthFormatter = new SimpleDateFormat("LLLL", Locale.getDefault()); 
        
        // Labels are found by the resource names tvMonth1 to tvMonth12, and each shows the
        // localized name of month i+1, so i=2 shows the third month.
        for(int i = 0; i < 12; ++i) {
        	int id = getResources().getIdentifier("tvMonth" + (i+1), "id", getPackageName());
        	tvMonths[i] = (TextView)findViewById(id);
        	tvMonths[i].setOnClickListener(selectMonth);
        	tvMonths[i].setText(monthFormatter.format(currentDate.withMonthOfYear(i+1).toDate()));
        }
        
        tvYears[0] = ((TextView)findViewById(R.id.tvYearPrev));
        tvYears[1] = ((TextView)findViewById(R.id.tvYearCurrent));
        tvYears[2] = ((TextView)findViewById(R.id.tvYearNext)); 
        // Only the previous and next year labels take clicks; selectYear reads their view tag to
        // pick the direction.
        tvYears[0].setOnClickListener(selectYear);
        tvYears[2].setOnClickListener(selectYear);
        
        findViewById(R.id.tvToday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToday();
			}
		});
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);

	    flipper = (DragableSpace)findViewById(R.id.space);
	    // After a swipe, the title follows the new page and the bold label moves from the old
	    // page's month to the new page's month.
	    flipper.setOnPageChanged(new DragableSpace.OnPageChangedListener() {
			@Override
			public void onPageChanged(int screen, int oldScreen) {
				updateTitleMonth(screen);
				tvMonths[calendarView[oldScreen].getMonth()].
						setTextAppearance(context, R.style.NormalText);
				tvMonths[calendarView[screen].getMonth()].
					setTextAppearance(context, R.style.BoldText);
			}
	    });
	    
	    calendarView[0] = ((CalendarView)findViewById(R.id.left)); 
	    calendarView[1] = ((CalendarView)findViewById(R.id.center));
	    calendarView[2] = ((CalendarView)findViewById(R.id.right));
	    
	    for(int i = 0; i < 3; ++i) {
	    	calendarView[i].setOnCellTouchListener(cellTouch);
	    	calendarView[i].setOnLongClickListener(cellLongTouch);
	    }
	    
	    // Makes the first onResume position the pages.
	    currentPage = -1;
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle bundle) {
    	// The month is saved 1-based, which matches Joda's monthOfYear, and the date is set to day
    	// 1 at midnight; resetting currentPage makes onResume rebuild the pages from it.
    	currentDate = new DateTime(bundle.getInt("year"), bundle.getInt("month"), 1 , 0, 0);
    	this.currentPage = -1;
		super.onRestoreInstanceState(bundle);
	}
    
    @Override
    protected void onResume() {
    	// the three month pages are only positioned on first resume or after a restore
    	if(this.currentPage == -1) {
    		this.currentPage = 1;
		    calendarView[1].goTo(currentDate);
		    calendarView[0].goTo(currentDate.minusMonths(1));
		    calendarView[2].goTo(currentDate.plusMonths(1));
		    for(int i = 0; i < 3; ++i) {
		    	// For a center year Y, the labels read Y-1, Y and Y+1.
		    	tvYears[i].setText(String.valueOf(calendarView[1].getYear()-1+i));
		    }
		    updateTitleMonth(this.currentPage);
		    this.tvMonths[calendarView[this.currentPage].getMonth()].
				setTextAppearance(context, R.style.BoldText);
    	}
    	
		super.onResume();
		// The visible page is refreshed on every resume, including when the pages were not
		// repositioned.
		calendarView[flipper.getCurrentScreen()].refresh();
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	// Adding 1 to the zero-based month gives the 1-based value that onRestoreInstanceState
    	// passes to DateTime.
    	this.currentPage = this.flipper.getCurrentScreen();
    	CalendarView c = calendarView[this.currentPage];
		outState.putInt("month", c.getMonth()+1);
		outState.putInt("year", c.getYear());
		super.onSaveInstanceState(outState);
	}
    
    View.OnLongClickListener cellLongTouch = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			((CalendarView)v).onLongTap();
			// Returning false leaves the long click unconsumed.
			return false;
		}
	};
    
    CalendarView.OnCellTouchListener cellTouch = new CalendarView.OnCellTouchListener() {
		
		@Override
		public void onTouch(Cell cell, boolean bLongTouch) {
			if(bLongTouch) {
				lastCell = cell;
				newEventDlg = new Dialog(CalendarActivity.this);
				newEventDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				newEventDlg.setContentView(R.layout.new_event);
				// Hour labels tvNE6 to tvNE23 share newEventAt, which reads the hour from the text
				// of the label that was tapped.
				for(int i = 6; i < 24; ++i) {
					int id = getResources().getIdentifier("tvNE" + i, "id", getPackageName());
					newEventDlg.findViewById(id).setOnClickListener(newEventAt);
				}
				newEventDlg.findViewById(R.id.tvNEday).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newEventDlg.dismiss();
						addEventAllDay(v);
					}
				});
				newEventDlg.show();
			} else {
				try {
					// A short touch opens that day at 10:00; any exception from building or
					// starting the intent is caught, and the tap then does nothing.
					startActivity(CalendarIntentUtil.createOpenCalendarAtDayIntent(CalendarActivity.this, cell.getDate().withHourOfDay(10)));
				} catch(Exception e) {
				}
			}
		}
	};
	
	View.OnClickListener newEventAt = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			newEventDlg.dismiss();
			addEventEx(v, false);
		}
	};
	
	View.OnClickListener selectYear = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int old = flipper.getCurrentScreen();			
			
			int prevYear = calendarView[old].getYear();
			// A tag of 0 moves to the previous year, and any other value moves to the next year.
			int pos = Integer.valueOf(v.getTag().toString());
			int currentYear = prevYear + (pos == 0 ? -1: 1);
			
			for(int i = 0; i < 3; ++i) {
				tvYears[i].setText(String.valueOf(currentYear-1+i));
			}
			// The month and day shown stay the same and only the year changes; the center page
			// gets this date and becomes current, and its neighbours get the months on either
			// side.
			DateTime date = calendarView[old].getDate();
			date = date.withYear(currentYear);
			calendarView[1].goTo(date);
			flipper.setToScreen(1);
			calendarView[0].goTo(date.minusMonths(1));
			calendarView[2].goTo(date.plusMonths(1));
			updateTitleMonth(1);
		}
	};
	
	View.OnClickListener selectMonth = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the 1-based month, so the label to make bold is tvMonths[month-1].
			int month = Integer.valueOf(v.getTag().toString());
			int old = flipper.getCurrentScreen(); 
			tvMonths[calendarView[old].getMonth()].
				setTextAppearance(context, R.style.NormalText);
			DateTime date = calendarView[old].getDate();
			date = date.withMonthOfYear(month);
			calendarView[1].goTo(date);
			flipper.setToScreen(1);
			calendarView[0].goTo(date.minusMonths(1));
			calendarView[2].goTo(date.plusMonths(1));
			tvMonths[month-1].
				setTextAppearance(context, R.style.BoldText);
			
			updateTitleMonth(1);
		}
	};
	
	protected void updateTitleMonth(int screen) {
		// The "LLLL yyyy" pattern gives the stand-alone month name and the four-digit year of that
		// page's date.
		context.setTitle(monthYearFormatter.format(calendarView[screen].getDate().toDate()));
	}

	public void addEventAllDay (View v) {
		// Starts from lastCell's date with hour and minute cleared, and ends 3,600,000 ms (one
		// hour) later.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(lastCell.getDate().toDate());
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		Intent intent = new Intent(Intent.ACTION_EDIT);
        // With ACTION_EDIT on the event item type, these extras pre-fill the event editor.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", calendar.getTimeInMillis());
        intent.putExtra("allDay", true);
        intent.putExtra("endTime", calendar.getTimeInMillis()+60*60*1000);
        intent.putExtra("title", "");
        startActivity(intent);
	}

	/**
	 * When today is true, the event starts at the next hour from now; otherwise it starts on
	 * lastCell's date at the hour from the label.
	 */
	public void addEventEx (View v, boolean today) {
		Calendar calendar = Calendar.getInstance();
		
		if(today) {
			calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR)+1);
		} else {
			// the hour is taken from the first two characters of the tapped label
			calendar.setTime(lastCell.getDate().toDate());
			// A label starting with "14" gives hour 14; text shorter than two characters or not
			// starting with digits throws here.
			int h = Integer.valueOf(((TextView)v).getText().toString().substring(0, 2));
			calendar.set(Calendar.HOUR, h);
		}
		// Clearing the minutes makes the event start on the hour, and it lasts one hour.
		calendar.set(Calendar.MINUTE, 0);
		Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", calendar.getTimeInMillis());
        intent.putExtra("endTime", calendar.getTimeInMillis()+60*60*1000);
        intent.putExtra("title", "");
        startActivity(intent);
	}
	/**
	 * The menu calls this with null, and v is not read because today is true.
	 */
	public void addEvent(View v) {
		addEventEx(v, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch(item.getItemId()) {
		case R.id.itemAddEvent:
			addEvent(null);
			break;
		case R.id.itemToday:
			goToday();
			break;
		case R.id.itemSettings:
			openSettings(null);
			break;
		}
		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
  
	public void openSettings(View v) {	
		Intent intent = new Intent(this, WidgetConfigurationActivity.class);
		intent.putExtra("widget-id", widgetId);
		startActivity(intent);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Does nothing when the visible page already shows the current month.
	 */
	private void goToday() {
		int old = flipper.getCurrentScreen();
		if(!calendarView[old].isCurrentMonth()) {
			tvMonths[calendarView[old].getMonth()].
				setTextAppearance(context, R.style.NormalText);
			// The center page jumps to today, and pages 0 and 2 are each moved by one month with
			// goPrevMonth and goNextMonth.
			calendarView[1].goToday();
			flipper.snapToScreen(1);
			calendarView[0].goPrevMonth();
			calendarView[2].goNextMonth();
			tvMonths[calendarView[1].getMonth()].
					setTextAppearance(context, R.style.BoldText);
			updateTitleMonth(1);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) { 
		// Popup menu clicks are not handled.
		return false;
	}
}
