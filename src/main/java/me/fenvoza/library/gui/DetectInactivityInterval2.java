/*
 * Screen for entering the inactivity detection interval as a number, reusing the create_pwd layout
 * with an on-screen SmsKeyboard in numeric mode. When Done is pressed, KeyboardDoneClickListener
 * parses the field and commits it to the default preferences under
 * "me.fenvoza.simplephone.interval". It also copies the value into
 * InactivityDetectionService.DEFAULT_TIME_INTERVAL and closes the screen.
 */
package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard;
import si.torvenia.app.res.R;

public class DetectInactivityInterval2 extends MainPhoneActivity{
	private EditText etInterval;
	private TextView pwdText;
	private SmsKeyboard						keyboard;
	private HeaderBar header;
	private SharedPreferences				defaultSharedPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_pwd);

		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		etInterval = (EditText) this.findViewById(R.id.et_enter_mac);
		pwdText =(TextView) this.findViewById(R.id.tv_mac_title);
		
		header = new HeaderBar(findViewById(R.id.header_root));
		
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitle(getString(R.string.inactivity_interval));
		
		// Numeric input type on the field that SmsKeyboard is bound to by id below.
		etInterval.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		etInterval.setTypeface(Typeface.DEFAULT_BOLD);
		pwdText.setText(getString(R.string.inactivity_set_time_of_detecting_inactivity));
		
		keyboard = new SmsKeyboard(this, R.id.et_enter_mac);
		keyboard.init();
		keyboard.setDoneListener(new KeyboardDoneClickListener(this));
		keyboard.setCounterEnabled(true);
		keyboard.setMode(SmsKeyboard.KeyboardMode.NUM_SYMBOLS);
		
		// Keys are addressed by row and column. Row 2 is the bottom line, and its positions 1 and
		// 2 are turned into blank, non-clickable placeholders.
		SmsKeyboard.KeyButton[][] keys = keyboard.getKeys();
		
		//first button on bottom line
		keys[2][1].button.setClickable(false);
		keys[2][1].button.setText("");
		keys[2][1].button.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder)));
		
		//second button on bottom line
		((SmsKeyboard.SpecialKey)keys[2][2]).imageButton.setClickable(false);
		((SmsKeyboard.SpecialKey)keys[2][2]).imageButton.setImageDrawable(null);
		((SmsKeyboard.SpecialKey)keys[2][2]).imageButton.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder)));
		
		((SmsKeyboard.SpecialKey)keys[2][3]).imageButton.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
		((SmsKeyboard.SpecialKey)keys[2][3]).imageButton.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		adjustTextSizes(findViewById(R.id.create_mac_root));
		keyboard.setCounterEnabled(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.create_mac_root));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keyboard adds its state to the bundle before the activity's own state is saved.
		super.onSaveInstanceState(keyboard.saveState(outState));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key so it has no effect on this screen.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} 
		return super.onKeyDown(keyCode, event);
		
	}

	
	/**
	 * A static class with a weak reference, so the keyboard's listener does not keep the activity
	 * alive.
	 */
	private static class KeyboardDoneClickListener implements SmsKeyboard.DoneListener{
		private WeakReference<DetectInactivityInterval2> owner;
		private int interval;

		public KeyboardDoneClickListener(DetectInactivityInterval2 owner) {
			this.owner = new WeakReference<DetectInactivityInterval2>(owner);
		}
		
		@Override
		public void onDoneClick() {
			
			DetectInactivityInterval2 owner = this.owner.get();
			
			if (owner != null) {
				String value = owner.etInterval.getText().toString();
				// Empty input does nothing and the screen stays open. Non-digits, or values past
				// the int range such as "3000000000", are not saved: a toast says so and the
				// screen stays open.
				if (value != null && value.length() > 0) {
					int mInterval;
					try {
						mInterval = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						owner.createCustomToast(R.string.cannot_save_interval, Toast.LENGTH_LONG);
						return;
					}
					interval = mInterval;
					owner.defaultSharedPrefs.edit().putInt("me.fenvoza.simplephone.interval", interval).commit();
					// Besides the stored preference, the static field is updated in this process,
					// so code reading it sees the new interval at once.
					InactivityDetectionService.DEFAULT_TIME_INTERVAL = interval;
					owner.finish();
				}
				
			}
			
		}
	}
}
