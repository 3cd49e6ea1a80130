/*
 * Shows a full-screen message in one of two modes, chosen by the EXTRA_ACTIVITY_TYPE extra. In
 * "exit" mode it shows a warning header and runs a 5-second ExitTimer. Each tick writes the
 * remaining seconds into countDownText and the text view. When the timer finishes, it sets
 * RESULT_APP_EXIT, finishes, opens the home launcher and switches in-car mode off. In
 * "displayfull" mode it shows the text passed in EXTRA_COUNTDOWN_TEXT under a read header. Pausing
 * cancels the timer, and a configuration change rebuilds the layout from countDownText.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.common.library.R;

public class ExitScreen extends MainPhoneActivity {

	/**
	 * Intent extra keys and type values are public static but not final.
	 */
	public static String EXTRA_COUNTDOWN_TEXT = "me.fenvoza.simplephone.CountdownScreen.EXTRA_COUNTDOWN_TEXT";
	public static String EXTRA_ACTIVITY_TYPE = "me.fenvoza.simplephone.CountdownScreen.EXTRA_ACTIVITY_TYPE";
	public static String TYPE_APP_EXIT = "exit";
	public static String TYPE_DISPLAY_FULL = "displayfull";

	private CountDownTimer exitApp;

	private TextView exitTxt;

	private Footer footer;
	private HeaderBar header;

	private String countDownText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout();
		Intent i = getIntent();

		if (i.hasExtra(EXTRA_ACTIVITY_TYPE)) {
			if (i.getStringExtra(EXTRA_ACTIVITY_TYPE).equals(TYPE_APP_EXIT)) {
				// Only exit mode starts a timer: 5000 ms in total, ticking every 1000 ms.
				exitApp = new ExitTimer(this, 5000, 1000).start();
			}
		}
	}

	private void setLayout() {
		this.setContentView(R.layout.activity_layout_blue_bg);
		header = new HeaderBar(findViewById(R.id.header_root));
		footer = new Footer(this);

		Intent i = getIntent();

		if (i.hasExtra(EXTRA_ACTIVITY_TYPE)) {
			String type = i.getStringExtra(EXTRA_ACTIVITY_TYPE);
			if (type.equals(TYPE_APP_EXIT)) {
				header.setTitleIcon(R.drawable.header_icon_warning);
				header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.sc_dark_red)));
				header.setTitleRes(R.string.warning);
			} else if (type.equals(TYPE_DISPLAY_FULL)) {
				header.setTitleIcon(R.drawable.header_icon_text);
				header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
				header.setTitleRes(R.string.read);
				// Only display mode fills countDownText from the intent; in exit mode it is empty
				// until the first tick.
				countDownText = i.getStringExtra(EXTRA_COUNTDOWN_TEXT);
			}
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			footer.setLineGone(0);
		else
			footer.setLineInvisible(0);

		footer.getButton(2).setVisibility(View.INVISIBLE);

		exitTxt = (TextView) findViewById(R.id.helpText);

		ScrollView root = (ScrollView) findViewById(R.id.scroll);
		root.setBackgroundResource(R.drawable.msg_bg);
		exitTxt.setTextColor(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));

		// On a rebuild after a configuration change, countDownText holds the latest tick's text,
		// so the countdown does not go blank.
		exitTxt.setText(countDownText);
	}

	@Override
	protected void onResume() {
		super.onResume();

		adjustTextSizes(findViewById(R.id.activity_layout_blue_bg_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindDrawables(findViewById(R.id.activity_layout_blue_bg_root));
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (exitApp != null) {
			// onResume does not restart the timer, so once this screen is paused the app no longer
			// exits on its own.
			exitApp.cancel();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setLayout();
	}

	private void stopInCarMode() {
		// turn off InCar mode preference
		SharedPreferences defaultprefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Committed synchronously before the broadcast is sent.
		defaultprefs.edit().putBoolean("incar_is_incar_mode", false).commit();

		// tell the InCar trigger service to stop the magnetic field service
		Intent stopMagneticFieldService = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		stopMagneticFieldService.putExtra(getApplicationContext().getPackageName() + ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE", true);
		sendBroadcast(stopMagneticFieldService);
	}

	private void startDefaultLauncher() {
		// start default app launcher
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		// Brings up the home screen, the launcher chosen by the system for CATEGORY_HOME.
		startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(startMain);
	}

    // block the menu key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
            	// Returning true consumes the menu key so no options menu opens.
            	return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private static class ExitTimer extends CountDownTimer {
    	
    	private WeakReference<ExitScreen> owner;
    	/**
    	 * Counts down on its own instead of from millisUntilFinished. Each tick lowers it by one
    	 * before display and never below 0, so the first tick shows 4 and onFinish shows 0.
    	 */
    	private int seconds = 5;

		public ExitTimer(ExitScreen owner, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
			this.owner = new WeakReference<ExitScreen>(owner);
		}

		@Override
		public void onFinish() {
			ExitScreen owner = this.owner.get();
			if (owner != null) {
				owner.countDownText = owner.getString(R.string.exit_app) + " 0 " + owner.getString(R.string.seconds);
				owner.exitTxt.setText(owner.countDownText);

				// The result is set before finish so the calling activity receives
				// RESULT_APP_EXIT.
				owner.setResult(OptionsMenu.RESULT_APP_EXIT);
				owner.finish();
				owner.startDefaultLauncher();
				owner.stopInCarMode();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			ExitScreen owner = this.owner.get();
			if (owner != null) {
				if (seconds > 0)
					seconds--;
				owner.countDownText = owner.getString(R.string.exit_app) + " " + seconds + " " + owner.getString(R.string.seconds);
				owner.exitTxt.setText(owner.countDownText);

			}
		}
    	
    }
}
