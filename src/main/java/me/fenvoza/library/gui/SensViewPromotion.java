/*
 * One-time promotion screen: it shows a fixed text under a themed header, and every way out, the
 * footer's next button, the footer's back button and the system back key, runs goOn. goOn stores
 * the hide flag before leaving, so the screen is not shown again.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.simplephone.library.R;

/**
 * Shown by Splash while .HideSenseViewPromotionNextTime is false. It is shown once: leaving it sets
 * the flag and goes on as Splash would, to the quick start on first start, else to the start screen.
 */
public class SensViewPromotion extends MainPhoneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_blue_bg);

		HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.senseview_promotion_title);

		((TextView) findViewById(R.id.helpText)).setText(R.string.senseview_promotion_text);

		Footer footer = new Footer(this);
		footer.setLineInvisible(0);
		footer.getButton(2).setText(R.string.next);
		View.OnClickListener goOn = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				goOn();
			}
		};
		footer.getButton(2).setOnClickListener(goOn);
		footer.getBackButton().setOnClickListener(goOn);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_layout_blue_bg_root));
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back never closes the screen without storing the
		// flag.
		goOn();
	}

	private void goOn() {
		// commit writes synchronously, so the flag is stored before the next screen starts.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(".HideSenseViewPromotionNextTime", true).commit();
		// finish comes before startActivity; the next screen still starts, and this one does not
		// stay on the back stack.
		finish();
		// Quick start opens only when the first-start flag is set and setImageSet accepts this
		// package; otherwise the implicit START action is used.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("app_first_start", false)
				&& QuickStartActivity.setImageSet(getPackageName())) {
			startActivity(new Intent(getApplicationContext(), QuickStartActivity.class));
		} else {
			startActivity(new Intent(getPackageName() + ".START"));
		}
	}
}
