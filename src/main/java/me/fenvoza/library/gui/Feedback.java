/*
 * Collects a feedback message and sends it through ACRA's ErrorReporter. The text is edited in
 * WriteFeedback, opened by tapping the field, and comes back through onActivityResult. On Send,
 * empty or blank text only shows a toast. Otherwise the message, and optionally the device's
 * account names that look like email addresses, are added as custom report data. A freshly thrown
 * and caught exception is then reported and the screen closes.
 */
package me.fenvoza.library.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.common.library.R;

import org.acra.ErrorReporter;

public class Feedback extends MainPhoneActivity {

	/**
	 * The request code and result code must both match in onActivityResult; FEEDBACK_REQUEST_TEXT
	 * is the extra key used in both directions.
	 */
	public static final int FEEDBACK_REQUEST_TEXT_CODE = 31193;
	public static final int FEEDBACK_REQUEST_TEXT_OK = 311931;
	public static final String FEEDBACK_REQUEST_TEXT = "com.simplephone.fenvoza.feedbackText";

	private SharedPreferences defaultPreferences;

	private CheckBox screen;
	private CheckBox mail;
	private EditText input;

	private Footer footer;

	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The show_help preference, read once here, is passed to each help long-click listener.
		showHelp = defaultPreferences.getBoolean("show_help", true);

		HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.feedback_long);

		footer = new Footer(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			footer.setLineGone(0);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			footer.setLineInvisible(0);

		footer.getButton(2).setText(R.string.send);
		footer.getButton(2).setBackgroundResource(SetTheme.getAttributeID(this.getTheme(), R.attr.btnyellow));

		screen = (CheckBox) findViewById(R.id.sendScreen);
		mail = (CheckBox) findViewById(R.id.sendMail);
		input = (EditText) findViewById(R.id.feedbackText);

		ClickListener click = new ClickListener(this);
		footer.getButton(2).setOnClickListener(click);
		input.setOnClickListener(click);

		// Help long-clicks are attached only when the package name starts with this prefix;
		// otherwise the back button's long-click listener is removed.
		if (this.getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			footer.getButton(2).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_send_feedback, showHelp));

			screen.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_send_feedback_screen, showHelp));
			mail.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_send_feedback_mail, showHelp));
		} else {

			footer.getBackButton().setOnLongClickListener(null);
		}

		final float scale = getResources().getDisplayMetrics().density;
		// add padding to the left for better layout
		mail.setPadding(mail.getPaddingLeft() + (int) (80 + 10.0f * scale), mail.getPaddingTop(), mail.getPaddingRight(), mail.getPaddingBottom());
		screen.setPadding((int) (80 + 10.0f * scale) + screen.getPaddingLeft(), screen.getPaddingTop(), screen.getPaddingRight(), screen.getPaddingBottom());

		// hide screen CheckBox
		screen.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		adjustTextSizes(findViewById(R.id.feedback_root));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FEEDBACK_REQUEST_TEXT_CODE && resultCode == FEEDBACK_REQUEST_TEXT_OK) {
			// Replaces the field with the text edited in WriteFeedback.
			input.setText(data.getStringExtra(FEEDBACK_REQUEST_TEXT));
		}

	}

	// block the menu key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private static class ClickListener implements View.OnClickListener {

		private WeakReference<Feedback> owner;

		public ClickListener(Feedback owner) {
			this.owner = new WeakReference<Feedback>(owner);
		}

		@Override
		public void onClick(View v) {
			Feedback owner = this.owner.get();
			if (owner != null) {

				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_2) {
					String message = owner.input.getText().toString();
					// Whitespace-only text counts as empty; the toast shows and the screen stays
					// open.
					if (message.trim().equals("")) {
						owner.createCustomToast(R.string.no_feedback, Toast.LENGTH_LONG);
					} else {
						ErrorReporter.getInstance().putCustomData("Feedback:", message);

						if (owner.screen.isChecked()) {
							new SendScreen().execute("");
						}

						if (owner.mail.isChecked()) {

							Pattern emailPattern = Patterns.EMAIL_ADDRESS;

							// Every account whose name matches Patterns.EMAIL_ADDRESS is written
							// under the same "Email address:" key.
							Account[] accounts = AccountManager.get(v.getContext()).getAccounts();
							for (Account account : accounts) {
								if (emailPattern.matcher(account.name).matches()) {
									ErrorReporter.getInstance().putCustomData("Email address:", account.name);
								}
							}
						}

						try {
							// Thrown only to get an exception for handleException, which sends the
							// report together with the custom data added above.
							throw new Exception();
						} catch (Exception e) {
							// send report to developer
							ErrorReporter.getInstance().handleException(e);

							owner.finish();
						}
					}
				} else if (v.getId() == R.id.feedbackText) {
					// Passes the current text so WriteFeedback starts from it.
					Intent i = new Intent(owner, WriteFeedback.class);
					i.putExtra(FEEDBACK_REQUEST_TEXT, owner.input.getText().toString());
					owner.startActivityForResult(i, FEEDBACK_REQUEST_TEXT_CODE);
				}
			}
		}
	}
}
