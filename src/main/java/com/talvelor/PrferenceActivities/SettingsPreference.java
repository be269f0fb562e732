package com.talvelor.PrferenceActivities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.talvelor.R;

/** Switches for the settings MySettings keeps, in the same default preferences. */
public class SettingsPreference extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preference);
    }
}
