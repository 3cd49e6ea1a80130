/*
 * Edits one text and hands it back: the caller's text is appended into the input field, the user
 * edits it with the system or the built-in keyboard, and the footer OK button returns it and
 * closes. Leaving any other way, such as back, sets no result here.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard;
import si.torvenia.simplephone.library.R;

/**
 * Text input for the feedback message. Receives the current text in Feedback.FEEDBACK_REQUEST_TEXT
 * and returns the edited text the same way with the result Feedback.FEEDBACK_REQUEST_TEXT_OK.
 */
public class WriteFeedback extends MainPhoneActivity {
	private EditText textInput;
	/**
	 * Read once in onCreate to choose the keyboard.
	 */
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_docs);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleRes(R.string.feedback_long);

		Footer footer = new Footer(this);
		footer.setLineInvisible(0);
		footer.getButton(2).setText(R.string.ok);
		footer.getButton(2).setOnClickListener(new FooterClickListener(this));

		textInput = (EditText) findViewById(R.id.et_email_input_text);
		// append puts the caller's text after whatever the layout already holds instead of
		// replacing it.
		textInput.append(getIntent().getStringExtra(Feedback.FEEDBACK_REQUEST_TEXT));
		// The system keyboard when the show-keyboard preference is on, otherwise the built-in one.
		if (prefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			// The system keyboard is forced visible and the built-in keyboard view is removed from
			// the layout with GONE.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);
		} else {
			// Bound to the same field by id, so its keys type into textInput.
			SmsKeyboard keyboard = new SmsKeyboard(this, R.id.et_email_input_text);
			keyboard.init();
			// Counter turned off; the key at index [2][3] is then hidden but still takes its
			// space, since it is INVISIBLE rather than GONE.
			keyboard.setCounterEnabled(false);
			((SmsKeyboard.SpecialKey) keyboard.getKeys()[2][3]).imageButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.get_docs_root));
	}

	/**
	 * Static with a weak reference, so the listener does not keep the activity alive after it is
	 * destroyed.
	 */
	private static class FooterClickListener implements View.OnClickListener {
		private WeakReference<WriteFeedback> activityRef;

		public FooterClickListener(WriteFeedback activity) {
			activityRef = new WeakReference<WriteFeedback>(activity);
		}

		@Override
		public void onClick(View v) {
			WriteFeedback activity = activityRef.get();
			// The activity may already be collected; the click is then ignored.
			if (activity == null)
				return;

			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			Intent i = new Intent();
			// The text goes back under the same extra key it came in with, and the result code is
			// FEEDBACK_REQUEST_TEXT_OK rather than RESULT_OK, so the caller must check for that
			// code.
			i.putExtra(Feedback.FEEDBACK_REQUEST_TEXT, activity.textInput.getText().toString());
			activity.setResult(Feedback.FEEDBACK_REQUEST_TEXT_OK, i);
			activity.finish();
		}
	}
}
