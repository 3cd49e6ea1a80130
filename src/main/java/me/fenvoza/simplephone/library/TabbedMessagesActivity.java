/*
 * Builds a two-tab host; which compose screen fills the first tab is chosen once, at creation,
 * from the advanced-mode preference, so a change takes effect only when this screen is created
 * again.
 */
package me.fenvoza.simplephone.library;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import si.torvenia.simplephone.library.R;

/**
 * Tabbed messages screen: tab 0 is the compose screen, tab 1 is ReadMessagesTab, whose Reply
 * switches back to tab 0.
 */
public class TabbedMessagesActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		// An unset preference counts as true, so the advanced screen is the default.
		Class<?> compose = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.preference_key_settings_advanced_mode), true)
				? AdvancedMessageActivity.class : SimpleMessagesActivity.class;
		tabHost.addTab(tabHost.newTabSpec("compose").setIndicator(getString(R.string.compose))
				.setContent(new Intent(this, compose)));
		tabHost.addTab(tabHost.newTabSpec("read").setIndicator(getString(R.string.received))
				.setContent(new Intent(this, ReadMessagesTab.class)));
	}
}
