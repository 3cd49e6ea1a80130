/*
 * Robolectric tests that drive the message screens end to end. They seed the inbox content
 * provider, open screens through Screens, click views and idle the main looper. Then they check
 * the shown text, the last SMS recorded by the shadow SmsManager, and the draft preferences.
 * host() runs before each test: it makes inbox AsyncTasks run inline and clears the last sent SMS,
 * so an assertNull(sent()) only sees sends from that test. Most steps follow one pattern: open or
 * click, then take the next started activity with Screens.next() and read its views.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.Screens;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

/** Messages: read the inbox, answer, send predefined and free texts, one-line input. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * ANA is saved as a contact by home() and the tests treat it as a carer: carers-only keeps its
	 * texts and auto-replies go to it. STRANGER is never saved, so it shows as a raw number and
	 * gets no auto-reply.
	 */
	private static final String ANA = "+38640333444";
	private static final String STRANGER = "+38640111222";

	/**
	 * Screens.phone() comes before any other helper here. The SMS params are cleared so that a
	 * text sent by an earlier test cannot satisfy or break the sent() checks.
	 */
	@Before
	public void host() {
		// the inbox loads in an AsyncTask: run its background part at once, its result on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Screens.phone();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/**
	 * Only address, body and date are written, and the inbox orders by date, newest first. In
	 * readMessagesFromTheInfoLine, ANA at 2000 shows as 1/2 ahead of STRANGER at 1000.
	 */
	private static void sms(String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		Screens.app().getContentResolver().insert(MessagesRead.inboxUri, v);
	}

	private static void setting(int key, boolean value) {
		// commit() writes synchronously, so the value is stored before the next screen reads it.
		PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit().putBoolean(Screens.app().getString(key), value).commit();
	}

	/**
	 * Returns the preference file where the compose screens keep unsent work. "text_message" holds
	 * the simple screen's picked button, for example "0:0" after the first one.
	 * "text_message_advanced" holds typed text.
	 */
	private static SharedPreferences draft() {
		return Screens.app().getSharedPreferences("prefs.text.msgs.simple", 0);
	}

	private static String text(Activity a, int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		// Idling after the click lets posted work finish before the test asserts: started
		// activities, results and the inbox load.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void key(Activity a, String name) {
		// Keyboard and dialer button ids are looked up by name so tests can build them from row,
		// column or digit. An unknown name gives id 0, findViewById returns null, and the click
		// throws.
		click(a, a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	/** The user comes back to a screen: Android pauses and resumes it. */
	private static void back(Activity a) {
		// Pausing then resuming makes the screen run onResume again, which is where it picks up
		// what a picker or dialer chose meanwhile.
		new Instrumentation().callActivityOnPause(a);
		new Instrumentation().callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowSmsManager.TextSmsParams sent() {
		// Null when nothing has been sent since the last clearLastSentTextMessageParams().
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private static Activity home() {
		Activity home = Screens.home();
		// Saved on the home screen itself, so every test that goes through home() has ANA as its
		// only contact.
		PhoneDataHelper.saveContact(home, new Contact(-1, 0, "Ana", ANA, true, true, null, null));
		return home;
	}

	/** Home, then the "unread texts" info line, as the window gets focus. */
	private static Activity inbox() {
		Activity home = home();
		// The info line must already announce unread texts, upper-cased, before the status bar is
		// tapped. This proves home saw the seeded inbox.
		assertEquals(home.getString(R.string.unread_texts).toUpperCase(), text(home, R.id.layout_launcher_tv_info));
		click(home, R.id.layout_launcher_ll_statusbar_root);
		Activity read = Screens.next();
		read.onWindowFocusChanged(true);
		// Lets the inbox load posted by the focus change deliver its result to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return read;
	}

	/** Picks the first contact (Ana) on the recipient screen that the compose screen opened. */
	private static void pickAna(Activity compose) {
		// The recipient screen lists contacts on four buttons, and button 0 is the first saved
		// contact. back() then makes the compose screen reread the choice.
		click(Screens.next(), R.id.layout_four_button_0);
		back(compose);
	}

	private static int readFlag(String address) {
		try (Cursor c = Screens.app().getContentResolver().query(MessagesRead.inboxUri, new String[] { "read" }, "address=?", new String[] { address }, null)) {
			// The return of moveToFirst is ignored, so an address with no row throws from getInt
			// instead of returning 0. The try-with-resources closes the cursor in both cases.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void readMessagesFromTheInfoLine() {
		sms(STRANGER, "Old one", 1000);
		sms(ANA, "New one", 2000);
		Activity read = inbox();
		// Titles show a saved contact's name upper-cased. The later check against STRANGER shows
		// that an unsaved sender appears as its raw number.
		assertEquals("ANA", text(read, R.id.text_area_title_name));
		assertEquals("1/2", text(read, R.id.text_area_title_index));
		// The text area shows a header line before the body, and the body is upper-cased.
		assertTrue(text(read, R.id.text_area_field).endsWith("\nNEW ONE"));
		assertEquals(1, readFlag(ANA));
		// The delete button stays invisible because the app is not the default SMS app here;
		// deleteOnlyAsTheDefaultSmsApp covers the other case.
		assertEquals(View.INVISIBLE, read.findViewById(R.id.footer_btn_1).getVisibility());

		click(read, R.id.next_more_btn);
		assertEquals(STRANGER + "|2/2", text(read, R.id.text_area_title_name) + "|" + text(read, R.id.text_area_title_index));
		click(read, R.id.footer_btn_0);
		Activity reply = Screens.next();
		// With no advanced-mode setting written, a reply opens the advanced screen with the
		// sender's number filled in.
		assertTrue(reply instanceof AdvancedMessageActivity);
		assertEquals(STRANGER, text(reply, R.id.et_recipient));
	}

	@Test
	public void replyAndNewFollowTheAdvancedModeSetting() {
		sms(ANA, "Hello", 1000);
		setting(R.string.preference_key_settings_advanced_mode, false);
		Activity read = inbox();
		// With advanced mode off, reply opens the simple screen with the contact name on its
		// recipient button.
		click(read, R.id.footer_btn_0);
		Activity reply = Screens.next();
		assertTrue(reply instanceof SimpleMessagesActivity);
		assertEquals("ANA", text(reply, R.id.btn_recipient));
		// On the simple screen footer_btn_2 leads back to an inbox screen, which needs the same
		// focus-and-idle step as inbox().
		click(reply, R.id.footer_btn_2);
		read = Screens.next();
		read.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		click(read, R.id.footer_btn_2);
		assertTrue(Screens.next() instanceof SimpleMessagesActivity);
	}

	@Test
	public void inboxPagesLongTextsAndWrapsToTheNewest() {
		// Eight lines do not fit on one page, so this message is paged with "More" until its last
		// page shows "Next".
		sms(STRANGER, "L1\nL2\nL3\nL4\nL5\nL6\nL7\nL8", 1000);
		sms(ANA, "Newest", 2000);
		Activity read = inbox();
		click(read, R.id.next_more_btn);
		assertEquals("2/2", text(read, R.id.text_area_title_index));
		assertEquals("More", text(read, R.id.next_more_btn));
		assertFalse(text(read, R.id.text_area_field).contains("L8"));
		// The cap of eight clicks stops the loop if the button never turns to "Next"; the
		// assertEquals below then fails. Each page must have dropped the first line.
		for (int i = 0; i < 8 && "More".equals(text(read, R.id.next_more_btn)); i++) {
			click(read, R.id.next_more_btn);
			assertFalse(text(read, R.id.text_area_field).contains("L1\n"));
		}
		assertEquals("Next", text(read, R.id.next_more_btn));
		assertTrue(text(read, R.id.text_area_field).endsWith("L8"));
		// "Next" on the last message wraps to the newest one, 1/2.
		click(read, R.id.next_more_btn);
		assertEquals("1/2", text(read, R.id.text_area_title_index));
		assertTrue(text(read, R.id.text_area_field).endsWith("NEWEST"));
	}

	@Test
	public void deleteOnlyAsTheDefaultSmsApp() {
		sms(STRANGER, "One", 1000);
		sms(ANA, "Two", 2000);
		// Only as the default SMS package does the read screen show the delete button.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(Screens.app().getPackageName());
		Activity read = inbox();
		assertEquals(View.VISIBLE, read.findViewById(R.id.footer_btn_1).getVisibility());
		// Deletes the shown message (ANA, the newest) from the provider. The remaining one becomes
		// 1/1, and one row is left.
		click(read, R.id.footer_btn_1);
		assertEquals(STRANGER + "|1/1", text(read, R.id.text_area_title_name) + "|" + text(read, R.id.text_area_title_index));
		try (Cursor c = Screens.app().getContentResolver().query(MessagesRead.inboxUri, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void carersOnlyWithoutAutoReply() {
		sms(ANA, "From Ana", 1000);
		sms(STRANGER, "From a stranger", 2000);
		setting(R.string.preference_key_settings_only_carers_messages, true);
		setting(R.string.preference_key_settings_autoreply, false);
		Activity read = inbox();
		// STRANGER's text is newer but hidden, so only ANA's counts, as 1/1.
		assertEquals("ANA|1/1", text(read, R.id.text_area_title_name) + "|" + text(read, R.id.text_area_title_index));
		assertEquals(1, readFlag(ANA));
		// It is still marked read, but auto-reply is off, so nothing goes out even to a carer.
		assertNull(sent());
	}

	@Test
	public void autoReplyOncePerMessageAndOnlyToCarers() {
		sms(ANA, "From Ana", 2000);
		sms(STRANGER, "From a stranger", 1000);
		Activity read = inbox();
		// With no setting written, auto-reply is on. Opening ANA's message (newest, date 2000)
		// texts the read notice back to it.
		assertEquals(ANA, sent().getDestinationAddress());
		assertEquals(read.getString(R.string.auto_sms_reply_sms_read), sent().getText());
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Two Next clicks go to STRANGER's message and wrap back to ANA's. The second viewing
		// sends nothing: one reply per message.
		click(read, R.id.next_more_btn);
		click(read, R.id.next_more_btn);
		assertEquals("ANA", text(read, R.id.text_area_title_name));
		assertNull(sent());
		// The stranger's message is marked read although no reply went to it.
		assertEquals(1, readFlag(STRANGER));
	}

	@Test
	public void tabbedInboxRepliesOnTheComposeTab() {
		sms(ANA, "Tab one", 1000);
		home();
		TabActivity tabs = (TabActivity) Screens.open(new Intent(Screens.app(), TabbedMessagesActivity.class));
		// Tab 1 is the read tab, and the reply later switches to tab 0, the compose tab.
		tabs.getTabHost().setCurrentTab(1);
		// Robolectric's TabHost starts no tab activities: open each tab's intent as its child
		ActivityController<ReadMessagesTab> tab = Robolectric.buildActivity(ReadMessagesTab.class, tabIntent(tabs, "read"));
		// The tab needs the TabActivity as its parent so that its reply can switch the host's
		// current tab.
		shadowOf(tab.get()).setParent(tabs);
		Activity read = tab.setup().get();
		read.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ANA|1/1", text(read, R.id.text_area_title_name) + "|" + text(read, R.id.text_area_title_index));
		assertEquals(ANA, sent().getDestinationAddress());
		click(read, R.id.footer_btn_0);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		// The compose tab's own intent, opened as a screen, shows the recipient that the reply
		// chose.
		assertEquals("ANA", text(Screens.open(tabIntent(tabs, "compose")), R.id.et_recipient));
	}

	private static Intent tabIntent(TabActivity tabs, String tag) {
		// Takes the intent that the TabActivity registered for the tag's spec; this is the same
		// intent the real tab would start.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getSpecByTag(tag));
		return spec.getContentAsIntent();
	}

	@Test
	public void sendPredefinedMessage() {
		setting(R.string.preference_key_settings_advanced_mode, false);
		Activity home = home();
		click(home, R.id.layout_launcher_button_1);
		Activity simple = Screens.next();
		assertEquals("Call me, please.|I am fine.", text(simple, R.id.btn_msg1) + "|" + text(simple, R.id.btn_msg2));
		// OK with no recipient and no message shows the toast and sends nothing.
		click(simple, R.id.btn_ok);
		assertEquals(simple.getString(R.string.you_didnt_select_all_data),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString());
		assertNull(sent());

		click(simple, R.id.btn_recipient);
		pickAna(simple);
		assertEquals("Ana", text(simple, R.id.btn_recipient));
		click(simple, R.id.btn_msg1);
		// Picking a predefined text is saved at once as the draft.
		assertEquals("0:0", draft().getString("text_message", null));
		click(simple, R.id.btn_next);
		// Moving to the next page of predefined texts drops the pick, so a choice never carries
		// over to another page.
		assertFalse(draft().contains("text_message"));
		assertEquals("I am at home.|I will be late.", text(simple, R.id.btn_msg1) + "|" + text(simple, R.id.btn_msg2));
		click(simple, R.id.btn_msg2);
		click(simple, R.id.btn_ok);
		assertEquals(ANA + ": I will be late.", sent().getDestinationAddress() + ": " + sent().getText());
		// Sending clears every draft key and finishes the screen.
		assertTrue(draft().getAll().isEmpty());
		assertTrue(simple.isFinishing());
	}

	@Test
	public void writeAndSendFreeText() {
		Activity home = home();
		click(home, R.id.layout_launcher_button_1);
		Activity advanced = Screens.next();
		click(advanced, R.id.et_recipient);
		pickAna(advanced);
		assertEquals("ANA", text(advanced, R.id.et_recipient));
		click(advanced, R.id.et_message);
		Activity keys = Screens.next();
		assertTrue(keys instanceof SmsSenderActivity);
		// The first two keys type "hi". btn_sms_keyboard_2_3 is done: it finishes the keyboard and
		// hands the text back to the compose screen.
		key(keys, "btn_sms_keyboard_1_2");
		key(keys, "btn_sms_keyboard_1_3");
		key(keys, "btn_sms_keyboard_2_3");
		assertTrue(keys.isFinishing());
		assertEquals("hi", text(advanced, R.id.et_message));
		// On this screen footer_btn_0 sends, and sending empties the draft file.
		click(advanced, R.id.footer_btn_0);
		assertEquals(ANA + ": hi", sent().getDestinationAddress() + ": " + sent().getText());
		assertTrue(draft().getAll().isEmpty());
	}

	@Test
	public void keyboardPagesDeleteAndEmptyDone() {
		// A saved draft is loaded into the keyboard's input field when it opens.
		draft().edit().putString("text_message_advanced", "old").commit();
		Activity home = home();
		click(home, R.id.layout_launcher_button_1);
		click(Screens.next(), R.id.et_message);
		Activity keys = Screens.next();
		assertEquals("old", text(keys, R.id.et_sms_input_text));
		assertEquals("a|klm", text(keys, R.id.btn_sms_keyboard_0_0) + "|" + text(keys, R.id.btn_sms_keyboard_2_0));
		// btn_sms_keyboard_2_0 cycles the letter pages. The first moves from the "a"/"klm" page to
		// "k"/"uvw", the second to a page without key 1_1, and the third wraps to "a".
		key(keys, "btn_sms_keyboard_2_0");
		assertEquals("k|uvw", text(keys, R.id.btn_sms_keyboard_0_0) + "|" + text(keys, R.id.btn_sms_keyboard_2_0));
		key(keys, "btn_sms_keyboard_2_0");
		assertEquals(View.INVISIBLE, keys.findViewById(R.id.btn_sms_keyboard_1_1).getVisibility());
		key(keys, "btn_sms_keyboard_2_0");
		assertEquals("a", text(keys, R.id.btn_sms_keyboard_0_0));
		key(keys, "btn_sms_keyboard_2_1");
		key(keys, "btn_sms_keyboard_0_0");
		key(keys, "btn_sms_keyboard_2_1");
		key(keys, "btn_sms_keyboard_0_0");
		// Together, the four presses append "1." to "old".
		assertEquals("old1.", text(keys, R.id.et_sms_input_text));
		// Five presses clear the five characters of "old1.", one character per press.
		for (int i = 0; i < 5; i++) {
			key(keys, "btn_sms_keyboard_2_4");
		}
		assertEquals("", text(keys, R.id.et_sms_input_text));
		// Done with empty text removes the draft key rather than saving an empty string.
		key(keys, "btn_sms_keyboard_2_3");
		assertFalse(draft().contains("text_message_advanced"));
	}

	@Test
	public void systemKeyboardOkSavesTheText() {
		setting(R.string.preference_key_settings_show_keyboard, true);
		Activity keys = Screens.open(new Intent(Screens.app(), SmsSenderActivity.class));
		// With the show-keyboard setting on, the on-screen keyboard is gone and the field is typed
		// into directly.
		assertEquals(View.GONE, keys.findViewById(R.id.sp_keyboard).getVisibility());
		((TextView) keys.findViewById(R.id.et_sms_input_text)).setText("typed");
		click(keys, R.id.footer_btn_2);
		// OK saves the typed text as the advanced draft, for the compose screen, and finishes.
		assertEquals("typed", draft().getString("text_message_advanced", null));
		assertTrue(keys.isFinishing());
	}

	@Test
	public void advancedScreenWithDialerSendsToTheDialedNumber() {
		home();
		Activity screen = Screens.open(new Intent(Screens.app(), AdvancedMessageActivity2.class));
		click(screen, R.id.btn_dialer);
		Activity dialer = Screens.next();
		// substring(1) drops the leading '+', so only digits are dialed.
		for (char digit : ANA.substring(1).toCharArray()) {
			key(dialer, "btn_dial_" + digit);
		}
		click(dialer, R.id.btn_dial_call);
		back(screen);
		// A dialed number is shown as typed; it is not matched to a saved contact.
		assertEquals(ANA.substring(1), text(screen, R.id.et_recipient));
		click(screen, R.id.et_message);
		Activity keys = Screens.next();
		key(keys, "btn_sms_keyboard_0_0");
		key(keys, "btn_sms_keyboard_2_3");
		// On this screen footer_btn_2 sends. The text is "a", typed on the keyboard before done.
		click(screen, R.id.footer_btn_2);
		assertEquals(ANA.substring(1) + ": a", sent().getDestinationAddress() + ": " + sent().getText());

		screen = Screens.open(new Intent(Screens.app(), AdvancedMessageActivity2.class));
		click(screen, R.id.btn_recipient);
		pickAna(screen);
		// A picked contact shows its saved name, not upper-cased as on AdvancedMessageActivity.
		assertEquals("Ana", text(screen, R.id.et_recipient));
	}

	@Test
	public void oneLineInputReturnsTheSearchName() {
		Activity home = home();
		click(home, R.id.layout_launcher_button_1);
		click(Screens.next(), R.id.et_recipient);
		Activity recipients = Screens.next();
		// header_button_1 on the recipient screen opens the one-line input for a name search.
		click(recipients, R.id.header_button_1);
		Activity input = Screens.next();
		assertTrue(input instanceof SingleLineInputActivity);
		key(input, "btn_sms_keyboard_0_0");
		key(input, "btn_sms_keyboard_1_3");
		click(input, R.id.footer_btn_2);
		// The name search answers with result code 6 and the typed text, upper-cased, in "NAME".
		assertEquals(6, shadowOf(input).getResultCode());
		assertEquals("AI", shadowOf(input).getResultIntent().getStringExtra("NAME"));
	}

	@Test
	public void oneLineInputResultCodePerType() {
		int[] types = { R.string.phone_num, R.string.carer_username, R.string.age };
		String[] extras = { "NUMBER", "USERNAME", "AGE" };
		int[] codes = { 7, 8, 77 };
		// Each type starts from the text "4". The same key appends "2" for number and age but "b"
		// for username, so the keyboard depends on the type. Each type has its own result code and
		// extra key.
		for (int i = 0; i < types.length; i++) {
			Activity input = Screens.open(new Intent(Screens.app(), SingleLineInputActivity.class)
					.putExtra("com.simplephone.outofarea.typeoftext", Screens.app().getString(types[i]))
					.putExtra("com.simplephone.outofarea.text", "4"));
			key(input, "btn_sms_keyboard_0_1");
			click(input, R.id.footer_btn_2);
			assertEquals(codes[i], shadowOf(input).getResultCode());
			assertEquals(i == 1 ? "4b" : "42", shadowOf(input).getResultIntent().getStringExtra(extras[i]));
		}
	}
}
