/*
 * Drives the contact list, dialer, contact editor and call diary through their views, then checks
 * the intents they start and what lands in PhoneDataHelper, the call log and toasts. Helpers find
 * views by resource name and click them. controller and returnResult rebuild Android's
 * start-for-result round trip: the started activity is built from the recorded intent, and its
 * result is handed back to the caller between a pause and a resume. Tests that read the call log
 * run AsyncTasks inline and idle the main looper before reading the screen. PhoneBook answers the
 * phone-book queries behind the editor's pick, and pdu builds raw SMS bytes for the broadcast that
 * sets a carer's state.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;

/**
 * Runs under Robolectric, so views, content providers, SharedPreferences and the call log all live
 * in this process, and started intents are recorded rather than launched; they can be read back
 * through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsAndContactsTest {

	/** The phone book as ContactEditActivity reads it after ACTION_PICK: contact 7 "Carol" with two numbers. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Built once when the class loads and returned as the single blob column of a photo query.
		 */
		static final byte[] PHOTO = png();

		/**
		 * Uses the JVM's ImageIO to encode a 2×2 RGB picture as PNG, so the bytes form an image a
		 * bitmap decoder can read.
		 */
		private static byte[] png() {
			try {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", o);
				return o.toByteArray();
			} catch (java.io.IOException e) {
				// Writing into a ByteArrayOutputStream is not expected to fail; rethrowing as
				// AssertionError makes class loading fail loudly instead of leaving PHOTO unset.
				throw new AssertionError(e);
			}
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().equals("/contacts/7"))
				c.addRow(new Object[] { 7, "Carol" });
			else if (uri.getPath().equals("/contacts/7/photo"))
				c.addRow(new Object[] { PHOTO });
			else if (uri.getPath().equals("/data/phones") && selection.contains("'Carol'")) {
				c.addRow(new Object[] { "5552001" });
				c.addRow(new Object[] { "5552002" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing here: insert answers null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Resolves the id from its name in the activity's package, so no R class is needed. An unknown
	 * name gives id 0, no view is found, and the later cast or click throws.
	 */
	private static View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	private static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	/**
	 * performClick runs the listener at once; any activity it starts is only recorded and is
	 * fetched with nextIntent or Screens.next.
	 */
	private static void click(Activity a, String id) {
		view(a, id).performClick();
	}

	/**
	 * Saves straight through PhoneDataHelper without the editor and returns the Contact, so a
	 * caller can change and save it again.
	 */
	private static Contact addContact(String name, String number, boolean carer) {
		Contact c = new Contact(name, number);
		c.setCarer(carer);
		PhoneDataHelper.saveContact(Screens.app(), c);
		return c;
	}

	/**
	 * Takes the oldest started intent not yet read from the application's record, or null when
	 * nothing was started, so each click's intent must be read in order.
	 */
	private static Intent nextIntent() {
		return shadowOf(Screens.app()).getNextStartedActivity();
	}

	/** Opens the activity an intent names, keeping its controller so it can be paused and resumed. */
	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> controller(Intent intent) throws Exception {
		// The class comes from the intent's explicit component, so an intent without a component
		// fails here. setup() takes the activity through create, start and resume, so it is ready
		// for clicks.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	/** Hands the finished activity's result back to the one that started it, as Android does: pause, result, resume. */
	private static void returnResult(ActivityController<? extends Activity> to, Intent request, Activity from) {
		// Pausing before the result and resuming after it follows Android's order, so screens that
		// reload on resume show what the result changed.
		to.pause();
		shadowOf(to.get()).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		to.resume();
	}

	/** Types the text into SingleLineInputActivity, opened by the intent, confirms, and returns the screen. */
	private static Activity typeLine(Intent request, String typed) {
		// No controller is kept, because this screen is needed only until it finishes and its
		// result is read.
		Activity input = Screens.open(request);
		((EditText) view(input, "single_line_text_area")).setText(typed);
		// footer_btn_2 confirms the line; isFinishing shows the screen accepted it and set its
		// result before returnResult reads it.
		click(input, "footer_btn_2");
		assertTrue(input.isFinishing());
		return input;
	}

	/**
	 * The first home slot opens the contact list on the main page; the list is built from the
	 * recorded intent so it can be paused and resumed.
	 */
	private static ActivityController<Activity> contactList() throws Exception {
		click(Screens.home(), "layout_launcher_button_0");
		return controller(nextIntent());
	}

	/**
	 * Writes a bare call-log row with number, type and a date in milliseconds. The diary is
	 * expected to show newer calls first, so dates 3000, 2000 and 1000 appear in that order.
	 */
	private static void addCall(String number, int type, long date) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.TYPE, type);
		v.put(Calls.DATE, date);
		Screens.app().getContentResolver().insert(Calls.CONTENT_URI, v);
	}

	/**
	 * Counts call-log rows that match a raw SQL condition; a null condition counts every row.
	 */
	private static int rows(String where) {
		Cursor c = Screens.app().getContentResolver().query(Calls.CONTENT_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static ActivityController<Activity> reopenHome() throws Exception {
		// An explicit class on the package's START action lets controller find HomeLauncher, and
		// the caller gets a fresh home it can pause and resume.
		return controller(new Intent(Screens.app().getPackageName() + ".START").setClass(Screens.app(), HomeLauncher.class));
	}

	private static String string(String name) {
		// Looks up the string by resource name, so checks follow the app's own wording.
		return Screens.app().getString(Screens.app().getResources().getIdentifier(name, "string", Screens.app().getPackageName()));
	}

	private static String toast() {
		// The app's toasts carry their own view, and the message is read from its
		// simple_phone_toast_text; with no toast shown, getLatestToast gives null and this throws.
		return ((TextView) find(ShadowToast.getLatestToast().getView(), "simple_phone_toast_text")).getText().toString();
	}

	private static View find(View root, String id) {
		// Unlike view, this searches below any root, such as a dialog's decor view or a toast's
		// view, but still resolves ids in the app package.
		return root.findViewById(root.getResources().getIdentifier(id, "id", Screens.app().getPackageName()));
	}

	/** An SMS-DELIVER PDU (3GPP) from the number with a 7-bit text, as the radio hands it to the phone. */
	private static byte[] pdu(String from, String body) {
		// Builds the PDU byte by byte; the header bytes and the fixed seven-byte block are written
		// as they stand whatever the text.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(4);
		// The address length counts digits, not bytes: seven for "5551001".
		o.write(from.length());
		o.write(0x81);
		for (int i = 0; i < from.length(); i += 2)
			o.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
		o.write(0);
		o.write(0);
		o.write(new byte[] { 0x42, 0x10, 0x10, 0, 0, 0, 0 }, 0, 7);
		// The length byte counts characters (septets), not the packed bytes that follow.
		o.write(body.length());
		// acc holds bits not yet written, lowest first. Each character adds its low seven bits
		// above them, and every full byte is flushed from the bottom. For "active", 'a' (0x61)
		// waits alone; 'c' adds 0x63 shifted by 7, making 14 bits, so 0xE1 is written and 6 bits
		// stay.
		int acc = 0, bits = 0;
		for (char ch : body.toCharArray()) {
			acc |= (ch & 0x7f) << bits;
			bits += 7;
			for (; bits >= 8; bits -= 8, acc >>= 8)
				o.write(acc & 0xff);
		}
		// A partial last byte is written with its upper bits zero. Six characters make 42 bits:
		// five full bytes and a sixth holding 2 bits.
		if (bits > 0)
			o.write(acc & 0xff);
		return o.toByteArray();
	}

	@Test
	public void callsAContactFromHomeAndFromAPinnedSlot() throws Exception {
		Screens.home();
		addContact("ANN", "5551001", false);
		addContact("BOB", "5551002", false);
		// Home is rebuilt after saving, so the contact list it opens starts from the saved
		// contacts.
		ActivityController<Activity> home = reopenHome();
		click(home.get(), "layout_launcher_button_0");
		Activity list = Screens.next();
		assertEquals("ANN", text(list, "layout_four_button_0"));
		assertEquals(View.VISIBLE, view(list, "layout_four_button_0_iv").getVisibility());
		click(list, "layout_four_button_1");
		Intent call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551002", call.getDataString());

		// pin BOB on a home slot: apps page, add app, call a contact, BOB
		click(home.get(), "layout_launcher_btn_apps");
		// On the apps page the first slot is the add slot; it starts AppSelectionActivity for a
		// result.
		click(home.get(), "layout_launcher_button_0");
		Intent add = nextIntent();
		ActivityController<Activity> select = controller(add);
		click(select.get(), "layout_four_button_settings_0");
		Intent pick = nextIntent();
		Activity picker = Screens.open(pick);
		click(picker, "layout_four_button_1");
		// Results go back innermost first: the picker's choice to AppSelectionActivity, then its
		// result to home.
		returnResult(select, pick, picker);
		returnResult(home, add, select.get());
		assertEquals("BOB", text(home.get(), "layout_launcher_button_0"));
		click(home.get(), "layout_launcher_button_0");
		call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551002", call.getDataString());

		// the slot still calls once BOB is gone from the contacts
		PhoneDataHelper.deleteContact(Screens.app(), PhoneDataHelper.getContacts(Screens.app(), true, true).get(1));
		home.pause().resume();
		click(home.get(), "layout_launcher_button_0");
		assertEquals("tel:5551002", nextIntent().getDataString());
	}

	@Test
	public void dialsANumber() throws Exception {
		Activity list = contactList().get();
		click(list, "footer_btn_1");
		Activity dialer = Screens.next();
		// Keys 0 to 9 are digits, 10 is '*' and 11 is '#'. This types "*100#9", and the delete
		// removes the 9, leaving "*100#".
		for (int key : new int[] { 10, 1, 0, 0, 11, 9 })
			click(dialer, "btn_dial_" + key);
		click(dialer, "btn_dial_delete");
		click(dialer, "btn_dial_call");
		Intent call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// '*100#' is called whole
		assertEquals("*100#", call.getData().getSchemeSpecificPart());
	}

	@Test
	public void keepsContacts() throws Exception {
		ActivityController<Activity> list = contactList();
		click(list.get(), "layout_four_button_0"); // "add new", the only entry
		ActivityController<Activity> edit = controller(nextIntent());
		// The icon button only starts PictureSourceActivity; that screen is not opened.
		click(edit.get(), "selectIcon");
		assertEquals(PictureSourceActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Name and number are not typed in place: each click starts a line-input screen, and the
		// text comes back as its result.
		click(edit.get(), "wc_et_name");
		Intent request = nextIntent();
		returnResult(edit, request, typeLine(request, "Dora"));
		click(edit.get(), "wc_et_number");
		request = nextIntent();
		returnResult(edit, request, typeLine(request, "5553001"));
		// Ticks the contact as a carer; footer_btn_1 then saves and finishes the editor.
		click(edit.get(), "check_isCarer");
		click(edit.get(), "footer_btn_1");
		assertTrue(edit.get().isFinishing());
		list.pause().resume();
		// Names are shown in upper case: the typed "Dora" appears as "DORA".
		assertEquals("DORA", text(list.get(), "layout_four_button_0"));

		// from the phone book: Carol has two numbers, the user chooses the second
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		click(list.get(), "layout_four_button_1");
		edit = controller(nextIntent());
		click(edit.get(), "header_button_1");
		request = nextIntent();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		edit.pause();
		// The pick result is delivered by hand with contact 7's URI, following the same pause,
		// result, resume order as returnResult.
		shadowOf(edit.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		edit.resume();
		ListView numbers = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "list");
		// Contact 7 has two numbers, so the editor asks in a dialog; position 1 chooses the second
		// row PhoneBook returns.
		numbers.performItemClick(null, 1, 1);
		assertEquals("CAROL", text(edit.get(), "wc_et_name"));
		assertEquals("5552002", text(edit.get(), "wc_et_number"));
		click(edit.get(), "footer_btn_1");
		List<Contact> saved = PhoneDataHelper.getContacts(Screens.app(), true, true);
		// The first contact is a carer and carers come first, so the phone-book contact is second;
		// it keeps the number chosen and the id 7 from the picked URI.
		assertEquals(2, saved.size());
		assertEquals("5552002", saved.get(1).getNumber());
		assertEquals(7, saved.get(1).getContactID());

		// edit the second contact, then delete it
		Activity existing = Screens.open(new Intent(Screens.app(), ContactEditActivity.class).putExtra("carerListActivity_index", 1));
		assertEquals("CAROL", text(existing, "wc_et_name"));
		// footer_btn_2 deletes the shown contact and confirms with a toast.
		click(existing, "footer_btn_2");
		assertEquals(string("contact_deleted"), toast());
		assertEquals(1, PhoneDataHelper.getContacts(Screens.app(), true, true).size());
	}

	@Test
	public void readsTheCallDiary() throws Exception {
		// One contact with a missed call, one unknown caller and one unknown missed call give the
		// diary two missed entries.
		Screens.home();
		addContact("ANN", "5551001", true);
		addCall("5551001", Calls.MISSED_TYPE, 3000);
		addCall("5559999", Calls.INCOMING_TYPE, 2000);
		addCall("5558888", Calls.MISSED_TYPE, 1000);
		// Makes AsyncTasks run on the calling thread; idling the main looper afterwards delivers
		// their results to the screen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity home = reopenHome().get();
		// The newest missed call comes from a saved contact's number, so the info line names the
		// contact; the text itself is the failure message.
		assertTrue(text(home, "layout_launcher_tv_info"), text(home, "layout_launcher_tv_info").contains("ANN"));
		click(home, "layout_launcher_ll_statusbar_root");
		Activity diary = Screens.next();
		shadowOf(Looper.getMainLooper()).idle();
		// The diary opened from the status bar lists missed calls only: two of the three rows.
		assertEquals("1/2", text(diary, "text_area_title_index"));
		assertEquals("ANN", text(diary, "text_area_title_name"));
		assertTrue(text(diary, "text_area_field").startsWith("5551001"));
		// Showing an entry marks it: exactly one row is now not new and read.
		assertEquals(1, rows("new=0 AND is_read=1"));
		// footer_btn_0 calls the shown number, footer_btn_2 moves to the next entry, and
		// footer_btn_1 deletes the shown one, leaving 2 log rows and "1/1".
		click(diary, "footer_btn_0");
		assertEquals("tel:5551001", nextIntent().getDataString());
		click(diary, "footer_btn_2");
		assertTrue(text(diary, "text_area_field").startsWith("5558888"));
		click(diary, "footer_btn_1");
		assertEquals(2, rows(null));
		assertEquals("1/1", text(diary, "text_area_title_index"));
	}

	@Test
	public void contactsDatabaseKeepsCarersFirstAndFindsByNumber() throws Exception {
		// Checks ordering, the count and lookup after an edit, deletion, and the refusal of a
		// fifth carer.
		Screens.home();
		Contact zed = addContact("ZED", "5551009", false);
		addContact("ANN", "5551001", true);
		List<Contact> all = PhoneDataHelper.getContacts(Screens.app(), true, true);
		// The carer, saved after ZED, still comes first.
		assertEquals("ANN", all.get(0).getName());
		assertEquals(1, PhoneDataHelper.getContacts(Screens.app(), true, false).size());
		Contact ann = all.get(0);
		// Saving the same object with a new number updates the row: the count stays 2, and the old
		// number gives a Contact with no name rather than null.
		ann.setNumber("5551002");
		PhoneDataHelper.saveContact(Screens.app(), ann);
		assertEquals(2, PhoneDataHelper.countContacts(Screens.app(), true, true));
		assertEquals("ANN", PhoneDataHelper.lookupContactByNumber(Screens.app(), "5551002", false).getName());
		assertNull(PhoneDataHelper.lookupContactByNumber(Screens.app(), "5551001", false).getName());
		// all.get(1) is ZED; deleteContact reports success and the count drops to 1.
		assertTrue(PhoneDataHelper.deleteContact(Screens.app(), all.get(1)));
		assertEquals(1, PhoneDataHelper.countContacts(Screens.app(), true, true));

		// at most four carers; with four, "add new" still opens a blank contact
		for (int i = 0; i < 3; i++)
			addContact("C" + i, "555200" + i, true);
		ActivityController<Activity> list = contactList();
		// Four carers fill the first page, so footer_btn_0 moves on and slot 0 there is "add new",
		// which opens an empty editor.
		click(list.get(), "footer_btn_0");
		click(list.get(), "layout_four_button_0");
		Activity edit = Screens.next();
		assertEquals("", text(edit, "wc_et_name"));
		// Ticking carer on a fifth contact is refused with the enough_carers toast.
		click(edit, "check_isCarer");
		assertEquals(string("enough_carers"), toast());
	}

	@Test
	public void firstStartMovesOldContactsIntoTheDatabase() {
		Context app = Screens.app();
		// Entries in the old SharedPreferences files take the form name::number::state. Building
		// home moves them into the database, Carer entries as carers keeping their state and
		// Contact entries as plain contacts.
		app.getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", Context.MODE_PRIVATE).edit()
				.putString("me.fenvoza.simplephone.preferences.Carers.Carer_0", "ANN::5551001::active").commit();
		app.getSharedPreferences("me.fenvoza.simplephone.preferences.Contacts", Context.MODE_PRIVATE).edit()
				.putString("me.fenvoza.simplephone.preferences.Contacts.Contact_0", "ZED::5551009::inactive").commit();
		Screens.home();
		List<Contact> all = PhoneDataHelper.getContacts(app, true, true);
		assertEquals(2, all.size());
		assertTrue(all.get(0).isCarer() && all.get(0).isActive());
		assertEquals("ZED", all.get(1).getName());
	}

	@Test
	public void carerStateSetBySmsIsKept() throws Exception {
		// The carer starts inactive; a text reading "active" from that number must change the
		// stored state.
		Screens.app().getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", Context.MODE_PRIVATE).edit()
				.putString("me.fenvoza.simplephone.preferences.Carers.Carer_0", "ANN::5551001::inactive").commit();
		Screens.home();
		Screens.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu("5551001", "active") }).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PhoneDataHelper.getContacts(Screens.app(), true, true).get(0).isActive());
	}

	@Test
	public void pagesWrapAndSearchFromALaterPage() throws Exception {
		// Nine contacts plus "add new" make ten entries on pages of four: A0–A3, A4–A7, then A8,
		// "add new" and an empty button.
		Screens.home();
		for (int i = 0; i < 9; i++)
			addContact("A" + i, "555100" + i, false);
		ActivityController<Activity> list = contactList();
		click(list.get(), "footer_btn_0");
		click(list.get(), "footer_btn_0");
		assertEquals("A8", text(list.get(), "layout_four_button_0"));
		assertEquals(string("add_new"), text(list.get(), "layout_four_button_1"));
		assertEquals("", text(list.get(), "layout_four_button_2"));
		// Paging past the last page wraps to the first.
		click(list.get(), "footer_btn_0");
		assertEquals("A0", text(list.get(), "layout_four_button_0"));
		click(list.get(), "footer_btn_0");
		click(list.get(), "footer_btn_0");
		// After two more pages, the search runs from the last page; "a3" finds A3 despite the
		// case, puts it in slot 0, and it calls 5551003.
		click(list.get(), "header_button_1");
		Intent request = nextIntent();
		returnResult(list, request, typeLine(request, "a3"));
		assertEquals("A3", text(list.get(), "layout_four_button_0"));
		click(list.get(), "layout_four_button_0");
		assertEquals("tel:5551003", nextIntent().getDataString());
	}

	@Test
	public void dialerKeysAndModes() throws Exception {
		Screens.home();
		Activity dialer = Screens.open(new Intent(Screens.app(), DialerActivity.class));
		// Button index equals the digit for 0–9, with '*' at 10 and '#' at 11.
		for (int key = 0; key < 12; key++)
			click(dialer, "btn_dial_" + key);
		assertEquals("0123456789*#", text(dialer, "et_dial_number"));
		click(dialer, "btn_dial_delete");
		assertEquals("0123456789*", text(dialer, "et_dial_number"));
		// A long press on delete clears the number, and a long press on 0 types '+'.
		view(dialer, "btn_dial_delete").performLongClick();
		view(dialer, "btn_dial_0").performLongClick();
		assertEquals("+", text(dialer, "et_dial_number"));

		// SOS: the text goes to the typed number
		Activity sos = Screens.open(new Intent(Screens.app(), DialerActivity.class)
				.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS").putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "Help"));
		click(sos, "btn_dial_7");
		click(sos, "btn_dial_call");
		assertEquals("7", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Help", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(150, shadowOf(sos).getResultCode());

		// message recipient: the number is handed back
		Activity recipient = Screens.open(new Intent(Screens.app(), CallOrRecipientActivity.class)
				.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false));
		click(recipient, "footer_btn_1");
		Activity numberOnly = Screens.next();
		click(numberOnly, "btn_dial_8");
		click(numberOnly, "btn_dial_call");
		assertEquals("8", Screens.app().getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE).getString("recepient_number", null));

		// a home slot takes contacts only: no number button
		Activity slot = Screens.open(new Intent(Screens.app(), CallOrRecipientActivity.class)
				.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false).putExtra("me.fenvoza.simplephone.library.IsFromCallApp", true));
		assertFalse(view(slot, "footer_btn_1").isEnabled());
	}

	@Test
	public void callDiaryFilters() throws Exception {
		Screens.home();
		addContact("ANN", "5551001", true);
		addContact("ZED", "5551009", false);
		addCall("5551001", Calls.INCOMING_TYPE, 4000);
		addCall("5551009", Calls.OUTGOING_TYPE, 3000);
		addCall("5552222", Calls.MISSED_TYPE, 2000);
		addCall("5553333", 5, 1000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity all = Screens.open(new Intent(Screens.app(), CallDiary.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/4", text(all, "text_area_title_index"));
		for (int i = 0; i < 3; i++)
			click(all, "footer_btn_2");
		assertTrue(text(all, "text_area_field").endsWith(string("rejected_c").toUpperCase()));
		Activity missed = Screens.open(new Intent(Screens.app(), CallDiary.class).putExtra("missedCalls", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/1", text(missed, "text_area_title_index"));
		assertTrue(text(missed, "text_area_field").startsWith("5552222"));
		// With the carers-only setting on, only the carer's call remains.
		PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
				.putBoolean(string("preference_key_settings_only_carers_calls"), true).commit();
		Activity carers = Screens.open(new Intent(Screens.app(), CallDiary.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/1", text(carers, "text_area_title_index"));
		assertTrue(text(carers, "text_area_field").startsWith("5551001"));
	}

	@Test
	public void editsAndDeletesContactsFromSettings() throws Exception {
		Activity home = Screens.home();
		// nine contacts: the list's header then shows its search button
		for (int i = 0; i < 9; i++)
			addContact("A" + i, "555100" + i, false);
		// The contact list is reached here from the settings entry rather than from home.
		Screens.setting(home, string("setting_edit_contacts"));
		ActivityController<Activity> list = controller(nextIntent());

		// A1 found by a search opens as A1 and takes a new number
		click(list.get(), "header_button_1");
		Intent request = nextIntent();
		returnResult(list, request, typeLine(request, "a1"));
		// The editor opens on the contact the search found, not on whatever sits at that position
		// in the full list.
		click(list.get(), "layout_four_button_0");
		ActivityController<Activity> edit = controller(nextIntent());
		assertEquals("A1", text(edit.get(), "wc_et_name"));
		click(edit.get(), "wc_et_number");
		request = nextIntent();
		returnResult(edit, request, typeLine(request, "5552001"));
		click(edit.get(), "footer_btn_1");
		assertTrue(edit.get().isFinishing());
		// After resuming, the list shows all contacts again from A0, so slot 1 is A1 with its new
		// number.
		list.pause().resume();
		click(list.get(), "layout_four_button_1");
		Activity again = Screens.next();
		assertEquals("5552001", text(again, "wc_et_number"));
		// checkedPerformClick throws unless the view is shown and enabled; footer_btn_0 calls the
		// contact.
		shadowOf(view(again, "footer_btn_0")).checkedPerformClick();
		assertEquals("tel:5552001", nextIntent().getDataString());

		// A0 deleted leaves the list
		click(list.get(), "layout_four_button_0");
		// Deleting A0 from its editor leaves A1 first once the list resumes.
		click(Screens.next(), "footer_btn_2");
		assertEquals(string("contact_deleted"), toast());
		list.pause().resume();
		assertEquals("A1", text(list.get(), "layout_four_button_0"));
	}

	@Test
	public void missedCallNoticeGoesOnceTheCallsAreSeen() throws Exception {
		Screens.home();
		addCall("5551001", Calls.MISSED_TYPE, 2000);
		addCall("5551002", Calls.MISSED_TYPE, 1000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<Activity> home = reopenHome();
		assertTrue(text(home.get(), "layout_launcher_tv_info").startsWith(string("missed_call").toUpperCase()));
		click(home.get(), "layout_launcher_ll_statusbar_root");
		Activity diary = Screens.next();
		shadowOf(Looper.getMainLooper()).idle();
		click(diary, "footer_btn_2");
		home.pause().resume();
		assertFalse(text(home.get(), "layout_launcher_tv_info").startsWith(string("missed_call").toUpperCase()));
	}
}
