/*
 * Fills the feedback preference screen from XML and sets the "version" entry's title to the app
 * name and version. It also makes the "sendMail" entry open a chooser for composing a feedback
 * email, with that same name and version as the subject.
 */
package com.dornefen.calendar.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dornefen.calendar.R;

public class FeedbackPreferencesFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_feedback);
        
        // Both keys must exist in the XML, because the returned preferences are used without a
        // null check.
        Preference p = findPreference("version");
        p.setTitle(getString(R.string.app_name) + " " + getString(R.string.app_version));
        
        p = findPreference("sendMail");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                
                intent.setType("text/html");
                final String[] email = {"feedback@calendar.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, email);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.app_version));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                
                // The chooser asks the user to pick a mail app each time rather than using a saved
                // default.
                startActivity(Intent.createChooser(intent, "Send Email"));
                
                // Returning false reports the click as not handled, so the preference's default
                // click handling still runs.
                return false;
            }
        });
    }
}
