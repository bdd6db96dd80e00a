/*
 * A small menu activity launched from a widget, with actions to add an event, open the widget's
 * settings or open the full calendar. Each action starts another activity and then finishes this
 * one. When the intent carries source bounds, the window is placed at the top of the screen, level
 * with the widget's top edge.
 */
package com.dornefen.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

public class HeaderMenu extends Activity {
	
	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		Rect bounds = getIntent().getSourceBounds();
		
		// place the menu at the top edge of the launching widget
		if(bounds != null) {
			Window win = getWindow();
			win.setGravity(Gravity.TOP);
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.y = bounds.top;
			getWindow().setAttributes(lp);
		}
		// -1 means no widget id was passed, and openSettings then does nothing.
		widgetId = getIntent().getIntExtra("widget-id", -1);
		setContentView(R.layout.header_menu);
		if(bounds != null) {
			Log.i("tag", bounds.top + " " + bounds.bottom + " " + bounds.right);
		}
	}
	
	public void addEvent(View v) {
		Calendar calendar = Calendar.getInstance();
		// Starts at the next hour from now with the minutes cleared and ends one hour later; the
		// menu closes once the editor is started.
		calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR)+1);
		calendar.set(Calendar.MINUTE, 0);
		Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", calendar.getTimeInMillis());
        intent.putExtra("endTime", calendar.getTimeInMillis()+60*60*1000);
        intent.putExtra("title", "");
        startActivity(intent);
        finish();
	}
	
	public void openSettings(View v) {	
		if(widgetId != -1) {
			Intent intent = new Intent(this, WidgetConfigurationActivity.class);
			intent.putExtra("widget-id", widgetId);
			startActivity(intent);
			finish();
		}
	}
	
	public void showCalendar(View v) {	
		Intent intent = new Intent(this, CalendarActivity.class);
		intent.putExtra("widget-id", widgetId);
		startActivity(intent);
		finish();
	}
	
	
}
