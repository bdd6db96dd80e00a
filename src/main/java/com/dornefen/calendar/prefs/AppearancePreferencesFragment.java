/*
 * Shows the appearance settings and, while the fragment exists, redraws the widget on every change
 * to its shared preferences, as it listens from onCreate to onDestroy. redrawWidget is shared with
 * CalendarsPreferencesFragment.
 */
package com.dornefen.calendar.prefs;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dornefen.calendar.EventAppWidgetProvider;
import com.dornefen.calendar.R;
import com.dornefen.calendar.Settings;

public class AppearancePreferencesFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_appearance);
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
        redrawWidget(this);
    }

    /** Reloads the settings and redraws the widget whose id the fragment got, if it got one. */
    static void redrawWidget(PreferenceFragment fragment)
    {
        // Reset on every change, even when no widget follows; updateWidget and the list factory
        // both call Settings.load before reading settings.
        Settings.isSettingsLoaded = false;
        Bundle args = fragment.getArguments();
        // getInt returns 0 for a missing key, and INVALID_APPWIDGET_ID is 0, so a missing id
        // counts as none.
        if (args != null && args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Uses the fragment's activity as context, so this runs only while the fragment is
            // attached.
            EventAppWidgetProvider.updateWidget(fragment.getActivity(), args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
        }
    }
}
