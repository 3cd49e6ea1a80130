/*
 * Shows the options menu screen: a themed header, a footer with the help listener enabled, and a
 * set of buttons that each open another screen. Which buttons work depends on the running package
 * name and on an exit_btn intent extra. Disabled buttons are blanked into placeholders but still
 * share the one click listener. Menu and Back both just close the screen, while the exit button
 * first returns RESULT_APP_EXIT to the caller.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.phone.library.R;

@SuppressLint("InlinedApi")
public class OptionsMenu extends MainPhoneActivity{
	
	/**
	 * Result delivered to the starting activity when the exit button is pressed, so that activity
	 * can react in onActivityResult.
	 */
	public static final int RESULT_APP_EXIT = 0x1000001;
	
	public static final int RESULT_CANCELED = 0x0000000;
	
	private Button btnLinks, btnFeedback, btnInfo, btnCredits, btnSettings, btnExit, btnQStart, btnGetDocs;
	
	@Override
	protected void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.menu);
		
		setViews();
	}

	private void setViews() {
		HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.menu);
		
		Footer f = new Footer(this);
		f.updateHelpListener(true);
		f.disableButton(0, false);
		f.disableButton(1, false);
		f.disableButton(2, false);
		
		btnLinks = (Button) findViewById(R.id.btn_links);
		btnFeedback = (Button) findViewById(R.id.btn_feedback);
		btnInfo = (Button) findViewById(R.id.btn_info);
		btnCredits = (Button) findViewById(R.id.btn_credits);
		btnSettings = (Button) findViewById(R.id.btn_settings);
		btnExit = (Button) findViewById(R.id.btn_exit);
		btnQStart = (Button) findViewById(R.id.btn_qstart);
		btnGetDocs = (Button) findViewById(R.id.btn_get_docs);
		
		// These packages get no settings screen: the button keeps its place in the layout but is
		// disabled, has no label and is drawn as a placeholder.
		if (getApplicationContext().getPackageName().equals("me.fenvoza.calculator") ||
				getApplicationContext().getPackageName().equals("me.fenvoza.torch") ||
				getApplicationContext().getPackageName().equals("me.fenvoza.magnifier") ||
				getApplicationContext().getPackageName().equals("me.fenvoza.boombox") ||
				getApplicationContext().getPackageName().equals("me.fenvoza.radio")){
			btnSettings.setEnabled(false);
			btnSettings.setText("");
			btnSettings.setBackgroundResource(R.drawable.btn_placeholder);
		}
		// The exit button stays usable only for the panicandnotifier and magnifier packages, or
		// when the caller passed exit_btn=true. Otherwise it is blanked the same way as settings.
		if (!getApplicationContext().getPackageName().equals("me.fenvoza.panicandnotifier") &&
				!getApplicationContext().getPackageName().equals("me.fenvoza.magnifier") && !getIntent().getBooleanExtra("exit_btn", false)){
				btnExit.setEnabled(false);
				btnExit.setText("");
				btnExit.setBackgroundResource(R.drawable.btn_placeholder);
		}
		
		// One listener serves every button and branches on the view id. Disabled buttons are
		// registered too, but they do not receive touch clicks.
		btnLinks.setOnClickListener(menuClick);
		btnFeedback.setOnClickListener(menuClick);
		btnInfo.setOnClickListener(menuClick);
		btnCredits.setOnClickListener(menuClick);
		btnSettings.setOnClickListener(menuClick);
		btnQStart.setOnClickListener(menuClick);
		btnGetDocs.setOnClickListener(menuClick);
		btnExit.setOnClickListener(menuClick);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Text sizes are reapplied on every resume, not only once at creation.
		adjustTextSizes(findViewById(R.id.layout_optionsmenu_root));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key closes this menu and is reported as consumed; every other key goes to the
		// superclass, which decides whether it is consumed.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_MENU)
			finish();
		else
			consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Finishes without calling super and without setting a result, so the caller gets
		// Activity's default canceled result.
		finish();
	}
	private View.OnClickListener menuClick = new View.OnClickListener (){

		@Override
		public void onClick(View v) {
			// Every button press gives haptic feedback before the id is checked.
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (v.getId() == R.id.btn_links){
				Intent i = new Intent(getApplicationContext(), Links.class);
				startActivity(i);
			} else if (v.getId() == R.id.btn_feedback){
				Intent i = new Intent(getApplicationContext(), Feedback.class);
				startActivity(i);
			} else if (v.getId() == R.id.btn_info){
				Intent i = new Intent(getApplicationContext(), Info.class);
				startActivity(i);
			} else if (v.getId() == R.id.btn_credits){
				Intent i = new Intent(getApplicationContext(), Credits.class);
				startActivity(i);
			} else if (v.getId() == R.id.btn_qstart){
				Intent i = new Intent(getApplicationContext(), QuickStartActivity.class);
				startActivity(i);
			} else if (v.getId() == R.id.btn_get_docs){
				Intent i = new Intent(getApplicationContext(), GetDocsActivity.class);
				startActivity(i);
			} else if (v.getId() == R.id.btn_settings){
				// Settings are reached through an implicit action built from the package name. For
				// example, me.fenvoza.panicandnotifier gives me.fenvoza.panicandnotifier.Settings,
				// so each app supplies its own settings activity.
				final String action = getApplicationContext().getPackageName() + ".Settings";
				Log.d("SimplePhone", "Starting settings with action " + action);
				Intent i = new Intent(action);
				
				// start new settings activity
				if(getPackageManager().queryIntentActivities(i, 0).size() > 0) {
					startActivity(i);
				} else {
					createCustomToast("No settings activity!", Toast.LENGTH_SHORT);
				}
			} else if (v.getId() == R.id.btn_exit){
				// The result must be set before finish so that it reaches the caller.
				setResult(RESULT_APP_EXIT);
				finish();
			}
			
		}};

}
