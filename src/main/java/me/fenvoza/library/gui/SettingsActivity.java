/*
 * Builds the whole screen from the settings XML resource; PreferenceActivity stores each change in
 * the default shared preferences.
 */
package me.fenvoza.library.gui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import si.torvenia.phone.library.R;

/**
 * The settings screen that OptionsMenu opens through the action "<package>.Settings": the stored
 * preferences the screens read, and the setup screens.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
