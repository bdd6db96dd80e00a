/*
 * Starts the app the way its start command runs it. The phone's calendar provider is registered
 * first, so it is in place for any calendar query made while the activity starts. setupActivity
 * then takes CalendarActivity through its whole start, so the window has its size before it is
 * drawn to a bitmap and saved.
 */
package com.dornefen.calendar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;

import com.dornefen.calendar.stubs.PhoneCalendarProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, run by the README's start command and not by the test run: does
 * the phone's part (its calendar provider), launches CalendarActivity, draws its window to
 * target/start.png and prints the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(PhoneCalendarProvider.class, CalendarContract.AUTHORITY);
		Activity activity = Robolectric.setupActivity(CalendarActivity.class);
		View window = activity.getWindow().getDecorView();
		// The decor view's size after setup; the bitmap matches it pixel for pixel.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compress throws; the target directory must
		// already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Title: " + activity.getTitle());
	}
}
