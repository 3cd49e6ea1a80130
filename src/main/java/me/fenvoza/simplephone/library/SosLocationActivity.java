/*
 * Shows a ten-second countdown screen. In "SOS" or "Location" mode, when the countdown runs out it
 * sends a text built by LocationMessage, unless the user first picks another contact, pages on,
 * closes the screen or opens the message composer. onCreate reads the mode from the launching
 * intent, loads contacts and calls setMode. setMode builds either the simple SOS layout or the
 * four-slot contact list and starts the single SosCountdownTimer. Contact and footer clicks change
 * phoneNumber or pageIndex and restart that same timer. When the timer finishes, onFinish builds
 * the location text, then sends it through sendMessage or hands it to DialerActivity, sets a
 * result code and finishes; the timer and listeners reach the activity's fields through weak
 * references.
 */
package me.fenvoza.simplephone.library;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LibConstants;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.ImageFetcher;
import me.fenvoza.library.gui.LocationMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.phone.common.R;

public class SosLocationActivity extends MainPhoneActivity {

	/**
	 * Seconds left until the countdown ends and the message is sent.
	 */
	private int secondsLeft = 10;

	/**
	 * Stage of the SOS screen: 0 shows the simple SOS countdown, 1 shows the
	 * contact list.
	 */
	private int sosStage = 0;

	/**
	 * Fetched from the system each time a location message is built, in the number-button handler
	 * and in onFinish, and passed to LocationMessage.
	 */
	private LocationManager locationManager;

	/**
	 * Set only by the number button; once true, a countdown that is later restarted and runs out
	 * opens DialerActivity instead of sending silently.
	 */
	private boolean openComposer = false;
	/**
	 * Text handed to sendMessage or DialerActivity; cleared before each rebuild and replaced by
	 * the fallback text when LocationMessage returns "Unknown".
	 */
	private String locationMessage = "";
	/**
	 * One timer instance that is cancelled and started again rather than recreated, so every
	 * restart runs the full duration given in onCreate.
	 */
	private CountDownTimer countdownTimer;

	/**
	 * Entries of the contact-list screen, addressed by absolute index; the slot showing index i is
	 * i % 4.
	 */
	private ArrayList<SimpleListable> contacts;
	/**
	 * Recipients of the SOS broadcast; filled only in setupSosLayout, and sendMessage sends
	 * nothing in SOS mode while it is null or empty.
	 */
	private ArrayList<SimpleListable> sosContacts;
	/**
	 * Absolute index of the first contact on the current page; moves in steps of
	 * contactButtons.length and wraps to 0 in the Next handler.
	 */
	private int pageIndex = 0;
	/**
	 * Gates enabling the Next button in fillContactButtons; while it is false that method never
	 * enables Next.
	 */
	private boolean showNextButton = false;

	/**
	 * Recreated with each contact-list layout and used by loadContactImage for both file and
	 * system photos.
	 */
	private ImageFetcher imageFetcher;

	/**
	 * Four parallel per-slot arrays; buttons, images and labels are looked up in
	 * setupLocationLayout, layouts in initContactLayouts.
	 */
	private Button[] contactButtons;
	private RelativeLayout[] contactLayouts;
	private ImageView[] contactImages;
	private TextView[] contactLabels;

	/**
	 * Receiver of the Location message and the number saved for a repeated search; it defaults to
	 * the first contact and is changed by contact clicks and the Next handler.
	 */
	private String phoneNumber;
	/**
	 * Compared with "Location" and "SOS" throughout; any other value makes setMode build no layout
	 * and start no timer.
	 */
	private String mode;

	private Button closeButton;
	/**
	 * Points at sos_text on the simple SOS layout or cntdwn on the contact list; onTick and
	 * onFinish write the remaining seconds into it.
	 */
	private TextView countdownText;

	/**
	 * Exists only on the simple SOS layout.
	 */
	private HeaderBar header;
	/**
	 * Footer of the contact-list layout: slot 0 hidden, slot 1 the number button, slot 2 Next.
	 */
	private Footer buttonBar;

	/**
	 * Header views of the contact-list layout, recoloured and retitled per mode in setMode.
	 */
	private LinearLayout headerLayout;
	private TextView headerText;
	private SharedPreferences prefs;
	/**
	 * Read once in onCreate from "show_help" and passed to every help long-click listener the
	 * layouts create.
	 */
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: prefs and mode must be set and the timer and contacts created before
		// setMode starts the countdown and reads contacts.get(0).
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = prefs.getBoolean("show_help", true);
		mode = getIntent().getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT);

		// 10 000 ms in total with one tick per second; secondsLeft mirrors this and is reset to 10
		// before each restart so the display matches.
		countdownTimer = new SosCountdownTimer(this, secondsLeft * 1000, 1000);
		contacts = loadContacts();

		Log.e("SOS", "start SOS screen");
		setMode();
	}

	/**
	 * Builds the layout for the current mode and stage and starts the countdown; rotation calls it
	 * again because setContentView replaces every view.
	 */
	private void setMode() {

		Log.d("SOS", "SET MODE");
		if (mode.equals("Location")) {
			setupLocationLayout();
			headerLayout.setBackgroundColor(getResources().getColor(
					SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				headerText.setText(getString(R.string.locate));
			}
			headerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.header_icon_locate, 0, 0, 0);
			startCountdown(); // begin countdown
		} else if (mode.equals("SOS")) {
			if (sosStage == 0) { // sos screen
				setupSosLayout();
				// Only preselects a number; the stage-0 broadcast goes to sosContacts, not to this
				// number.
				if (contacts.size() > 0)
					phoneNumber = ((Contact) contacts.get(0)).getNumber();
				countdownTimer.start();
			} else { // contact list screen
				// Stage 1 reuses the contact-list layout, recoloured red and titled for SOS.
				setupLocationLayout();
				headerLayout.setBackgroundColor(getResources().getColor(R.color.sc_dark_red));
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					headerText.setText(getString(R.string.sos));
				startCountdown(); // begin SOS countdown
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The running countdown is dropped and setMode starts a fresh 10 seconds, so rotating the
		// phone delays sending.
		countdownTimer.cancel();
		secondsLeft = 10;
		setMode();
		// Only the contact-list screens have contact slots and a footer; the stage-0 SOS layout
		// has neither, so this block is skipped there.
		if ((mode.equals("SOS") && sosStage == 1) || (mode.equals("Location"))) {
			refreshContacts();
			// The dialer preference key is prefixed with the package name; when the setting is
			// off, footer button 1 (the number button) is disabled.
			if (!prefs.getBoolean(getApplicationContext().getPackageName() + getString(R.string.preference_key_settings_show_dialer), true)) {
				buttonBar.disableButton(1, false);
			} else {
				buttonBar.enableButton(1, false);
			}
		}
		adjustTextSizes(findViewById(R.id.main_cont));

	}

	/**
	 * Maps a slot to its theme colour attribute: 0 green, 1 yellow, 2 blue, 3 red, anything else
	 * the placeholder.
	 */
	public int getButtonColorId(int pos) {

		if (pos == 0) {
			Log.e("index", "" + pos + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		} else if (pos == 1)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		else if (pos == 2)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		else if (pos == 3)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		else
			return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}

	/**
	 * Inflates the four-slot list and footer and looks up slot views; it must run before
	 * initContactLayouts, fillContactButtons or startCountdown touch those views.
	 */
	private void setupLocationLayout() {
		setContentView(R.layout.activity_layout_sos_location_screen);
		imageFetcher = new ImageFetcher(getApplicationContext(), 210);
		imageFetcher.setImageFadeIn(false);

		buttonBar = new Footer(this);

		buttonBar.getButton(0).setVisibility(View.INVISIBLE);

		buttonBar.getButton(1).setText(R.string.number);
		// Slot 1 opens the composer through action 1, slot 2 pages through action 2.
		buttonBar.getButton(1).setOnClickListener(new ActionClickListener(this, 1));
		buttonBar.getButton(1)
				.setOnLongClickListener(
						PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_sos_locate_num_man,
								showHelp));

		buttonBar.getButton(2).setText(R.string.next);
		buttonBar.getButton(2).setOnClickListener(new ActionClickListener(this, 2));
		buttonBar.getButton(2)
				.setOnLongClickListener(
						PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_manage_contact_next,
								showHelp));
		buttonBar.updateHelpListener(false);

		if (mode.equals("SOS")) {
			// Tells the footer which closed result code to set when it finishes the screen, per
			// mode.
			buttonBar.setResultOnFinish(true, LibConstants.SOS_DIALOG_CLOSED);
		} else if (mode.equals("Location")) {
			buttonBar.setResultOnFinish(true, LibConstants.LOCATION_DIALOG_CLOSED);
		}

		headerLayout = (LinearLayout) findViewById(R.id.sos_header);
		headerText = (TextView) findViewById(R.id.iconText);
		countdownText = (TextView) findViewById(R.id.cntdwn);

		contactButtons = new Button[4];
		contactImages = new ImageView[contactButtons.length];
		contactLabels = new TextView[contactButtons.length];

		// find views
		for (int i = 0; i < contactButtons.length; i++) {

			// Ids are resolved by name: buttons are numbered from 1, images and labels from 0, so
			// slot 0 uses contact1, contact_0_iv and contact_0_tv.
			contactButtons[i] = (Button) findViewById(getResources().getIdentifier("contact" + (i + 1),
					"id", getPackageName()));
			contactImages[i] = (ImageView) findViewById(getResources().getIdentifier("contact_" + i + "_iv", "id",
					getPackageName()));
			contactLabels[i] = (TextView) findViewById(getResources().getIdentifier("contact_" + i
					+ "_tv", "id", getPackageName()));
		}
		for (Button button : contactButtons) {
			button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_sos_locate_contact, showHelp));
		}
	}

	/**
	 * Start the countdown timer
	 */
	private void startCountdown() {

		// Preselects the first contact to match the highlighted first slot; with an empty list
		// phoneNumber keeps its previous value.
		if (contacts.size() > 0) {
			phoneNumber = ((Contact) contacts.get(0)).getNumber();
		}

		// prepare first contact button
		if (mode.equals("SOS")) {
			// All slots are reset to light blue first, so only ll_con1 ends up highlighted: red in
			// SOS mode, theme blue otherwise.
			initContactLayouts();
			findViewById(R.id.ll_con1).setBackgroundResource(R.drawable.btn_red);
			countdownTimer.start();
		} else {
			initContactLayouts();
			findViewById(R.id.ll_con1).setBackgroundResource(SetTheme
					.getAttributeID(getTheme(), R.attr.btnblue));
			countdownTimer.start();
		}
	}

	/**
	 * Setup SOS layout
	 */
	private void setupSosLayout() {
		// Stage-0 layout with a header, a countdown text and a close button.
		setContentView(R.layout.activity_layout_sossimple);

		header = new HeaderBar(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(R.color.sc_dark_red));
		header.setTitleRes(R.string.sos);
		header.setTitleIcon(R.drawable.header_icon_sos);

		closeButton = (Button) findViewById(R.id.btn_sos_close);
		closeButton.setBackgroundResource(R.drawable.btn_red);
		// The button's own view id serves as the action code ActionClickListener checks.
		closeButton.setOnClickListener(new ActionClickListener(this, R.id.btn_sos_close));
		closeButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,
				R.string.btn_help_cancel_sos, showHelp));

		countdownText = (TextView) findViewById(R.id.sos_text);

		// refresh contact list
		sosContacts = new ArrayList<SimpleListable>();
		// Loaded with the second flag false, unlike loadContacts which passes true; these are the
		// SOS broadcast recipients.
		sosContacts.addAll(PhoneDataHelper.getContacts(getApplicationContext(), true, false));

	}

	/**
	 * Reset the contact layouts to their default background
	 */
	private void initContactLayouts() {

		// set contact layout background
		contactLayouts = new RelativeLayout[4];
		// Rebuilds the array on every call by looking up ll_con1 to ll_con4, then gives every slot
		// the light blue background.
		for (int i = 0; i < contactLayouts.length; i++) {
			contactLayouts[i] = (RelativeLayout) findViewById(getResources().getIdentifier("ll_con"
					+ (i + 1), "id", getPackageName()));
			contactLayouts[i].setBackgroundResource(SetTheme.getAttributeID(getTheme(),
					R.attr.light_blue));
		}

	}

	/**
	 * Sends the location message to the selected number, or to all SOS
	 * contacts in SOS mode.
	 */
	private void sendMessage(String locationMessage) {
		Log.e("SOS", "send SMS");

		// When set, messages go over the MSG transport to a contact's rabbit ID instead of over
		// SMS to the phone number.
		boolean useRabbit = prefs.getBoolean(getString(R.string.preference_key_use_rabbit), false);

		// Send message to a single phone number
		/*
		 * This is the Location button behavior
		 */
		if (mode.equals("Location")) {
			// Nothing is sent unless both a number and a text are present.
			if (phoneNumber != null && phoneNumber.length() > 0
					&& locationMessage != null && locationMessage.length() > 0) {
				String number = phoneNumber;
				MessageAPI.Transport transport = MessageAPI.Transport.SMS;
				String username = "";
				
				if (useRabbit) {
					transport = MessageAPI.Transport.MSG;
					username = prefs.getString("me.fenvoza.simplephone.library.rabbit.username", null);
					// The number is swapped for the contact's rabbit ID and the text is wrapped as
					// a payload; text "Help", user "u1" and ID "42" give "@message Help|u1|42|0".
					number = PhoneDataHelper.findContact(
							getApplicationContext(), phoneNumber).getRabbitID();

					// message|user id|receiver id|receiver nr
					locationMessage = "@message " + locationMessage + "|" + username + "|" + number + "|0";
				}
				
				// The rabbit path needs the server address and username; plain SMS needs only the
				// context.
				if (useRabbit) {
					new MessageAPI(
							null,
							getApplicationContext(),
							null,
							getString(R.string.rabbit_server_address),
							username).send(locationMessage, number, transport);
				} else {
					new MessageAPI(getApplicationContext()).send(locationMessage, number, transport);
				}
			}
		}

		else if (mode.equals("SOS")) {

			// Loop through selected phone numbers and send the message
			if (sosContacts != null && sosContacts.size() > 0 && locationMessage != null && locationMessage.length() > 0) {
				// Each recipient gets its own copy of the text, so one contact's payload is never
				// wrapped again for the next.
				for (int i = 0; i < sosContacts.size(); i++) {
					
					String number = ((Contact) sosContacts.get(i)).getNumber();
					MessageAPI.Transport transport = MessageAPI.Transport.SMS;
					String username = "";
					String text = locationMessage;
					
					if (useRabbit) {
						transport = MessageAPI.Transport.MSG;
						username = prefs.getString("me.fenvoza.simplephone.library.rabbit.username", null);
						number = PhoneDataHelper.findContact(
								getApplicationContext(), number).getRabbitID();

						// message|user id|receiver id|receiver nr
						text = "@message " + locationMessage + "|" + username + "|" + number + "|0";
					}

					// A separate MessageAPI is built for every recipient and unregistered right
					// after its send.
					if (useRabbit) {
						MessageAPI messageAPI = new MessageAPI(
								null,
								getApplicationContext(),
								null,
								getString(R.string.rabbit_server_address),
								username,
								false);
						
						messageAPI.send(text, number, transport);
						
						Log.e("SOS", "kill consumer SOS");

						messageAPI.unregister();
						
						Log.e("SOS", "killed consumer SOS");
					} else {
						new MessageAPI(getApplicationContext()).send(text, number, transport);
					}
				}
			}

		}

	}

	/**
	 * Handles SOS Contact click
	 */
	protected void onContactClicked(View v, int i) {

		// haptic feedback
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		// set number to be used for SOS message
		phoneNumber = ((Contact) contacts.get(i)).getNumber();

		// highlight the selected contact
		initContactLayouts();
		// i is the absolute list index, so the slot is i % 4; contact 5 on the second page
		// highlights ll_con2.
		RelativeLayout ll = (RelativeLayout) findViewById(getResources().getIdentifier("ll_con"
				+ ((i % 4) + 1), "id", getPackageName()));
		if (mode.equals("SOS"))
			ll.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnred));
		else
			ll.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));

		// reset the SOS timer
		countdownTimer.cancel();
		// Picking a contact restarts the full 10 seconds before the message goes to the new
		// number.
		secondsLeft = 10;
		countdownTimer.start();
	}

	/**
	 * Loads the contact list.
	 * 
	 * @return - new list with the loaded contacts
	 */
	protected ArrayList<SimpleListable> loadContacts() {

		// the new list to be returned
		ArrayList<SimpleListable> list = new ArrayList<SimpleListable>();
		// A new list on each call, so refreshContacts replaces the old list instead of changing
		// it.
		list.addAll(PhoneDataHelper.getContacts(getApplicationContext(), true, true));

		return list;
	}

	/**
	 * Fill the contact buttons with contacts from the list
	 * 
	 * @param start
	 *            - start index in list
	 */
	private void fillContactButtons(int start) {

		// Declared outside the loop because its final value tells the cleanup below whether the
		// end of the list was reached.
		int i;

		Log.d("SOS", "list fill " + contacts.size());
		Log.d("SOS", "main buttons " + contactButtons.length);
		// Example with 6 contacts: start 0 gives 4 < 6 and may enable Next; start 4 matches
		// neither branch and leaves the button as it was.
		if (contactButtons.length + start < contacts.size()) {
			if (showNextButton) {
				buttonBar.enableButton(2, false);
				buttonBar.getButton(2).setText(R.string.next);
			}
		} else if (start < contactButtons.length) {
			buttonBar.disableButton(2, false);
		}

		// pageIndex only moves in steps of 4, so position + start equals i; with start 4 and 6
		// contacts, slots 0 and 1 show contacts 4 and 5.
		for (i = start; i < contactButtons.length + start && i < contacts.size(); i++) {

			final int position = i % contactButtons.length;
			// Each slot is cleared before filling so nothing from the previous page remains.
			clearContact(position);

			// set up the contact button
			contactButtons[position].setClickable(true);
			contactButtons[position].setBackgroundResource(getButtonColorId(position));
			contactButtons[position].setText(contacts.get(position + start).list());
			// The listener gets the absolute index i, not the slot.
			contactButtons[position].setOnClickListener(new ContactClickListener(SosLocationActivity.this, i));

			// With photos enabled, a loaded photo fills the slot and the name becomes a scrolling
			// label; otherwise the slot shows an icon with the name on the button.
			if (prefs.getBoolean(getString(R.string.preference_key_settings_show_contacts_images), true)) {
				Contact contact = (Contact) contacts.get(position + start);
				String contactPhotoPath = contact.getPicPath();
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				contactImages[position].setScaleType(ImageView.ScaleType.FIT_XY);
				layoutParams.setMargins(10, 8, 8, 10);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				boolean picLoaded = loadContactImage(contactImages[position], contactPhotoPath, contact.getContactID());
				contactImages[position].setLayoutParams(layoutParams);

				// Fit icon in button if picture not loaded
				if (!picLoaded) {
					showIconOnlyContact(
							contactButtons[position],
							contactImages[position],
							contactLabels[position],
							contacts.get(position + start).list(),
							position,
							R.drawable.sms_launcher);
				}

				else {
					Log.i("PIC",
							contacts.get(position + start).list() + " " + picLoaded);
					contactLabels[position].setText(contacts.get(position + start).list());
					contactLabels[position].setVisibility(View.VISIBLE);
					contactLabels[position].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					layoutLabel(contactLabels[position], contactImages[position]);

					contactLabels[position].setSelected(true);
					contactLabels[position].setEllipsize(TextUtils.TruncateAt.MARQUEE);
					contactLabels[position].setMarqueeRepeatLimit(-1);
					contactLabels[position].setHorizontallyScrolling(true);
					contactLabels[position].setSingleLine();

					contactImages[position].setVisibility(View.VISIBLE);
					// The button's text and colour are cleared so the photo and label show
					// through.
					contactButtons[position].setText("");
					contactButtons[position].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
				}
			} else {
				// With photos off, the icon is set unless show_carers_photo is on or this is the
				// last contact in the list.
				if (!prefs.getBoolean("show_carers_photo", false) && position + start != (contacts.size() - 1)) {
					contactImages[position].setImageResource(R.drawable.sms_launcher);
				}
			}
		}

		// clear the unused buttons on the last page
		int emptySlots = 0;
		// Runs only once the list end is reached: 6 contacts stop the loop at i = 6, 6 % 4 = 2, so
		// slots 2 and 3 are cleared; a full last page clears nothing.
		if (i == contacts.size()) {
			emptySlots = i % contactButtons.length;
			if (emptySlots != 0) {
				for (int j = 0; j < contactButtons.length - emptySlots; j++) {
					clearContact(j + emptySlots);
				}
			}
		}
	}

	/**
	 * Shows a fixed icon in place of a missing photo, with the contact name as one marquee line at
	 * the bottom of the button.
	 */
	private void showIconOnlyContact(Button button, ImageView imageView, TextView label, String contactName,
			int position, int icon) {

		button.setEnabled(true);
		imageView.setImageResource(icon);
		imageView.setVisibility(View.VISIBLE);
		sizeImageView(button, imageView);
		label.setVisibility(View.GONE);

		/*
		 * Handle the button
		 */
		button.setText(contactName);
		button.setSelected(true);
		button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		button.setMarqueeRepeatLimit(-1);
		button.setHorizontallyScrolling(true);
		button.setSingleLine();
		button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		// Slot 0 keeps the background fillContactButtons already set; other slots get their colour
		// applied again.
		if (position != 0) {
			button.setBackgroundResource(getButtonColorId(position));
		}
	}

	/**
	 * Makes the icon a square one fifth of the display width in portrait or of its height in
	 * landscape; a 720-pixel-wide portrait display gives 144 by 144.
	 */
	private void sizeImageView(Button button, ImageView icon) {

		// Get reference to the Activity so we can get the window manager
		Activity activity = (Activity) button.getContext();

		Display display = activity.getWindowManager().getDefaultDisplay();
		int width;

		// We want to keep the height and width proportional to the screen size
		if (button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = (int) (display.getWidth() * .2f);
		} else {
			width = (int) (display.getHeight() * .2f);
		}
		int height = width;

		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageParams.width = width;
		imageParams.height = height;
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		icon.setLayoutParams(imageParams);

	}

	/**
	 * Pins the name label to the bottom of its slot with the same margins in both orientations;
	 * only the label's parameters are applied to a view.
	 */
	private void layoutLabel(TextView nameLabel, ImageView contactImage) {

		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			labelParams.setMargins(5, 0, 5, 10);
			imageParams.setMargins(15, 5, 15, 5);
		} else {
			labelParams.setMargins(5, 0, 5, 10);
			imageParams.setMargins(10, 15, 10, 20);
		}

		nameLabel.setLayoutParams(labelParams);
	}

	/**
	 * Returns a slot to its empty state: no text, placeholder colour, not clickable, with label
	 * and image hidden.
	 */
	private void clearContact(int position) {
		contactButtons[position].setText("");
		contactButtons[position]
				.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
		contactButtons[position].setClickable(false);
		contactLabels[position].setVisibility(View.GONE);
		// Clearing both the resource and the drawable drops any image set earlier by ImageFetcher
		// or an icon.
		contactImages[position].setImageResource(0);
		contactImages[position].setImageDrawable(null);
		contactImages[position].setVisibility(View.GONE);
	}

	/**
	 * @return whether the loading of the picture happened successfully or not.
	 */
	private boolean loadContactImage(ImageView imageView, String contactPhotoPath, long lContactID) {

		boolean success = true;
		// contactPhotoPath must not be null, since both new File and trim dereference it.
		File imgFile = new File(contactPhotoPath);

		// if contacts image path exists, load it
		if (!contactPhotoPath.trim().equals("") && imgFile.exists()) {
			imageView.setVisibility(View.VISIBLE);
			try {
				imageFetcher.loadImage(contactPhotoPath, imageView);
			} catch (Exception ex) {
				ex.printStackTrace();
				success = false;
			}

		}
		// otherwise try the system contact photo
		else if (lContactID != 0) {

			imageView.setVisibility(View.VISIBLE);

			// Load system contact picture
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, lContactID);
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(
							getContentResolver(), uri);

			// load and show contact image
			if (input != null) {
				imageFetcher.loadImage(input, imageView);
			}
			// if contact has no default picture, it has no picture at all
			else {
				success = false;
			}

		} else {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.call_launcher);
			success = false;

		}
		return success;
	}

	/**
	 * Manually refresh contacts
	 */
	protected void refreshContacts() {
		// Reloads contacts and redraws the current page without resetting pageIndex.
		Log.d("SOS", "refresh list");
		contacts = loadContacts();
		Log.d("SOS", "list size" + contacts.size());
		fillContactButtons(pageIndex);
	}

	/**
	 * Passes the cancel result of the message composer on and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 150 and 350 are the request codes used when DialerActivity is started for SOS and
		// Location; the screen finishes in both cases, and only a closed result is passed on.
		if (requestCode == 150) {
			if (resultCode == LibConstants.SOS_DIALOG_CLOSED) {
				setResult(LibConstants.SOS_DIALOG_CLOSED);
			}
			finish();
		} else if (requestCode == 350) {
			if (resultCode == LibConstants.LOCATION_DIALOG_CLOSED) {
				setResult(LibConstants.LOCATION_DIALOG_CLOSED);
			}
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Also runs right after onCreate, so this is where the contact list is first filled and
		// the number button first enabled or disabled.
		adjustTextSizes(findViewById(R.id.main_cont));
		if ((mode.equals("SOS") && sosStage == 1) || (mode.equals("Location"))) {
			refreshContacts();
			if (!prefs.getBoolean(getApplicationContext().getPackageName() + getString(R.string.preference_key_settings_show_dialer), true)) {
				buttonBar.disableButton(1, false);
			} else {
				buttonBar.enableButton(1, false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Cancelling keeps a pending countdown from reaching onFinish and sending after the
			// screen is gone.
			countdownTimer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MainPhoneActivity.unbindDrawables(findViewById(R.id.main_cont));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles presses on the number, next and close buttons
	 */
	private static class ActionClickListener implements View.OnClickListener {
		/**
		 * The weak reference lets a click arriving after the activity is collected do nothing
		 * instead of keeping the activity alive.
		 */
		private WeakReference<SosLocationActivity> activityRef;
		/**
		 * 1 opens the composer, 2 shows the next page, and the close button's view id closes the
		 * screen.
		 */
		private int action;

		public ActionClickListener(SosLocationActivity father, int action) {
			this.activityRef = new WeakReference<SosLocationActivity>(father);
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			SosLocationActivity me = activityRef.get();
			if (me == null) {
				return;
			}
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (action == 1) {
				// Setting openComposer means any countdown restarted later by Next or a contact
				// click ends in the composer, not a silent send.
				me.openComposer = true;
				me.countdownTimer.cancel();

				me.locationManager = (LocationManager) me.getSystemService(Context.LOCATION_SERVICE);
				LocationMessage locmsg = new LocationMessage(me.locationListener, me.mode,
						me.locationManager, me.getApplicationContext());
				me.locationMessage = ""; // reset message

				// let the user know what the system is doing
				String startMessage = "";
				if (me.mode.equals("SOS"))
					startMessage = me.getString(R.string.predefined_sms_have_problem) + "\n\n";
				else
					startMessage = me.getString(R.string.please_pick_me_up) + "\n\n";
				boolean locationOff = false;
				me.locationMessage = locmsg.getLocationMessage();
				// Only an "Unknown" result is replaced by the fallback text; a found location is
				// passed on as LocationMessage built it.
				if (me.locationMessage.equals("Unknown")) {
					locationOff = true;
					me.locationMessage = startMessage + me.getString(R.string.unknown_location);
				}
				Intent intent = new Intent(me.getApplicationContext(), DialerActivity.class);
				intent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", me.locationMessage);
				// SOS always opens the composer; Location opens it only when a location was found,
				// otherwise it shows a toast and leaves the countdown cancelled.
				if (me.mode.equals("SOS")) {
					intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS");
					me.startActivityForResult(intent, 150);
				} else {
					if (locationOff) {
						me.createCustomToast(me.getString(R.string.no_location), Toast.LENGTH_LONG);
					} else {
						intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "LOCATE");
						me.startActivityForResult(intent, 350);
					}
				}

			} else if (action == 2) {
				/*
				 * User wants to skip to the next set of contacts
				 */

				me.countdownTimer.cancel();
				me.secondsLeft = 10;
				// Advances one page while contacts remain, else wraps; 10 contacts give pageIndex
				// 0, 4, 8, then 0. The new page's first contact becomes the preselected number.
				if (me.pageIndex + me.contactButtons.length < me.contacts.size()) {
					me.pageIndex += me.contactButtons.length;
					me.fillContactButtons(me.pageIndex);
					Log.i("num", me.pageIndex + " " + ((Contact) me.contacts.get(me.pageIndex)).getNumber());
					me.phoneNumber = ((Contact) me.contacts.get(me.pageIndex)).getNumber();
				} else {
					me.pageIndex = 0;
					me.fillContactButtons(me.pageIndex);
					Log.i("num", me.pageIndex + " " + ((Contact) me.contacts.get(me.pageIndex)).getNumber());
					me.phoneNumber = ((Contact) me.contacts.get(me.pageIndex)).getNumber();
				}
				me.countdownTimer.start();
			} else if (action == R.id.btn_sos_close) {
				// Cancelling before finishing keeps onFinish from firing and sending.
				me.countdownTimer.cancel();
				if (me.mode.equals("SOS")) {
					me.setResult(LibConstants.SOS_DIALOG_CLOSED);
				} else {
					me.setResult(LibConstants.LOCATION_DIALOG_CLOSED);
				}
				me.finish();
			}
		}
	}

	private static class ContactClickListener implements View.OnClickListener {

		// Member Variables
		private WeakReference<SosLocationActivity> activityRef;
		/**
		 * Absolute index into contacts, handed to onContactClicked unchanged.
		 */
		private int contactIndex = -1;

		// Constructor
		public ContactClickListener(SosLocationActivity father, int contactNo) {
			this.activityRef = new WeakReference<SosLocationActivity>(father);
			this.contactIndex = contactNo;
		}

		@Override
		public void onClick(View view) {

			SosLocationActivity me = activityRef.get();
			if (me == null) {
				return;
			}
			me.onContactClicked(view, contactIndex);

		}
	}

	/**
	 * Drives the on-screen seconds and, on finish, the final send or hand-off to the composer.
	 */
	private static class SosCountdownTimer extends CountDownTimer {
		private WeakReference<SosLocationActivity> activityRef;

		public SosCountdownTimer(SosLocationActivity father, long startTime, long interval) {
			super(startTime, interval);
			this.activityRef = new WeakReference<SosLocationActivity>(father);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			SosLocationActivity me = activityRef.get();
			if (me == null) {
				return;
			}
			// secondsLeft never drops below zero, even if more ticks arrive than it counts.
			if (me.secondsLeft > 0) {
				Log.i("SOSLocationScreen", "onTick - reducing millis");
				me.secondsLeft--;
			}
			// Stage-0 SOS shows a "send in" sentence; the contact-list screens show the number
			// label with a short seconds suffix.
			if (me.mode.equals("SOS")) {
				if (me.sosStage == 0)
					me.countdownText.setText(me.getString(R.string.send_sos_in) + " "
							+ me.secondsLeft + " " + me.getString(R.string.seconds));
				else
					me.countdownText.setText(me.getString(R.string.sos_loc_screen_nr) + " "
							+ me.secondsLeft + "s");
			} else {
				me.countdownText.setText(me.getString(R.string.sos_loc_screen_nr) + " "
						+ me.secondsLeft + "s");
			}

		}

		@Override
		public void onFinish() {
			// Runs only when the full duration passes without a cancel.
			SosLocationActivity me = activityRef.get();
			if (me == null) {
				return;
			}
			/*
			 * Get the location, then either send the text message silently or open the message composer.
			 */
			me.locationManager = (LocationManager) me.getSystemService(Context.LOCATION_SERVICE);
			LocationMessage locmsg = new LocationMessage(me.locationListener, me.mode,
					me.locationManager, me.getApplicationContext());
			me.locationMessage = ""; // reset message

			// let the user know what the system is doing
			String startMessage = "";
			if (me.mode.equals("SOS"))
				startMessage = me.getString(R.string.predefined_sms_have_problem) + "\n\n";
			else
				startMessage = me.getString(R.string.please_pick_me_up) + "\n\n";
			Log.i("SOSLocationScreen", "sending message:" + startMessage);
			// Shows 0 in the same format onTick uses for this mode and stage.
			if (me.mode.equals("SOS")) {

				if (me.sosStage == 0) {
					me.countdownText.setText(me.getString(R.string.send_sos_in) + " 0 "
							+ me.getString(R.string.seconds));
				} else {
					me.countdownText.setText(me.getString(R.string.sos_loc_screen_nr) + " 0s");
				}
			} else {
				me.countdownText.setText(me.getString(R.string.sos_loc_screen_nr) + " 0s");

			}
			me.locationMessage = locmsg.getLocationMessage();

			// if we are not opening up the composer, send the text
			// silently
			if (!me.openComposer) {
				boolean locationOff = false;
				if (me.locationMessage.equals("Unknown")) {
					locationOff = true;
					me.locationMessage = startMessage + me.getString(R.string.unknown_location);
				}

				// SOS sends before checking searchAgain, even when the text is only the
				// unknown-location fallback; Location checks first and sends only when no new
				// search is needed and a location was found.
				if (me.mode.equals("SOS")) {
					me.sendMessage(me.locationMessage);
					if (locmsg.searchAgain()) {
						// The chosen number is stored under ".sosLocationPhoneNum" so it is kept
						// after this screen finishes.
						me.prefs.edit().putString(".sosLocationPhoneNum", me.phoneNumber).commit();
						me.setResult(LibConstants.SOS_DIALOG_FINISHED_SEARCH_AGAIN);
					}
					else
						me.setResult(LibConstants.SOS_DIALOG_FINISHED);
				} else {
					if (locmsg.searchAgain()) {
						me.prefs.edit().putString(".sosLocationPhoneNum", me.phoneNumber).commit();
						me.setResult(LibConstants.LOCATION_DIALOG_FINISHED_SEARCH_AGAIN);
					} else if (!locmsg.searchAgain() && locationOff) {
						// No message is sent here; the result code alone reports the missing
						// location.
						me.setResult(LibConstants.LOCATION_DIALOG_FINISHED_NO_LOCATION);
					}
					else {
						me.sendMessage(me.locationMessage);
						me.setResult(LibConstants.LOCATION_DIALOG_FINISHED);
					}
				}

			} else { // if we are opening the composer, let the user send the
						// message
				Intent intent = new Intent(me.getApplicationContext(), DialerActivity.class);
				// The composer gets the text as LocationMessage returned it, without the
				// unknown-location fallback applied above.
				intent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", me.locationMessage);
				if (me.mode.equals("SOS")) {
					intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS");
					me.startActivityForResult(intent, 150);
				} else {
					intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "LOCATE");
					me.startActivityForResult(intent, 350);
				}

			}
			Log.e("SOS", "finish SOS screen");
			// The screen finishes on every path through onFinish, including right after starting
			// the composer.
			me.finish();

		}
	}

	/*
	 * Listener handed to LocationMessage; it only logs location updates.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// We got a location
			Log.e("lokacija", "posiljanje lokacije");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

}
