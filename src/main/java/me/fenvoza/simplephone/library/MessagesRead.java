/*
 * Shows the SMS inbox one message at a time, splitting long bodies into pages that fit the text
 * area. When the window first gains focus, CountMessagesTask reads the inbox on a background
 * thread into the messages list and then shows the current message. From then on, displayMessage
 * is the single rendering path: the footer and next/more clicks, deletion and focus changes all go
 * through it with an index. MessageData carries each message's paging state (formatted,
 * oldPageBreak), which survives configuration changes through the Parcelable list saved in
 * onSaveInstanceState.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Layout;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

@SuppressLint("NewApi")
public class MessagesRead extends MainPhoneActivity {
	/**
	 * Preference keys for screens that share the text preferences; openReply writes
	 * IsFromReplyBtnKey into textPrefs so the compose screen knows it was opened as a reply.
	 */
	public static String ReplyNumberKey = "me.fenvoza.simplephone.library.ReplyNumber";
	public static String IsFromReplyBtnKey = "me.fenvoza.simplephone.library.IsFromReplyBtn";
	public static String StatusKey = "me.fenvoza.simplephone.library.Status";
	public static String StatusTextKey = "me.fenvoza.simplephone.library.StatusText";

	/**
	 * Inbox provider URI, queried by queryInbox and updated in displayMessage when a message is
	 * marked read.
	 */
	public static Uri inboxUri = Uri.parse("content://sms/inbox");
	/**
	 * One inbox row plus the paging state displayMessage keeps for it; Parcelable so the whole
	 * list can be stored in the saved instance Bundle.
	 */
	public static class MessageData implements Parcelable {

		public String rowId;
		public String address;
		public String body;
		public String date;
		/**
		 * True while part of the body is still unshown, so the next/more button continues this
		 * message instead of moving to the next one.
		 */
		public boolean formatted = false;

		/**
		 * Kept as the provider's string: "0" means unread and "1" means read; displayMessage
		 * parses it with Integer.parseInt.
		 */
		public String isRead;

		/**
		 * Character offset into the uppercased body where the next page starts; 0 means show from
		 * the beginning.
		 */
		public int oldPageBreak = 0;

		public MessageData(final Parcel parcel) {
			// The array size and order must match writeToParcel exactly: rowId, address, body,
			// date, formatted, isRead, oldPageBreak, with the last two numbers and flags carried
			// as strings.
			final String[] data = new String[7];
			parcel.readStringArray(data);
			this.rowId = data[0];

			this.address = data[1];
			this.body = data[2];
			this.date = data[3];
			this.formatted = Boolean.parseBoolean(data[4]);
			this.isRead = data[5];
			this.oldPageBreak = Integer.parseInt(data[6]);

		}

		/**
		 * 
		 * @param rowId
		 *            rowId in database
		 * @param address
		 *            address from which we recieved sms
		 * @param body
		 *            body of the message
		 * @param date
		 *            date in string format
		 * @param isRead
		 *            isRead or not
		 */
		public MessageData(final String rowId, final String address,
				final String body, final String date, final String isRead) {

			this.rowId = rowId;
			this.address = address;
			this.date = date;
			// The formatted date becomes the first line of the shown body, so paging offsets count
			// the date line as well.
			this.body = date + "\n" + body;
			this.isRead = isRead;

		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String toString() {
			return "rowId: " + this.rowId + "\naddress: " + this.address + "\nbody: "
					+ this.body + "\ndate: "
					+ this.date + "\nformatted: " + this.formatted + "\nisRead: " + this.isRead + "\noldPageBreak: " + this.oldPageBreak;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {

			// Booleans and ints are written as strings so the whole record fits in one string
			// array; the Parcel constructor parses them back.
			dest.writeStringArray(new String[] {
					this.rowId, this.address, this.body, this.date,
					this.formatted + "", this.isRead,
					this.oldPageBreak + "" });
		}

		public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {

			@Override
			public MessageData[] newArray(final int size) {
				return new MessageData[size];
			}

			@Override
			public MessageData createFromParcel(final Parcel parcel) {
				return new MessageData(parcel);
			}
		};

	}

	private HeaderBar headerView;
	private TextView bodyView; // body of the message
	private TextView titleView; // title field
	private TextView indexView; // position of current message / total
								// number

	private Footer footerButtons;
	private Button replyButton;
	private Button deleteButton;
	private Button nextMoreButton;
    private Button newMessageButton;

	/**
	 * Null until loaded or restored; onWindowFocusChanged uses null as the signal to start
	 * loading.
	 */
	private ArrayList<MessageData> messages; // messages in inbox

    private boolean loaded = false;
    /**
     * -1 until the count is known; shown after the slash in the index field and decremented on
     * delete.
     */
    private int messageCount = -1;
    private int currentIndex = 0;

    /**
     * Read once in onCreate from the "show_help" default preference and passed to every help
     * long-click listener.
     */
    private boolean showHelp = true;


    /**
     * Private preference file used to hand the reply recipient to the compose screen; openReply
     * clears it before writing.
     */
    private SharedPreferences textPrefs;
    private SharedPreferences defaultPrefs;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.messages_read);

		// textPrefs carries data between screens, while defaultPrefs holds the user settings
		// (help, advanced mode, autoreply, carers-only filter).
		this.textPrefs = this.getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE);
		this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        this.showHelp = defaultPrefs.getBoolean("show_help", true);

        // field for message body
        this.bodyView = (TextView) this.findViewById(R.id.text_area_field);

		// title field (sender)
		this.titleView = (TextView) this
				.findViewById(R.id.text_area_title_name);
		this.titleView.setSelected(true);

		// select index field
		this.indexView = (TextView) this
				.findViewById(R.id.text_area_title_index);

		// next/more button
		this.nextMoreButton = (Button) this.findViewById(R.id.next_more_btn);

		// initialize header
		this.headerView = new HeaderBar(this.findViewById(R.id.header_root));
		this.headerView.setTitleIcon(R.drawable.header_icon_text);
		this.headerView.setBackgroundColor(this
				.getResources()
				.getColor(
						SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		this.headerView
				.setTitle(this.getString(R.string.text_message).toUpperCase(Locale.getDefault()));

		// button bar
		this.footerButtons = new Footer(this);
		this.replyButton = this.footerButtons.getButton(0);
		this.deleteButton = this.footerButtons.getButton(1);
        this.newMessageButton = this.footerButtons.getButton(2);

		final View.OnClickListener listener = new ReadClickListener(this);

		// set button text
		this.replyButton.setText(R.string.reply);
		this.deleteButton.setText(R.string.delete);
        this.newMessageButton.setText(R.string.new_msg);

		// initially hide the message buttons
		this.replyButton.setVisibility(View.INVISIBLE);
		this.deleteButton.setVisibility(View.INVISIBLE);
		this.nextMoreButton.setVisibility(View.INVISIBLE);

		// attach listeners
		this.replyButton.setOnClickListener(listener);
		this.deleteButton.setOnClickListener(listener);
		this.nextMoreButton.setOnClickListener(listener);
        this.newMessageButton.setOnClickListener(listener);

        this.replyButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_reply, this.showHelp));
        this.deleteButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_delete_message, this.showHelp));
        this.nextMoreButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_show_more_next_msg, this.showHelp));
        this.newMessageButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_write_new_message, this.showHelp));

		// Restore the list and the current index from the previous state
		if (savedInstanceState != null) {
			// A saved list is reused instead of querying the provider again; it may be stored as
			// null, see onSaveInstanceState.
			if (savedInstanceState
					.containsKey("ReadReceivedMessage2.messageList")) {
				this.messages = savedInstanceState
						.<MessageData> getParcelableArrayList("ReadReceivedMessage2.messageList");
			}
			if (savedInstanceState
					.containsKey("ReadReceivedMessage2.messageListCurrentIndex")) {
				this.currentIndex = savedInstanceState.getInt(
                        "ReadReceivedMessage2.messageListCurrentIndex", -1);
			}
			this.messageCount = savedInstanceState.getInt(
					"ReadReceivedMessage2.messageListSize", -1);
		}

		// loaded is set only when a real list came back, so onWindowFocusChanged redisplays it
		// instead of reloading.
		if ((this.messages != null) && ((this.currentIndex) != -1)) {
			this.loaded = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.adjustTextSizes(this.findViewById(R.id.messages_read_root));
	}
	
    /** called whenever the window loses or gains focus. 
     * This happens on creation, destruction, when the Android software keyboard comes up and down, etc.
     * So this is a very good function to distinguish these states
     *
     * @param hasFocus true once gaining focus
     */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
        // Focus loss needs no work. Doing the display on focus gain means the views are laid out,
        // so bodyView.getHeight() used for paging is already known.
        if (!hasFocus) return;

        if (this.messages != null) {
            // An empty list leaves whatever displayMessage last drew on screen.
            if (currentIndex < 0 || messages.size() <= 0) return;

            if (this.loaded && hasFocus) {
                // Restart the current message from its first page, so returning to the screen
                // never resumes halfway through a body.
                this.messages.get(currentIndex).oldPageBreak = 0;
            }
            this.displayMessage(this.currentIndex);

        } else {
        	// First focus with no list: start the background count, which then displays the
        	// current message.
        	this.loadMessages();
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// While loading has not finished the list is saved as null; onCreate then restores
		// messages as null and the inbox is queried again.
		if (this.loaded) {
			outState.putParcelableArrayList(
					"ReadReceivedMessage2.messageList", this.messages);
		} else {
			// remove list and insert null: (otherwise, the old list would be
			// saved (very weird))
			outState.remove("ReadReceivedMessage2.messageList");
			outState.putParcelableArrayList(
					"ReadReceivedMessage2.messageList", null);
		}
		// The index and count are saved even without a list, so a reload after recreation keeps
		// the same position.
		outState.putInt(
				"ReadReceivedMessage2.messageListCurrentIndex",
				this.currentIndex);
		outState.putInt(
				"ReadReceivedMessage2.messageListSize", this.messageCount);

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Static with a weak reference so a pending click handler does not keep a finished activity
	 * alive; every click is ignored once the activity is gone.
	 */
	private static class ReadClickListener implements View.OnClickListener {
		private WeakReference<MessagesRead> activityRef;

		public ReadClickListener(MessagesRead activity) {
			this.activityRef = new WeakReference<MessagesRead>(activity);

		}

		@Override
		public void onClick(View v) {
			MessagesRead activity = this.activityRef.get();
			if (activity == null) return;

			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Footer buttons 0, 1 and 2 are reply, delete and new message, matching the getButton
			// indices used in onCreate.
			if (v.getId() == R.id.footer_btn_0) {

                activity.openReply(activity.currentIndex);

            } else if (v.getId() == R.id.footer_btn_1) {
				activity.deleteMessage(activity.currentIndex);

            } else if (v.getId() == R.id.footer_btn_2){
                activity.finish();
                // Check to see if we are in advanced mode.
                if (activity.defaultPrefs.getBoolean(activity.getString(R.string.preference_key_settings_advanced_mode), true)) {
                    activity.startActivity(new Intent(activity,
                            AdvancedMessageActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, SimpleMessagesActivity.class));
                }
			} else if (v.getId() == R.id.next_more_btn) {
				MessageData md = activity.messages.get(activity.currentIndex);
				// While a page is still pending, redisplaying the same index continues from
				// oldPageBreak. Otherwise the index goes up by one; displayMessage turns an index
				// past the end into 0, so after the last message it wraps to the first.
				if (md.formatted) {

					activity.displayMessage(activity.currentIndex);
				} else {

					activity.displayMessage(activity.currentIndex + 1);
				}
			}

		}
	};
	
	
	private void loadMessages() {
		new CountMessagesTask(this).execute();

	}
	
	/**
	 * Hands the sender to the compose screen through textPrefs and a broadcast, then replaces this
	 * activity with the compose screen chosen by the advanced mode setting.
	 */
	private void openReply(int index) {
		Intent intent = new Intent(this.getApplicationContext(),
				this.defaultPrefs.getBoolean(this.getString(R.string.preference_key_settings_advanced_mode), true) ? AdvancedMessageActivity.class : SimpleMessagesActivity.class);

		final MessageData data = this.messages.get(index);

		// Clearing first removes values left by an earlier compose session before the reply flag,
		// name and number are written; each write is committed synchronously before the broadcast.
		this.textPrefs.edit().clear().commit();
		
		String number = data.address;

		this.textPrefs.edit().putBoolean(IsFromReplyBtnKey, true).commit();


		this.textPrefs.edit()
				.putString("recepient_name", this.getContactName(number))
				.commit();
		this.textPrefs.edit().putString("recepient_number", number).commit();

		// ask for the recipient data to be loaded
		this.sendBroadcast(new Intent("get.recipient.data"));

		// end this activity
		this.finish();
		this.startActivity(intent);

	}
	
	/**
	 * The display name is uppercased to match how names are shown on this screen.
	 */
	private String getContactName(final String number) {
		String name = PhoneDataHelper.getContactDisplayName(this.getApplicationContext(), number, true);
		return name.toUpperCase(Locale.getDefault());
	}
	
	private void deleteMessage(int index) {
        // Indices outside the list are ignored, so nothing is deleted from the provider.
        if (index >= this.messages.size() || index < 0) return;

		// Deletes the provider row by its _id; the SMS provider accepts this only from the default
		// SMS app, which is why displayMessage enables the delete button only in that case.
		this.getContentResolver().delete(
				Uri.parse("content://sms/" + this.messages.get(index).rowId),
				null, null);

		// delete from the list
		this.messages.remove(index);

		// update count
		this.messageCount--;
		// Clamped so the index field never shows a negative total.
		if (this.messageCount < 0) {
			this.messageCount = 0;
		}

		// show the message that now has this index
		this.displayMessage(index);
	}
	
	
	/**
	 * Renders one page of the message at index, marks it read and sends any auto-reply, then
	 * updates the title, position and buttons. An index outside the list becomes 0, and an empty
	 * list shows the no messages state.
	 */
	private void displayMessage(int index) {
		// reset current index and display message

		Log.i("SimplePhone", "displayin' " + index);
		// check if there exist any messages
		// and check for strange index values
		if ((index >= this.messages.size()) || (index < 0)) {
			index = 0;
		}
		this.currentIndex = index;

		if ((this.currentIndex) >= 0 && this.messages.size() > 0) {
			// get message
			MessageData md = this.messages.get(this.currentIndex);

			// Cleared here and set again only if this page does not hold the rest of the body.
			md.formatted = false; // not formatted yet

			// Number of whole lines the text area can show, for example a 400 px high view with 50
			// px lines gives 8.
			final int maxLineCount = this.bodyView.getHeight()
					/ this.bodyView.getLineHeight(); // get allowed nr of
														// lines

			String shortenedString;

			// Uppercased like the rest of the screen; the page starts at the saved offset, so a
			// second call on the same message shows the text after the previous page.
			shortenedString = md.body.toUpperCase(Locale.getDefault()).substring(
					md.oldPageBreak, md.body.length());

			// set the body (long) string as text for the bodyView textView
			this.bodyView.setText(shortenedString);
			if ("0".equals(md.isRead)) { // show unread messages in red
				this.bodyView.setTextColor(Color.RED);
			} else {
				int color = getResources().getColor(R.color.sc_dark_blue);
                this.bodyView.setTextColor(color);
			}

			/*
			 * First we check if the message does not fit into the text area,
			 * then we show only the first chunk of the message and remember
			 * where the next chunk starts.
			 */
			final Layout layout = this.bodyView.getLayout();

			Log.d("SimplePhone", "text: " + shortenedString + ", lineCount: " + bodyView.getLineCount() + ", maxLineCount: "
                    + maxLineCount + ", md.oldPageBreak: " + md.oldPageBreak + ", md.body.length(): " + md.body.length());
			// Compares lines of the text just set with the lines that fit; if it overflows, the
			// text is cut at the end of the last visible line, so the cut falls where the layout
			// wrapped.
			if (this.bodyView.getLineCount() > maxLineCount) {

				// wrap at last word
				final int end = layout.getLineEnd(maxLineCount - 1);

				final String endString = shortenedString.substring(0,
						end);

				// set endString as the text for bodyView text area
				this.bodyView.setText(endString);

				// end is relative to the shown substring, so it is added to the old offset: a
				// first page ending at 120 sets 120, and a second page ending at 90 sets 210.
				md.oldPageBreak = md.oldPageBreak + end;
				md.formatted = true;
			}

			// if necessary set message unread / read
			Log.e("SimplePhone", "md.isRead: " + md.isRead);
			int readQ = Integer.parseInt(md.isRead);
			// The unread branch runs only once per message, because isRead is set to "1" in memory
			// at the same time as the provider row is updated.
			if (readQ == 0) { // message is unread

				md.isRead = "1"; // never show this message unread again

				final ContentValues values = new ContentValues();
				values.put("read", true);

				final int updatedRows = this.getContentResolver().update(inboxUri,
						values, "_id=?", new String[] { md.rowId });

				Log.e("SimplePhone", "updatedRows " + updatedRows);


                // check whether the sender is one of the contacts
                boolean trusted_contact = false;
                // The sender counts as a known contact if any contact number matches the address
                // under PhoneNumberUtils.compare, which tolerates differences in number
                // formatting.
                for (Contact trusted_contact_iterator : PhoneDataHelper.getContacts(this, true, false)) {
                    if (PhoneNumberUtils.compare(trusted_contact_iterator.getNumber(), md.address))
                        trusted_contact = true;
                }

                // Autoreply is on unless the user turned it off; a read confirmation goes back by
                // SMS, only to known contacts.
                if(defaultPrefs.getBoolean(getString(R.string.preference_key_settings_autoreply), true) && trusted_contact) {
                    new MessageAPI(MessagesRead.this.getApplicationContext()).send(getString(R.string.auto_sms_reply_sms_read), md.address, MessageAPI.Transport.SMS);
                }
			}

			// display sender and position of the message
			this.titleView.setText(PhoneDataHelper
					.getContactDisplayName(this, md.address, true)
					.toUpperCase(Locale.getDefault()));
			// Shown one-based, for example index 0 of 5 messages reads "1/5".
			this.indexView.setText(this.currentIndex + 1 + "/"
					+ this.messageCount);
			this.footerButtons.enableButton(0, true);

            // Delete is offered only when this app is the system's default SMS app.
            if (this.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                this.footerButtons.enableButton(1, true);
            }
			this.nextMoreButton.setVisibility(View.VISIBLE);

			// Text to show on the next/more button
			if (md.formatted) {
				this.nextMoreButton.setText(R.string.more);
			} else {
				Log.e("SimplePhone", "oldpb" + md.oldPageBreak);
				md.oldPageBreak = 0;
				this.nextMoreButton.setText(R.string.next);
			}

		} else {
			// no messages
			this.indexView.setText("0/0");
			this.titleView.setText("");
			this.bodyView.setText(R.string.no_messages);
			// Buttons 0 and 1 are reply and delete, which have no target when the inbox is empty.
			this.footerButtons.disableButton(0, false);
            this.footerButtons.disableButton(1, false);
			this.nextMoreButton.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Loads the inbox on a background thread and reports its size on the UI thread, holding the
     * activity weakly so it can be destroyed while the query runs.
     */
    private static class CountMessagesTask extends AsyncTask<Integer,Void,Integer> {

        private WeakReference<MessagesRead> activityRef;
        /**
         * Per task instance; it limits the task to showing the current message once when it
         * finishes.
         */
        private boolean loadedOnce = false;

        public CountMessagesTask(MessagesRead activity) {
            this.activityRef = new WeakReference<MessagesRead>(activity);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return countMessages (params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showCount (result);
        }

        protected Integer countMessages(Integer... params) {
            this.queryInbox();
            MessagesRead activity = activityRef.get();
            if (activity != null) activity.loaded = true;
            // loaded is set only after queryInbox has stored the complete list, so a later save
            // stores that list; null is returned when the activity is gone.
            return activity == null ? null : activity.messages.size();
        }

        protected void showCount(final Integer result) {
            super.onPostExecute(result);
            MessagesRead activity = activityRef.get();
            if (activity != null) {
                // Count and index are set before the first display, because displayMessage prints
                // the current index and messageCount.
                activity.messageCount = result;
                activity.indexView.setText((activity.currentIndex + 1) + "/" + result);

                if (!this.loadedOnce) {
                    this.loadedOnce = true;
                    activity.displayMessage(activity.currentIndex);
                }
            }
        }

        /**
         * Populate the message list
         *
         */
        private void queryInbox() {
            MessagesRead activity = this.activityRef.get();
            if (activity == null) return;

            activity.messages = new ArrayList<MessagesRead.MessageData>();
            // Filled here and handed to the activity only when complete; until then it holds an
            // empty list, so the UI thread never reads a list that is still growing.
            final ArrayList<MessagesRead.MessageData> list = new ArrayList<MessagesRead.MessageData>();

            final DateFormat df = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());

            final String[] projection = new String[] { "_id", "address",
                    "body", "read", "date" };

            // Newest first, so index 0 is the most recent message.
            final Cursor c = activity.getContentResolver().query(inboxUri, projection, null,
                    null, "date DESC");
            // find the count of inbox messages
            final int totalSMSRead = c.getCount();

            c.moveToFirst();
            int i = totalSMSRead;

            // Reads exactly the number of rows reported by getCount, moving the cursor forward
            // once per row.
            while (i > 0) {
                final String id = c.getString(c.getColumnIndexOrThrow(projection[0]));
                final String address;
                final String body;
                final String isRead;
                final String date;
                {
                    address = c.getString(c.getColumnIndexOrThrow(projection[1]));
                    body = c.getString(c.getColumnIndexOrThrow(projection[2]));
                    isRead = c.getString(c.getColumnIndexOrThrow(projection[3]));
                    final String dateStamp = c.getString(c
                            .getColumnIndexOrThrow(projection[4]));
                    // Once you have the date string, it's easy to convert it to
                    // a
                    // java.util.Date using SimpleDateFormat
                    final long milliseconds = Long.parseLong(dateStamp);

                    date = df.format(new Date(milliseconds));
                }

                MessageData messageElem = new MessageData(id, address, body,
                        date, isRead);

                // With the carers-only setting on (off by default), only messages whose sender
                // matches a saved contact are kept; the others are skipped but still counted by
                // the loop.
                if (activity.defaultPrefs.getBoolean(activity.getString(R.string.preference_key_settings_only_carers_messages),
                        false)) {
                    if (PhoneDataHelper.hasContactWithNumber(activity, address)) {
                        list.add(messageElem);
                    }
                } else {
                    list.add(messageElem);
                }

                c.moveToNext();
                i--;
            }
            c.close();
            // The finished list replaces the empty placeholder in one assignment after the cursor
            // is closed.
            activity.messages = list;
        }


    }

}
