/*
 * Runs a contact-picking screen on the four-button list base class. onCreate reads three intent
 * flags and styles the header and footer for either a call or an SMS recipient. onResume sets the
 * footer buttons again from the settings and, when fromPhoneButton is true, counts call-log rows
 * to decide whether the calls button shows. loadItems supplies either all contacts or a one-shot
 * search result set by onActivityResult, and onItemSelected routes a tap according to the flags.
 * The nested listener and timer classes hold the activity through weak references, so a pending
 * click or tick does not keep a destroyed activity alive.
 */
package me.fenvoza.simplephone.library;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.FourButtonMainActivity;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;

/**
 * Picks a contact in one of three modes set by the launching intent: place a call (the default),
 * choose an SMS recipient (both extras false), or hand a contact back to a calling app. With IsEditContacts
 * (the contacts setting) a tap opens the contact for editing instead.
 */
public class CallOrRecipientActivity extends FourButtonMainActivity {

	/**
	 * Replaced on every onResume; cancelCallLogTimer stops the old one first so two timers never
	 * toggle the same footer button.
	 */
	private CountDownTimer callLogTimer;
	/**
	 * Defaults to true, so a launch with no extras acts as the call-from-phone screen; with
	 * fromCallApp it picks the branch taken in onItemSelected.
	 */
	private boolean fromPhoneButton = true;
	private boolean fromCallApp = false;
	private boolean editContacts = false;
	/**
	 * Stays -1 until onResume counts the call log.
	 */
	private int callCount = -1;
	private SharedPreferences defaultPrefs;
	private SharedPreferences textPrefs;
	private boolean showHelp = true;
	/**
	 * Empty means list every contact. onActivityResult sets it and loadItems clears it after one
	 * use, so a search filters only the next load.
	 */
	private String searchName = "";

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		fromCallApp = getIntent().getBooleanExtra("me.fenvoza.simplephone.library.IsFromCallApp", false);
		fromPhoneButton = getIntent().getBooleanExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", true);
		editContacts = getIntent().getBooleanExtra("me.fenvoza.simplephone.library.IsEditContacts", false);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		textPrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		showHelp = defaultPrefs.getBoolean("show_help", true);

		// set texts on footer
		HeaderBar header = getHeader();
		Footer footer = getFooter();
		footer.getButton(1).setText(R.string.number);
		footer.getButton(2).setText(R.string.calls);
		header.setTitleIcon(R.drawable.header_icon_call);

		// Only both flags false gives the SMS styling; every other combination, including
		// fromCallApp, takes the green call branch.
		if (!fromPhoneButton && !fromCallApp) {
			// sending an sms

			header.setBackgroundColor(getResources().getColor(
					SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
			header.setTitleRes(R.string.recipient);
			header.setTitleIcon(R.drawable.header_icon_text);
			header.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
			header.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));
			header.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
			header.getButtons()[1].setBackgroundResource(R.drawable.btn_red);
			header.getButtons()[0].setOnClickListener(searchListener);
			header.getButtons()[1].setOnClickListener(addListener);
			header.getButtons()[0].setPadding(10, 10, 10, 10);
			header.getButtons()[1].setPadding(10, 10, 10, 10);

			getFooter().enableButton(1, false);
			getFooter().disableButton(2, false);
			footer.updateHelpListener(false);
			setUseSms(true);

		} else {
			// getting ready for a call

			header.setBackgroundColor(getResources().getColor(
					SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green)));
			header.setTitleRes(R.string.call);
			header.setMode(2);
			header.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
			header.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));
			header.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
			header.getButtons()[1].setBackgroundResource(R.drawable.btn_red);
			header.getButtons()[0].setOnClickListener(searchListener);
			header.getButtons()[1].setOnClickListener(addListener);
			header.getButtons()[0].setPadding(10, 10, 10, 10);
			header.getButtons()[1].setPadding(10, 10, 10, 10);
		}

		setShowPhotos(true);

		// The showHelp value is read once in onCreate, so a changed show_help setting only applies
		// to these long-click listeners after the activity is created again.
		footer.getButton(0).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_next, showHelp));
		footer.getButton(1).setOnClickListener(new ButtonClickHandler(this, 1));
		footer.getButton(1).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_num_man, showHelp));
		footer.getButton(2).setOnClickListener(new ButtonClickHandler(this, 2));
		footer.getButton(2).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_calls, showHelp));

		Button[] buttons = getButtons();
		for (Button button : buttons)
			button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_contact, showHelp));

	}

	@Override
	protected void setupViews() {

	}

	@Override
	protected void onResume() {
		super.onResume();

		View mainlayout = findViewById(R.id.layout_four_button_main_root);
		adjustTextSizes(mainlayout);

		// check if visible or not
		if (fromCallApp || !defaultPrefs.getBoolean(getApplicationContext().getPackageName() + getString(R.string.preference_key_settings_show_dialer), true)) {
			getFooter().disableButton(1, false);
		} else {
			boolean advanced = defaultPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true);
			if (advanced)
				getFooter().enableButton(1, false);
			else
				getFooter().disableButton(1, false);
		}

		// When fromPhoneButton is false, the calls button keeps whatever state onCreate gave it.
		if (fromPhoneButton) {

			Uri uri = CallLog.Calls.CONTENT_URI;
			ContentResolver cr = getContentResolver();
			// A null projection fetches every column, but only the row count is used before the
			// cursor is closed.
			Cursor cs = cr.query(uri, null, null, null, null);

			callCount = cs.getCount();
			cs.close();

			// Besides stopping the old timer, this disables the calls button until the count check
			// below can enable it again.
			cancelCallLogTimer();

			// onTick is empty, so only onFinish matters: the button text flips every 4000 ms.
			callLogTimer = new CallLogCountTimer(this, 4000L, 1000L);

			// show the calls button only if the call log has entries
			if (callCount > 0) {
				getFooter().enableButton(2, true);
				callLogTimer.start();
			} else {
				getFooter().disableButton(2, false);
				callLogTimer.cancel();
			}

		}

	}

	private void cancelCallLogTimer() {
		if (callLogTimer != null) {
			callLogTimer.cancel();
			callLogTimer = null;
		}
		getFooter().disableButton(2, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainPhoneActivity.unbindDrawables(findViewById(R.id.layout_four_button_main_root));
	}

	@Override
	protected ArrayList<SimpleListable> loadItems() {
		ArrayList<SimpleListable> list = new ArrayList<SimpleListable>();

		// compareTo returning 0 means searchName is exactly the empty string.
		if (searchName.compareTo("") == 0) {
			HeaderBar header = getHeader();
			list.addAll(PhoneDataHelper.getContacts(this, true, true));
			// Fewer than nine contacts sets header mode 0 and nine or more sets mode 2; the search
			// path leaves the mode unchanged.
			if (list.size() < 9) {
				header.setMode(0);
			} else {
				header.setMode(2);
			}
		} else {
			list.addAll(PhoneDataHelper.searchContacts(this, true, true, searchName));
		}
		// The add-new entry, with an empty number, is always last; onItemSelected tells it apart
		// from contacts by this position.
		list.add(new Contact(getString(R.string.add_new), ""));

		searchName = "";
		return list;
	}

	@Override
	protected void onItemSelected(View view, int listIndex) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		// The cast holds because loadItems only adds Contact objects.
		Contact contact = (Contact) getItems().get(listIndex);

		// Any index except the last is a real contact.
		if (listIndex != getItems().size() - 1 || getItems().size() <= 0) {

			// editContacts is checked first, so in edit mode a tap never calls, picks or returns a
			// contact.
			if (editContacts) {
				// the edit screen takes the place in the full list, which a search result is not
				int index = 0;
				// Linear search by ID. If the contact is third in the full list, the loop breaks
				// with index 2; with no match, index ends equal to the list size.
				for (Contact c : PhoneDataHelper.getContacts(this, true, true)) {
					if (c.getID() == contact.getID())
						break;
					index++;
				}
				Intent edit = new Intent(getApplicationContext(), ContactEditActivity.class);
				edit.putExtra("carerListActivity_index", index);
				edit.putExtra("carerListactivity_menu", true);
				startActivity(edit);
			} else if (fromPhoneButton) {
				Intent callNumber = new Intent("android.intent.action.CALL");
				callNumber.setData(Uri.parse("tel:" + contact.getNumber()));
				String formattedNum = PhoneNumberUtils.formatNumber(contact.getNumber());
				// The formatted number is committed synchronously before the CALL intent starts;
				// ACTION_CALL needs the CALL_PHONE permission.
				defaultPrefs.edit().putString("custom_caller_outgoing_phone_num", formattedNum).commit();
				startActivity(callNumber);
			} else if (!fromPhoneButton && !fromCallApp) {
				// The recipient travels through text prefs, and the broadcast carries only its
				// action. Both commits happen before sendBroadcast, so receivers can read the
				// values.
				textPrefs.edit().putString("recepient_name", contact.getName()).commit();
				textPrefs.edit().putString("recepient_number", contact.getNumber()).commit();

				// send result
				Intent getRecipientData = new Intent();
				getRecipientData.setAction("get.recipient.data");
				CallOrRecipientActivity.this.sendBroadcast(getRecipientData);

				finish();
			} else if (!fromPhoneButton && fromCallApp) {
				// send result
				Intent output = new Intent();
				// Name and number are joined with a colon, e.g. "Ann:5551234", and returned with
				// result code 123456.
				output.putExtra("contactData", contact.getName() + ":" + contact.getNumber());
				setResult(123456, output);
				finish();
			}

		} else {
			// The add-new entry opens the contact editor with index -1, the same extra addListener
			// sends.
			Intent edit = new Intent(getApplicationContext(), ContactEditActivity.class);
			int index = listIndex;
			int carerCount = 0;
			for (int i = 0; i < getItems().size(); i++) {
				if (((Contact) getItems().get(i)).isCarer()) {
					carerCount++;
				}
			}

			if (getApplicationContext().getPackageName().equals("me.fenvoza.simplephone.incar") || carerCount >= 4) {
				index = listIndex - 4;
			}

			edit.putExtra("carerListActivity_index", -1);
			startActivity(edit);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is swallowed only when picking for another app; in other cases the base
		// class handles it.
		if (fromCallApp && keyCode == KeyEvent.KEYCODE_MENU) {
			// don't show the menu
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Mode 1 opens the dialer and mode 2 opens the call diary. If the activity has already been
	 * collected, a click only gives haptic feedback.
	 */
	private static class ButtonClickHandler implements OnClickListener {

		private int mode;
		private WeakReference<CallOrRecipientActivity> activityRef;

		public ButtonClickHandler(CallOrRecipientActivity c, int mode) {
			activityRef = new WeakReference<CallOrRecipientActivity>(c);
			this.mode = mode;
		}

		@Override
		public void onClick(View v) {

			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			CallOrRecipientActivity activity = activityRef.get();

			if (activity != null) {
				switch (mode) {
				case 1:
					Intent dialer = new Intent(activity.getApplicationContext(), DialerActivity.class);
					// Outside phone-button mode, the dialer is flagged for SMS and this screen
					// finishes. finish() does not stop the startActivity call below from running.
					if (!activity.fromPhoneButton) {
						dialer.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SMS");
						dialer.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "sms");
						activity.finish();
					}
					activity.startActivity(dialer);
					break;
				case 2:
					activity.startActivity(new Intent(activity.getApplicationContext(), CallDiary.class));
					break;

				}
			}
		}
	}

	// alternates the calls button between its label and the call log count
	private static class CallLogCountTimer extends CountDownTimer {

		private String text = null;
		private int count = -1;
		private boolean showingCount = false;
		private WeakReference<CallOrRecipientActivity> activityRef;

		public CallLogCountTimer(CallOrRecipientActivity activity, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			activityRef = new WeakReference<CallOrRecipientActivity>(activity);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			CallOrRecipientActivity activity = activityRef.get();
			if (activity != null) {
				// The count is queried once per timer instance; onResume makes a new timer, so
				// each resume picks up a fresh count.
				if (count == -1) {
					Uri uri = CallLog.Calls.CONTENT_URI;
					ContentResolver cr = activity.getContentResolver();
					Cursor cs = cr.query(uri, null, null, null, null);
					count = cs.getCount();
					cs.close();
				}
				if (!showingCount) {
					showingCount = true;
					if (text == null)
						text = "" + count;
					activity.getFooter().getButton(2).setText(text);
				} else {
					showingCount = false;
					activity.getFooter().getButton(2).setText(R.string.calls);
				}
				// Restarting from onFinish makes the timer loop until it is cancelled or the
				// activity is collected.
				this.start();
			}
		}
	}

	/**
	 * Request code that onActivityResult uses to recognise the search screen's reply.
	 */
	private final static int NAME_SEARCH_REQUEST = 1991;

	OnClickListener addListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent edit = new Intent(getApplicationContext(), ContactEditActivity.class);
			edit.putExtra("carerListActivity_index", -1);
			startActivity(edit);
		}
	};

	/**
	 * Opens a single-line input titled with the name string, with an empty starting text and a
	 * search confirm button. The result comes back through onActivityResult.
	 */
	OnClickListener searchListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent search = new Intent(getApplicationContext(), SingleLineInputActivity.class);
			search.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.name));// title
			search.putExtra("com.simplephone.outofarea.text", "");
			search.putExtra("com.simplephone.outofarea.confirmtext", getString(R.string.search));// button
																					// text
			startActivityForResult(search, NAME_SEARCH_REQUEST);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case (NAME_SEARCH_REQUEST):
			// Only result code 6 sets the search term; any other result leaves searchName as it
			// was.
			if (resultCode == 6) {
				searchName = intent.getStringExtra("NAME");
			}
			break;
		}
	}
}
