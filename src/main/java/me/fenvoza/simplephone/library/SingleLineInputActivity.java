/*
 * Collects one line of text whose kind comes from the "com.simplephone.outofarea.typeoftext"
 * extra, and returns it to the caller. The kind is compared against localized strings or the
 * literal "kids_name". It picks the header title, the keyboard setup, and the extra key and result
 * code. The show-keyboard preference selects either the system keyboard with a matching input type
 * or the in-app SmsKeyboard, whose state is saved and restored across recreation. The save button
 * in footer slot 2 puts the text in a result Intent and finishes.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard;
import si.torvenia.simplephone.library.R;

/**
 * Used to input a single line of text. Can be used for name, number, username
 * etc.
 * 
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SingleLineInputActivity extends MainPhoneActivity {
	private HeaderBar header;
	private Footer footer;
	private TextView titleView;
	private TextView textInput;
	private SmsKeyboard keyboard;
	private String initialText;
	/**
	 * Required: onCreate and the save listener call equals on it, so the typeoftext extra must be
	 * supplied.
	 */
	private String inputType;
	/**
	 * Optional save-button label; when null the button shows R.string.save.
	 */
	private String confirmText;
	private SharedPreferences prefs;
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_single_line_input);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = prefs.getBoolean("show_help", true);

		// receive the type of text to input and the initial values
		inputType = getIntent().getStringExtra(
				"com.simplephone.outofarea.typeoftext");
		initialText = getIntent().getStringExtra(
				"com.simplephone.outofarea.text");
		confirmText = getIntent().getStringExtra(
				"com.simplephone.outofarea.confirmtext");

		// Footer creation
		footer = new Footer(this);

		// create header
		header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(this.getTheme(),
						R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);

		// Age, queries, kids_name and unknown kinds get an empty title.
		if (inputType.equals(getString(R.string.name))) {
			header.setTitleRes(R.string.name);

		} else if (inputType.equals(getString(R.string.phone_num))) {
			header.setTitleRes(R.string.phone_num);

		} else if (inputType.equals(getString(R.string.carer_username))) {
			header.setTitleRes(R.string.carer_username);
		} else {
			header.setTitle("");
		}

		FooterClickListener footerListener = new FooterClickListener(this);
		// Setup footer buttons
		if (confirmText != null)
			footer.getButton(2).setText(confirmText);
		else
			footer.getButton(2).setText(R.string.save);

		// Slot 2 is the only footer button given a listener here.
		footer.getButton(2).setOnClickListener(footerListener);
		footer.setLineInvisible(0);

		// create text view or edit text
		titleView = (TextView) findViewById(R.id.single_line_text_title);
		titleView.setVisibility(View.GONE);

		textInput = (EditText) findViewById(R.id.single_line_text_area);
		textInput.append(initialText);
		// When true, the in-app keyboard view is hidden and the soft keyboard is forced visible;
		// otherwise an SmsKeyboard is attached to the field and keyboard stays non-null.
		if (prefs.getBoolean(this.getString(R.string.preference_key_settings_show_keyboard),
				getResources().getBoolean(
						R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			findViewById(R.id.sp_keyboard)
					.setVisibility(View.GONE);
			
			// Names are typed in capitals; kinds not listed keep the layout's input type.
			if(inputType.equals(getString(R.string.phone_num)))
				textInput.setInputType(InputType.TYPE_CLASS_PHONE);
			else if (inputType.equals(getString(R.string.name)) || inputType.equals("kids_name"))
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			else if (inputType.equals(getString(R.string.age)) || inputType.equals(getString(R.string.queries)))
				textInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			keyboard = new SmsKeyboard(this, R.id.single_line_text_area);
			keyboard.init();
			keyboard.setCounterEnabled(false);
			
			// Keys are indexed [row][column]; for names, key [2][2] gets the space-key help and
			// [2][3] is hidden.
			if (inputType.equals(getString(R.string.name)) || inputType.equals("kids_name")) {
				((SmsKeyboard.SpecialKey) keyboard.getKeys()[2][2]).imageButton.setOnLongClickListener(PhoneDataHelper
						.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_space, showHelp));
				((SmsKeyboard.SpecialKey) keyboard.getKeys()[2][3]).imageButton.setVisibility(View.INVISIBLE);
			} else if (inputType.equals(getString(R.string.phone_num)) || inputType.equals(getString(R.string.age)) || inputType.equals(getString(R.string.queries))) {
				// Numeric kinds start in NUM_SYMBOLS mode and hide keys [2][0], [2][2] and [2][3],
				// leaving [2][1] with the switch-key help.
				keyboard.setMode(SmsKeyboard.KeyboardMode.NUM_SYMBOLS);

				keyboard.getKeys()[2][0].button.setVisibility(View.INVISIBLE);
				((SmsKeyboard.SpecialKey) keyboard.getKeys()[2][2]).imageButton.setVisibility(View.INVISIBLE);
				((SmsKeyboard.SpecialKey) keyboard.getKeys()[2][3]).imageButton.setVisibility(View.INVISIBLE);
				keyboard.getKeys()[2][1].button.setOnLongClickListener(PhoneDataHelper
						.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_switch, showHelp));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_single_line_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainPhoneActivity
				.unbindDrawables(findViewById(R.id.layout_single_line_root));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// keyboard is null in system-keyboard mode, so there is nothing to restore; restoring
		// happens before super.
		if (keyboard != null)
			keyboard.restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Super saves into the bundle that saveState returns, or into outState unchanged when the
		// in-app keyboard is absent.
		super.onSaveInstanceState(keyboard != null ? keyboard
				.saveState(outState) : outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key so it has no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private static class FooterClickListener implements View.OnClickListener {
		/**
		 * Weak so a late click finds null and returns.
		 */
		private WeakReference<SingleLineInputActivity> activityRef;

		public FooterClickListener(SingleLineInputActivity activity) {
			activityRef = new WeakReference<SingleLineInputActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			if (activityRef.get() == null)
				return;

			Intent i = new Intent();
			SingleLineInputActivity activity = activityRef.get();
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			// Save button: return the entered text according to its type
			if (v.getId() == R.id.footer_btn_2) {
				// if it was a name
				if (activity.inputType.equals(activity.getString(R.string.name))) {
					// Names are uppercased with the default locale, so "anna" returns "ANNA"; the
					// other kinds return the text as typed.
					i.putExtra("NAME",
							activity.textInput.getText().toString()
									.toUpperCase(Locale.getDefault()));
					// Result codes by kind: 6 name, 8 username, 7 number, 77 age, 99 kids_name, 5
					// queries; a kind matching none sets no result but still finishes.
					activity.setResult(6, i);
				} else if (activity.inputType.equals(activity
						.getString(R.string.carer_username))) {
					i.putExtra("USERNAME", activity.textInput.getText()
							.toString());
					activity.setResult(8, i);
				}
				// if it was a phone number
				else if (activity.inputType.equals(activity
						.getString(R.string.phone_num))) {
					i.putExtra("NUMBER", activity.textInput.getText()
							.toString());
					activity.setResult(7, i);
				} else if (activity.inputType.equals(activity
						.getString(R.string.age))) {
					i.putExtra("AGE", activity.textInput.getText().toString());
					// 77 is age
					activity.setResult(77, i);
				} else if (activity.inputType.equals("kids_name")) {
					i.putExtra("KIDS_NAME", activity.textInput.getText()
							.toString());
					// 99 is kids_name
					activity.setResult(99, i);
				} else if (activity.inputType.equals(activity.getString(R.string.queries))) {
					// An empty field yields 0 and "12" yields 12; text that is not an integer or
					// exceeds int range throws NumberFormatException.
					i.putExtra("QUER", activity.textInput.length() > 0 ? Integer.parseInt(activity.textInput.getText().toString()) : 0);
					activity.setResult(5, i);
				}

				// Finishes after every save tap, whether or not a result was set.
				activity.finish();
			}
		}
	}
}
