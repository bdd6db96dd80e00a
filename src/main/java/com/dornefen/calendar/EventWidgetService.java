/*
 * Serves widget collection views by giving each request a new EventRemoteViewsFactory on the
 * application context.
 */
package com.dornefen.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class EventWidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new EventRemoteViewsFactory(this.getApplicationContext());
	}
}
