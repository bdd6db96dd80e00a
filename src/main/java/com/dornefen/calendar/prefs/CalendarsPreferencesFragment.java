/*
 * Builds the calendar list at runtime. After the fragment's XML, it reads the id and display name
 * of every calendar on the phone and adds one checkbox per calendar, keyed by CALENDAR_PREF plus
 * the id. This is the key CalendarEventProvider reads, with the same default of true. Any change
 * to these preferences redraws the configured widget through
 * AppearancePreferencesFragment.redrawWidget.
 */
package com.dornefen.calendar.prefs;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract.Calendars;

import com.dornefen.calendar.R;
import com.dornefen.calendar.calendar.CalendarEventProvider;

/**
 * One checkbox per calendar of the phone: the events of unchecked calendars are not shown.
 */
public class CalendarsPreferencesFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_calendars);

        Cursor cursor = getActivity().getContentResolver().query(Calendars.CONTENT_URI,
                new String[] {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
        // One box per calendar row, in the order the provider returns them, as no sort order is
        // given.
        while (cursor.moveToNext()) {
            CheckBoxPreference p = new CheckBoxPreference(getActivity());
            p.setKey(CalendarEventProvider.CALENDAR_PREF + cursor.getLong(0));
            p.setTitle(cursor.getString(1));
            // Matches the provider's default, so a calendar stays shown until its box is
            // unchecked.
            p.setDefaultValue(true);
            getPreferenceScreen().addPreference(p);
        }
        cursor.close();
        // Registered after the boxes are added, so only later changes redraw the widget.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        AppearancePreferencesFragment.redrawWidget(this);
    }
}
