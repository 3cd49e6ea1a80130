/*
 * Lets the user type text and send it by email. onCreate builds the header, footer and input
 * field, then turns footer button 2 into a send button whose ClickListener packs the typed text
 * into an email intent and closes the screen. Typing goes either through the system soft keyboard
 * or through an in-app SmsKeyboard bound to the email field, and a stored preference picks which.
 * The show_help preference is read once in onCreate and handed to the help long-click listener.
 */
package me.fenvoza.library.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard.SpecialKey;
import si.torvenia.simplephone.library.R;

public class GetDocsActivity extends MainPhoneActivity {
	private Footer footer;
	private EditText editEmail;
	private SharedPreferences defaultPreferences;
	/**
	 * Defaults to true and is overwritten from preferences in onCreate before any help listener is
	 * built.
	 */
	private boolean showHelp = true;
	/**
	 * Stays null when the system soft keyboard is chosen, so any code touching it must allow for
	 * that.
	 */
	private SmsKeyboard keyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_docs);

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.showHelp = defaultPreferences.getBoolean("show_help", true);

		// ****** HEADER BAR ***********/
		HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.get_docs);

		// ****** FOOTER BUTTONS ***********/
		footer = new Footer(this);
		// check orientation for landscape or portrait mode
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.setLineGone(0);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.setLineInvisible(0);
		}

		// send button
		footer.getButton(2).setText(R.string.send);
		footer.getButton(2).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));

		// The listener holds this activity weakly, so a click that arrives after the activity is
		// gone does nothing.
		ClickListener cl = new ClickListener(this);
		footer.getButton(2).setOnClickListener(cl);

		// Help long-clicks are attached only when the package name starts with this prefix.
		// Otherwise the footer back button's long-click is cleared.
		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			// set long click listener
			footer.getButton(2).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_getdocs_sendemail, showHelp));
		} else {
			footer.getBackButton().setOnLongClickListener(null);
		}
		editEmail = (EditText) findViewById(R.id.et_email_input_text);
		// When the stored flag (defaulting to the resource value) is true, the system keyboard is
		// forced visible and the in-app keyboard layout is removed; otherwise SmsKeyboard types
		// into et_email_input_text.
		if (defaultPreferences.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", this.getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);
		} else {

			// setup keyboard
			keyboard = new SmsKeyboard(this, R.id.et_email_input_text);
			// init runs first; then the character counter is turned off, earlier typed state is
			// restored from savedInstanceState, and the key at row 2, column 3 has its image
			// button hidden.
			keyboard.init();
			keyboard.setCounterEnabled(false);
			// Restore
			keyboard.restoreState(savedInstanceState);
			((SpecialKey) keyboard.getKeys()[2][3]).imageButton.setVisibility(View.GONE);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rescales the text under the root view on every return to the foreground, not only on
		// creation.
		adjustTextSizes(findViewById(R.id.get_docs_root));
	}

	private static class ClickListener implements OnClickListener {
		private WeakReference<GetDocsActivity> activityRef;

		public ClickListener(GetDocsActivity activity) {
			activityRef = new WeakReference<GetDocsActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			GetDocsActivity activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Only the send button's id is handled, and this listener is attached to no other
				// view here.
				if (v.getId() == R.id.footer_btn_2) {

					Intent getDocs = new Intent(Intent.ACTION_SEND);
					// The rfc822 MIME type limits the chooser to apps that handle email messages.
					getDocs.setType("message/rfc822");
					getDocs.putExtra(Intent.EXTRA_EMAIL, new String[] { "docs@vendor.example" });
					// The subject carries the running package name, so each app using this screen
					// sends its own subject.
					getDocs.putExtra(Intent.EXTRA_SUBJECT, "GET DOCS " + activity.getPackageName());
					getDocs.putExtra(Intent.EXTRA_TEXT, activity.editEmail.getText().toString());
					try {
						// If no app can take the chooser intent, a short toast reports it instead.
						activity.startActivity(Intent.createChooser(getDocs, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						activity.createCustomToast(R.string.no_email_app, Toast.LENGTH_SHORT);
					}
					// The screen closes whether the chooser started or the toast was shown.
					activity.finish();
				}
			}
		}
	}

}
