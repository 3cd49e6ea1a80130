/*
 * Either creates a password from two matching entries or checks one entered password, depending on
 * the onlyInput flag. In create mode the first entry is held while the prompt asks for it again. A
 * match saves it in default shared preferences and turns protection on, a mismatch turns
 * protection off, and both then close the screen. Check mode compares the entry with the saved
 * password or a fixed master value and, on success, starts "<package>.Menu" for a result, or in
 * developers mode returns a result code. A preference picks the input path: the system keyboard
 * with a footer OK button (savePwd) or the in-app SmsKeyboard (KeyboardDoneClickListener); each
 * carries its own copy of the same steps.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard.KeyButton;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard.SpecialKey;
import si.torvenia.phone.library.R;

public class PasswordInputActivity extends MainPhoneActivity{
	private HeaderBar header;
	private TextView pwdText;
	private EditText etPwd;
	private SmsKeyboard keyboard;
	private SharedPreferences defaultSharedPrefs;
	/**
	 * passwordCommited turns true once a non-blank first entry is accepted, after which the next
	 * entry is treated as the confirmation. onlyInput selects check mode instead of create mode.
	 */
	private boolean passwordCommited = false, onlyInput = false;
	
	/**
	 * Accepted in check mode as well as the saved password, for every package except the grounded
	 * one, which uses KIDS_MASTER_PASSWORD instead.
	 */
	private final String MASTER_PASSWORD = "<MASTER_PASSWORD>";
	private final String KIDS_MASTER_PASSWORD = "<KIDS_MASTER_PASSWORD>";
	private boolean showHelp = true;
	
	/**
	 * exit is passed on to the menu as exit_btn. developers_mode makes a successful check return a
	 * result code instead of opening the menu.
	 */
	private boolean exit = false, developers_mode = false;
	private KeyboardDoneClickListener doneListener;
	
	@Override
	protected void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.create_pwd);
		
		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);
		exit = getIntent().getBooleanExtra("exit_btn", false);
		developers_mode = getIntent().getBooleanExtra("developers_mode", false);
		
		header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_warning);
		header.setTitle( getResources().getString(R.string.password_protection).toUpperCase(Locale.getDefault()));
		
		pwdText = (TextView) findViewById(R.id.tv_mac_title);
		etPwd = (EditText) findViewById(R.id.et_enter_mac);
		
		// Restores the create-mode step after the activity is recreated; both flags default to
		// false when absent.
		if (b != null){
			passwordCommited = b.getBoolean("passwordCommited", false);
			onlyInput = b.getBoolean("onlyInput", false);
		}
		
		// The intent extra overrides any restored onlyInput value and yields false when the extra
		// is missing.
		if (getIntent() != null)
			onlyInput = getIntent().getBooleanExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", false);
				
		// The preference decides between the system keyboard and the in-app one, falling back to
		// the default from the bool resource.
		if (defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard))){
			//showing and using system keyboard
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);
			LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
			footer.setVisibility(View.VISIBLE);
			LinearLayout smsBody = (LinearLayout) findViewById(R.id.smsbody);
			LinearLayout.LayoutParams lpBottomChild, lpTopChild;
			// The footer and body share space by weight, 1 to 2, so the body takes two thirds. In
			// landscape they sit side by side (width 0); in portrait they stack (height 0).
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				lpBottomChild = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				lpTopChild = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
				
			} else {
				lpBottomChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
				lpTopChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f);
			}
			footer.setLayoutParams(lpBottomChild);
			smsBody.setLayoutParams(lpTopChild);
			// The footer's third button becomes OK and is the only commit path in system-keyboard
			// mode.
			Footer f = new Footer(this);
			f.setLineInvisible(0);
			Button doneButton = f.getButton(2);
			doneButton.setText(R.string.ok);
			doneButton.setOnClickListener(savePwd);
		} else {
			//using show/hide keyboard
			keyboard = new SmsKeyboard(this, R.id.et_enter_mac);
			keyboard.init();
			// The listener is also kept in a field so that its first entry can be written to and
			// read back from the saved state.
			keyboard.setDoneListener(doneListener = new KeyboardDoneClickListener(this));
			keyboard.setCounterEnabled(true);
			// The keyboard reads its own saved state from b, which is null on a fresh start.
			keyboard.restoreState(b);
			// a turned screen keeps the first password and the prompt for its confirmation
			if (b != null) {
				doneListener.pwd1 = b.getString("pwd1", "");
				pwdText.setText(b.getString("pwdText", pwdText.getText().toString()));
			}
			// Row 2 holds the control keys; keys[2][3] is the commit key, styled green with a
			// check icon. In check mode its long-press help text changes.
			KeyButton[][] keys = keyboard.getKeys();
			((SpecialKey) keys[2][3]).imageButton.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
			((SpecialKey) keys[2][3]).imageButton.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));
			keys[2][0].button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,R.string.btn_help_sms_keyboard_next, showHelp));
			keys[2][1].button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,R.string.btn_help_sms_keyboard_switch, showHelp));
			((SpecialKey) keys[2][2]).imageButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,R.string.btn_help_sms_keyboard_space, showHelp));
			int pwdHelp = R.string.btn_help_pwd_keyboard_commit;
			if (onlyInput)
				pwdHelp = R.string.btn_help_pwd_keyboard_commitpwd;
			((SpecialKey) keys[2][3]).imageButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, pwdHelp, showHelp));
		}
		
	    adjustTextSizes(findViewById(R.id.create_mac_root));
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The keyboard is null in system-keyboard mode, so only the in-app keyboard has its
		// counter re-enabled.
		if (keyboard != null)
			keyboard.setCounterEnabled(true);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		unbindDrawables(findViewById(R.id.create_mac_root));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// State is saved only in in-app keyboard mode. keyboard.saveState returns the bundle that
		// the flags, prompt text and first entry are then added to.
		if (keyboard != null){
			outState = keyboard.saveState(outState);
			outState.putBoolean("passwordCommited", passwordCommited);
			outState.putBoolean("onlyInput", onlyInput);
			outState.putString("pwdText", pwdText.getText().toString());
			outState.putString("pwd1", doneListener.pwd1);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Listener for KeyboardDoneClick, to avoid memory leaks. Holds a weak reference to
	 * the enclosing activity.
	 *
	 */
	private static class KeyboardDoneClickListener implements SmsKeyboard.DoneListener {

		private WeakReference<PasswordInputActivity> activityRef;
		/**
		 * pwd1 holds the first entry between the two done clicks, and pwd2 holds the confirmation.
		 */
		private String pwd1 = "", pwd2 = "";
		
		public KeyboardDoneClickListener(PasswordInputActivity activity) {
			activityRef = new WeakReference<PasswordInputActivity>(activity);
		}
		
		@Override
		public void onDoneClick() {
			// The activity may already be collected; the click is then ignored.
			PasswordInputActivity act = activityRef.get();
			if (act == null)
				return;
			Log.d("SimplePhone", "onlyInput: "+act.onlyInput);
			if (!act.onlyInput){
				if (!act.passwordCommited){
					pwd1 = act.etPwd.getText().toString();
					// The blank check uses the trimmed text, but the untrimmed text is stored, so
					// " ab " must be confirmed as " ab " with its spaces.
					if (pwd1.trim().length() > 0){
						act.pwdText.setText(R.string.pwd_commit);
					
						// The field is cleared so the confirmation starts empty. The commit key
						// gets the confirm help text, and keys[2][4] gets the back icon.
						act.keyboard.clear();
						KeyButton[][] keys = act.keyboard.getKeys();
						((SpecialKey) keys[2][3]).imageButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(act, R.string.btn_help_pwd_keyboard_done, act.showHelp));
						((SpecialKey) keys[2][3]).imageButton.setBackgroundDrawable(act.getResources().getDrawable(SetTheme.getAttributeID(act.getTheme(), R.attr.btngreen)));
						((SpecialKey) keys[2][3]).imageButton.setImageDrawable(act.getResources().getDrawable(R.drawable.check_yes));
						((SpecialKey) keys[2][4]).imageButton.setImageDrawable(act.getResources().getDrawable(R.drawable.btn_sms_sender_back));
						
						
						act.passwordCommited = true;
					} else {
						act.createCustomToast(act.getString(R.string.pwd_empty), Toast.LENGTH_LONG);
					}
				} else {
					pwd2 = act.etPwd.getText().toString();
					
					// The comparison is exact: "abc" against "abc " counts as a mismatch and
					// switches protection off.
					if (pwd1.equals(pwd2)){
						// Two separate editors, each written with a synchronous commit; the
						// password is stored before the flag.
						act.defaultSharedPrefs.edit().putString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", pwd1).commit();
						act.defaultSharedPrefs.edit().putBoolean("password_protection_on_off", true).commit();
						act.createCustomToast(act.getString(R.string.pwd_saved), Toast.LENGTH_LONG);
					} else {
						act.defaultSharedPrefs.edit().putBoolean("password_protection_on_off", false).commit();
						act.createCustomToast(act.getString(R.string.pwd_dont_match), Toast.LENGTH_LONG);
					}
					// The screen closes whether the entries matched or not.
					act.finish();
				}		
			} else {
				String pw = act.etPwd.getText().toString();
				Log.d("pw SimplePhone", "checking entered password");
				// In developers mode the screen closes after a right or a wrong entry; only a
				// match sets result 321654.
				if (act.developers_mode){
					// pw is never null, so when no password has been saved (the lookup returns
					// null) only the master value can match.
					if (pw.equals(act.defaultSharedPrefs.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", null)))
						act.setResult(321654);
					else
						act.createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
					act.finish();
				} else {
					if (act.getPackageName().equals("me.fenvoza.simplephone.grounded")){
						if (pw.equals(act.defaultSharedPrefs.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", null)) || pw.equals(act.KIDS_MASTER_PASSWORD)){
							// The menu is started for a result and this screen stays open, so
							// after a wrong entry the user can simply retry.
							Intent intent = new Intent(act.getPackageName() + ".Menu");
							if (act.exit)
								intent.putExtra("exit_btn", true);
							// Only this keyboard path adds from_pwd_screen; savePwd starts the
							// menu without it.
							intent.putExtra("from_pwd_screen", true);
							act.startActivityForResult(intent, 268435456);
						} else {
							act.createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
						}
					} else {
						if (pw.equals(act.defaultSharedPrefs.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", null)) || pw.equals(act.MASTER_PASSWORD)){
							Intent intent = new Intent(act.getPackageName() + ".Menu");
							if (act.exit)
								intent.putExtra("exit_btn", true);
							intent.putExtra("from_pwd_screen", true);
							
							act.startActivityForResult(intent, 268435456);
						} else {
							act.createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
						}	
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// the menu key is swallowed on this screen
		if (keyCode != KeyEvent.KEYCODE_MENU)
			consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

	/**
	 * savePwd keeps its own pwd1 and pwd2, separate from the keyboard listener's copies, since
	 * only one input path is active per screen.
	 */
	private View.OnClickListener savePwd = new View.OnClickListener() {
		
		String pwd1 = "", pwd2 = "";
		
		@Override
		public void onClick(View v) {
			if (!onlyInput){
				if (!passwordCommited){
					pwd1 = etPwd.getText().toString();
					if (pwd1.trim().length() > 0){
						pwdText.setText(R.string.pwd_commit);
						// The field is cleared directly because this path has no SmsKeyboard to
						// clear.
						etPwd.setText("");
						passwordCommited = true;
					} else {
						createCustomToast(getString(R.string.pwd_empty), Toast.LENGTH_LONG);
					}
				} else {
					pwd2 = etPwd.getText().toString();
					
					if (pwd1.equals(pwd2)){
						defaultSharedPrefs.edit().putString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", pwd1).commit();
						defaultSharedPrefs.edit().putBoolean("password_protection_on_off", true).commit();
						createCustomToast(getString(R.string.pwd_saved), Toast.LENGTH_LONG);
					} else {
						defaultSharedPrefs.edit().putBoolean("password_protection_on_off", false).commit();
						createCustomToast(getString(R.string.pwd_dont_match), Toast.LENGTH_LONG);
					}
					finish();
				}		
			} else {
				String pw = etPwd.getText().toString();
				if (getPackageName().equals("me.fenvoza.simplephone.grounded")){
					if (pw.equals(defaultSharedPrefs.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", null)) || pw.equals(KIDS_MASTER_PASSWORD)){
						Intent intent = new Intent(getPackageName() + ".Menu");
						if (exit)
							intent.putExtra("exit_btn", true);
						startActivityForResult(intent, 268435456);
					} else {
							createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
					}
				} else {
					if (pw.equals(defaultSharedPrefs.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", null)) || pw.equals(MASTER_PASSWORD)){
						Intent intent = new Intent(getPackageName() + ".Menu");
						if (exit)
							intent.putExtra("exit_btn", true);
						startActivityForResult(intent, 268435456);
					} else {
						createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
					}	
				}
				// Unlike the keyboard path, check mode here always finishes, so a wrong entry
				// shows the toast and then closes the screen.
				finish();
			}
		}
	};
	
}
