/*
 * Shows a message composer where the user picks a recipient and edits a message text, both kept in
 * the "prefs.text.msgs.simple" preferences so they survive moves between screens. Tapping the
 * message opens SmsSenderActivity and registers a one-shot receiver for "get.message.text", which
 * reloads the stored text. The "get.recipient.data" receiver stays registered for the activity's
 * lifetime and refreshes the recipient label. The send button hands the text and number to
 * MessageAPI over SMS, clears the stored preferences and closes. Static fields let the static
 * receiver and updateRecipientLabel reach the current screen, so onCreate must run before either
 * is used.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class AdvancedMessageActivity extends MainPhoneActivity {
	private Footer footer;
	private HeaderBar header;
	private TextView messageView;
	/**
	 * Static so that updateRecipientLabel and advancedModeReceiver, both static, can set its text;
	 * it holds the view of the most recently created instance.
	 */
	private static TextView recipientView;
	private Button sendButton;
	private Button receivedButton;
	/**
	 * Static store shared with the click listener and both receivers; it is assigned only in
	 * onCreate, so static callers need an instance to have been created first.
	 */
	private static SharedPreferences prefs;
	private SharedPreferences defaultPrefs;
	private String messageText = "";
	/**
	 * Number the send button uses; onCreate and updateRecipientLabel each reload it from prefs.
	 */
	private static String recipientNumber = "";
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_advanced);

		// Fills the predefined messages into their own private preference file before the screen
		// is built.
		PhoneDataHelper.initPredefinedMessages(getSharedPreferences(
				"me.fenvoza.simplephone.preferences.PredefinedMessages",
				MODE_PRIVATE), getResources());

		// Mode 0 is MODE_PRIVATE; this file holds the draft under "text_message_advanced" and the
		// recipient under "recepient_number" and "recepient_name".
		prefs = getSharedPreferences("prefs.text.msgs.simple", 0);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPrefs.getBoolean("show_help", true);

		header = new HeaderBar(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_text);
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(this.getTheme(),
						R.attr.sc_dark_yellow)));
		header.setTitle(getString(R.string.text_message).toUpperCase(
				Locale.getDefault()));
		// Footer
		footer = new Footer(this);
		// Button 1 is disabled, button 0 sends, button 2 opens received messages, and button 3
		// closes the screen through the shared click listener.
		footer.disableButton(1, true);

		receivedButton = footer.getButton(2);
		receivedButton.setText(R.string.received);

		sendButton = footer.getButton(0);
		sendButton.setText(R.string.send);

		messageView = (TextView) findViewById(R.id.et_message);
		recipientView = (TextView) findViewById(R.id.et_recipient);
		recipientView.setSelected(true);

		messageText = prefs.getString("text_message_advanced", "");
		recipientNumber = prefs.getString("recepient_number", "");

		// Both branches use bold italic; a later reload through messageReceiver switches stored
		// text to plain bold.
		if (messageText != null && !messageText.equals("")) {
			messageView.setText(messageText);
			messageView.setTypeface(null, Typeface.BOLD_ITALIC);

		} else {
			messageView.setText(this.getString(R.string.press_to_edit));
			messageView.setTypeface(null, Typeface.BOLD_ITALIC);
		}

		// Label precedence is stored name, then stored number, then a prompt; onResume then
		// replaces it with the contact lookup done in updateRecipientLabel.
		if (!prefs.getString("recepient_name", "").equals("")) {
			recipientView
					.setText(prefs.getString("recepient_name", ""));

		} else if (!prefs.getString("recepient_number", "")
				.equals("")) {

			recipientView
					.setText(prefs.getString("recepient_number", ""));

		} else {
			recipientView.setText(R.string.press_to_edit_recipient);
		}

		// Button Click Listeners
		ViewClickListener clickListener = new ViewClickListener(this);
		sendButton.setOnClickListener(clickListener);
		messageView.setOnClickListener(clickListener);
		recipientView.setOnClickListener(clickListener);
		receivedButton.setOnClickListener(clickListener);

		// Help Button Click Listener
		sendButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,
				R.string.btn_help_send_msg_this_num, showHelp));
		messageView.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,
				R.string.btn_help_send_msg_this_num, showHelp));
		recipientView.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,
				R.string.btn_help_select_contact, showHelp));
		receivedButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,
				R.string.btn_help_received_messages, showHelp));

		// Paired with the unregister call in onDestroy.
		registerReceiver(
				advancedModeReceiver,
				new IntentFilter("get.recipient.data"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.messages_advanced_root));
		// Runs on every return to the screen, so a number stored by CallOrRecipientActivity
		// appears without a broadcast.
		updateRecipientLabel(this.getApplicationContext());
	}

	private static class ViewClickListener implements View.OnClickListener {
		/**
		 * Weak so a late click finds null and returns instead of keeping a finished activity
		 * alive.
		 */
		private WeakReference<AdvancedMessageActivity> activityRef;

		public ViewClickListener(AdvancedMessageActivity activity) {
			activityRef = new WeakReference<AdvancedMessageActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			AdvancedMessageActivity activity = activityRef.get();
			if (activity == null)
				return;

			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			if (v.getId() == R.id.et_recipient) {
				Intent i = new Intent(activity,
						CallOrRecipientActivity.class);
				// The false extra marks this launch as a recipient pick for a message; 25848 is
				// the request code.
				i.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
				activity.startActivityForResult(i,
						25848);

			} else if (v.getId() == R.id.et_message) {
				// Registering a receiver for the callback with the edited
				// message text
				activity.registerReceiver(activity.messageReceiver,
						new IntentFilter(
								"get.message.text"));

				// The receiver unregisters itself on its first broadcast, so each tap arms it for
				// one reload.
				activity.startActivity(new Intent(activity,
						SmsSenderActivity.class));

			} else if (v.getId() == R.id.footer_btn_0) {
				// Both values must be non-empty; while the prompt is shown messageText stays "",
				// so a toast appears instead of sending.
				if (!activity.messageText.equals("")
						&& !recipientNumber
								.equals("")) {

					// send
					new MessageAPI(activity.getApplicationContext()).send(activity.messageText, recipientNumber, MessageAPI.Transport.SMS);

					// Clear the stored message and recipient
					prefs.edit().clear().commit();

					// Because the store was cleared first, the next composer opens with both
					// prompts.
					activity.finish();

				} else {
					activity.createCustomToast(
							R.string.you_didnt_select_all_data,
							Toast.LENGTH_LONG);
				}
			} else if (v.getId() == R.id.footer_btn_2) {

				// Finishing first keeps this screen off the back stack under MessagesRead.
				activity.finish();
				activity.startActivity(new Intent(activity,
						MessagesRead.class));

			} else if (v.getId() == R.id.footer_btn_3) {
				activity.finish();
			}
		}
	}

	/**
	 * Routes on the advanced-mode setting, which defaults to true: advanced mode refreshes this
	 * screen's label, otherwise SimpleMessagesActivity reloads its recipient and predefined
	 * messages.
	 */
	public static BroadcastReceiver advancedModeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			if (prefs.getBoolean(context.getString(R.string.preference_key_settings_advanced_mode), true)) {
				updateRecipientLabel(context);
			} else {
				SimpleMessagesActivity.refreshRecipient();
				SimpleMessagesActivity.getPredefinedMessages(context, true);
			}
		}
	};

	// Recipient label transform for advanced mode
	public static void updateRecipientLabel(Context context) {
		// Reads the static prefs, so an instance must have run onCreate.
		recipientNumber = prefs.getString("recepient_number", "");
		String caller = "";
		if (recipientNumber != null && !recipientNumber.equals("")) {
			// A found contact name is uppercased; for example a number with no matching contact
			// leaves caller empty and the raw number is shown.
			caller = PhoneDataHelper.getContactDisplayName(
					context, recipientNumber, true).toUpperCase(
					Locale.getDefault());
		}
		if (recipientNumber.equals("")) {
			recipientView.setText(R.string.press_to_edit_recipient);
		} else if (!caller.equals("")) {
			recipientView.setText(caller);
		} else {
			recipientView.setText(recipientNumber);
		}
	}

	/**
	 * Reloads the draft that SmsSenderActivity stored, then removes itself.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			messageView = (TextView) findViewById(R.id.et_message);

			// A missing key resets to the empty draft and italic prompt, which makes the send
			// button refuse.
			if (prefs
					.contains("text_message_advanced")) {

				AdvancedMessageActivity.this.messageText = prefs
						.getString(
								"text_message_advanced",
								"");
				messageView.setText(messageText);
				messageView.setTypeface(null, Typeface.BOLD);
			} else {
				messageText = "";
				messageView
						.setText(AdvancedMessageActivity.this
								.getString(R.string.press_to_edit));
				messageView.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			// Removing itself lets the next tap on the message register it again without a
			// duplicate.
			unregisterReceiver(this);
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only advancedModeReceiver is removed here; messageReceiver removes itself in its
		// onReceive.
		unregisterReceiver(advancedModeReceiver);
	}
}
