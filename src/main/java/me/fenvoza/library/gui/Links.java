/*
 * Shows a menu of link buttons on the eight-button layout. onCreate hides two rows, labels buttons
 * 4 to 7 and gives them one shared ClickListener. Each click maps the button id to a URL string
 * and hands it to openWebURL, which fires a view intent and ignores the case where no app can open
 * it. Help long-clicks are attached only for the matching package prefix, using the show_help
 * preference read in onCreate.
 */
package me.fenvoza.library.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.fourbutton.EightButtonActivity;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class Links extends EightButtonActivity {

	private Footer footer;
	private HeaderBar header;
	private Button[] mainButtons;
	private SharedPreferences defaultPreferences;

	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.showHelp = defaultPreferences.getBoolean("show_help", true);

		// Hides rows 0 and 1; only buttons 4 onward get labels and listeners below.
		for (int i = 0; i < 2; i++) {
			this.hideRow(i);
		}
		mainButtons = this.getButtons();
		header = this.getHeader();
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.links);

		mainButtons[4].setText(R.string.sm_apps);
		mainButtons[5].setText(R.string.rate_app);
		mainButtons[6].setText(R.string.seniors_phone);
		mainButtons[7].setText(R.string.mobili);

		ClickListener cl = new ClickListener(this);
		// Buttons 0 to 3 get no click listener.
		for (int i = 4; i < mainButtons.length; i++) {
			mainButtons[i].setOnClickListener(cl);
		}

		footer = this.getFooter();
		footer.setLineInvisible(0);
		// Footer button 2 is invisible but keeps its space in the layout.
		footer.getButton(2).setVisibility(View.INVISIBLE);

		// Outside this prefix no help long-clicks are set, and the back button's long-click is
		// cleared instead.
		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			// set long click listener
			mainButtons[4].setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_links_sm_apps, showHelp));
			mainButtons[5].setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_rate_app, showHelp));
			mainButtons[6].setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_links_fenvoza, showHelp));
			mainButtons[7].setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_links_mobili, showHelp));
		} else {
			footer.getBackButton().setOnLongClickListener(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_eight_button_root));

	}

	/**
	 * Open web page
	 * 
	 * @param inURL url address
	 */
	public void openWebURL(String inURL) {
		// The URI scheme decides which app handles the request: http links go to a browser and
		// market links to a store app. With no such app the press does nothing.
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));

		try {
			startActivity(browse);
		} catch (ActivityNotFoundException e) {
			// no app for this link
		}
	}

	private static class ClickListener implements View.OnClickListener {
		private WeakReference<Links> activityRef;

		public ClickListener(Links activity) {
			activityRef = new WeakReference<Links>(activity);

		}

		@Override
		public void onClick(View view) {
			// If the activity has been collected, the click is ignored.
			Links activity = activityRef.get();
			if (activity != null) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Dispatch is by view id, and each branch builds one URL string for openWebURL.
				if (view.getId() == R.id.layout_eight_button_4) {

					// open developer page on Google Play
					String link = "https://play.google.com/store/apps/developer?id=Example+Developer";

					activity.openWebURL(link);

				} else if (view.getId() == R.id.layout_eight_button_5) {
					// rate app
					String link = "market://details?id=" + activity.getPackageName();
					// Rating uses the market scheme with the running package's own name, so each
					// app opens its own store entry.
					activity.openWebURL(link);

				} else if (view.getId() == R.id.layout_eight_button_6) {
					// open product site
					String link = "http://product.example";

					activity.openWebURL(link);

				} else if (view.getId() == R.id.layout_eight_button_7) {
					// open company site
					String link = "http://www.vendor.example";
					// The footer_btn_3 branch that follows does nothing, and this listener is not
					// attached to the footer here.
					activity.openWebURL(link);

				} else if (view.getId() == R.id.footer_btn_3) {
					// do nothing
				}
			}
		}
	}

}
