/*
 * Shows the phone's SMS inbox one message at a time, splitting long bodies into pages that fit the
 * text area. A background task queries the inbox provider newest first and can keep only messages
 * from known contacts. It builds a list of MessageData, then shows the current index.
 * displayMessage pages the body with a stored character offset, marks unread messages as read and
 * may send an automatic reply. The footer buttons reply (recipient written to shared preferences
 * for tab 0), delete the message from the provider, or show more or the next message. The list,
 * index and count survive recreation through the saved-state bundle.
 */
package me.fenvoza.simplephone.library;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Layout;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class ReadMessagesTab extends MainPhoneActivity {
  
  private Footer footerButtons;
  
  /**
   * Set by LoadMessagesTask or restored from saved state; the UI thread and the background task
   * both read and replace it.
   */
  private ArrayList<MessageData> messages;
  /**
   * Becomes true once loading finishes or a list is restored; decides whether onSaveInstanceState
   * stores the list and whether regaining focus resets the page offset.
   */
  private boolean messagesLoaded = false;
  /**
   * Stays -1 until a load completes or a saved value is restored; used as the denominator of the
   * index label and never goes below 0 after a delete.
   */
  private int messageCount = -1;
  private int currentIndex = 0;

  private TextView bodyView;
  private TextView titleView;
  private TextView indexView;
  
  private SharedPreferences messagePrefs;
  private SharedPreferences defaultPrefs;
  
  /**
   * isFromReplyBtnExtra is used in this file as a key in messagePrefs, not as an Intent extra.
   */
  public static String replyNumberExtra = "me.fenvoza.simplephone.library.ReplyNumber";
  public static String isFromReplyBtnExtra = "me.fenvoza.simplephone.library.IsFromReplyBtn";
  public static String statusTextExtra = "me.fenvoza.simplephone.library.StatusText";
  public static String statusExtra = "me.fenvoza.simplephone.library.Status";
  
  /**
   * Used both for the query and for the update that marks a row as read.
   */
  public static Uri inboxUri = Uri.parse("content://sms/inbox");
  
  /**
   * One inbox row. Parcelable lets the whole list go into the saved-state bundle.
   */
  public static class MessageData implements Parcelable {
    
    public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {
      
      @Override
      public MessageData createFromParcel(Parcel in) {
        
        return new MessageData(in);
        
      }
      
      @Override
      public MessageData[] newArray(int size) {
        
        return new MessageData[size];
        
      }
      
    };
    
    @Override
    public int describeContents() {
      
      return 0;
      
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      
      // Exactly seven strings in a fixed order; the Parcel constructor reads them back by the same
      // positions, so both must change together.
      dest.writeStringArray(new String[] { rowId, address, body, date, "" + formatted, isRead, "" + oldPageBreak });
      
    }
    
    /**
     * The formatted date is put before the body on its own line, so it shows as the first line of
     * the first page and counts toward page offsets.
     */
    public MessageData(String rowId, String address, String body, String date, String isRead) {
      
      this.rowId = rowId;
      this.address = address;
      this.date = date;
      this.body = date + "\n" + body;
      this.isRead = isRead;
      
    }
    
    /**
     * The array length must equal the seven strings that writeToParcel writes; formatted and
     * oldPageBreak are parsed back from text.
     */
    public MessageData(Parcel in) {
      
      String[] data = new String[7];
      
      in.readStringArray(data);
      
      rowId = data[0];
      address = data[1];
      body = data[2];
      date = data[3];
      formatted = Boolean.parseBoolean(data[4]);
      isRead = data[5];
      oldPageBreak = Integer.parseInt(data[6]);
      
    }
    
    @Override
    public String toString() {
      
      return "rowId: " + rowId + "\naddress: " + address + "\nbody: " + body + "\ndate: " + date + "\nformatted: " + formatted + "\nisRead: " + isRead + "\noldPageBreak: " + oldPageBreak;
      
    }
    
    public String rowId, address, body, date, isRead;
    public boolean formatted = false;
    /**
     * Character offset into the uppercased body where the next page starts; 0 means the message is
     * shown from the top.
     */
    public int oldPageBreak = 0;
    
  }
  
  /**
   * Read from default preferences and passed to each help long-click listener.
   */
  private boolean showHelp = true;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_layout_read_messages);
    
    // Private store used to pass the reply recipient to the compose tab.
    messagePrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    showHelp = defaultPrefs.getBoolean("show_help", true);
    
    bodyView = (TextView) findViewById(R.id.text_area_field);
    titleView = (TextView) findViewById(R.id.text_area_title_name);
    titleView.setSelected(true);
    indexView = (TextView) findViewById(R.id.text_area_title_index);

    footerButtons = new Footer(this);

    FooterClickListener listener = new FooterClickListener(this);
    
    footerButtons.getButton(0).setText(R.string.reply);
    footerButtons.getButton(1).setText(R.string.delete);
    
    // All three buttons start invisible. displayMessage later enables or disables them through
    // Footer.
    footerButtons.getButton(0).setVisibility(View.INVISIBLE);
    footerButtons.getButton(1).setVisibility(View.INVISIBLE);
    footerButtons.getButton(2).setVisibility(View.INVISIBLE);
    footerButtons.getButton(0).setOnClickListener(listener);
    footerButtons.getButton(1).setOnClickListener(listener);
    footerButtons.getButton(2).setOnClickListener(listener);

    // A long press on each button gives its own help text, controlled by showHelp.
    footerButtons.getButton(0).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_reply, showHelp));
    footerButtons.getButton(1).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_delete_message, showHelp));
    footerButtons.getButton(2).setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_show_more_next_msg, showHelp));

    // These keys match the ones written in onSaveInstanceState.
    if (savedInstanceState != null) {

      if (savedInstanceState.containsKey("ReadReceivedMessage2.messageList"))
        messages = savedInstanceState.getParcelableArrayList("ReadReceivedMessage2.messageList");
      
      if (savedInstanceState.containsKey("ReadReceivedMessage2.messageListCurrentIndex"))
        currentIndex = savedInstanceState.getInt("ReadReceivedMessage2.messageListCurrentIndex", -1);
      
      messageCount = savedInstanceState.getInt("ReadReceivedMessage2.messageListSize", -1);
      
    }
    
    // Reload when no list was restored or the index is -1. Otherwise the restored list is shown
    // when the window gains focus.
    if (messages == null || currentIndex == -1) {
      
      loadMessages();
      
    } else {
      
      messagesLoaded = true;
      
    }
    
  }
  
  @Override
  protected void onResume() {

    super.onResume();

    View rootView = findViewById(R.id.layout_text_area_root);
    adjustTextSizes(rootView);

  }

  @Override
  protected void onDestroy() {

    super.onDestroy();
    // Frees the views' drawables when the activity is destroyed.
    unbindDrawables(findViewById(R.id.layout_text_area_root));

  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    
    super.onWindowFocusChanged(hasFocus);

    // Only gaining focus matters; losing it needs no work.
    if (!hasFocus)
      return;
    
    if (messages != null) {

      // On return to the screen, the current message restarts from its first page rather than the
      // page after the one last shown.
      if (currentIndex >= 0 && messages.size() > 0) {
        
        if (messagesLoaded && hasFocus)
          messages.get(currentIndex).oldPageBreak = 0;
        
        displayMessage(currentIndex);
        
      }

    } else {
      
      // A null list means no load has happened yet.
      loadMessages();
      
    }

  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    
    Log.d("SimplePhone", "messages' onSaveInstanceState");
    // When the load has not finished, a null list is stored so that the restore path sees null and
    // loads again.
    if (messagesLoaded) {
    	
    	outState.putParcelableArrayList("ReadReceivedMessage2.messageList", messages);
    
    } else {
      
      outState.remove("ReadReceivedMessage2.messageList");
      outState.putParcelableArrayList("ReadReceivedMessage2.messageList", null);
      
    }
    
    outState.putInt("ReadReceivedMessage2.messageListCurrentIndex", currentIndex);
    outState.putInt("ReadReceivedMessage2.messageListSize", messageCount);
    
  	super.onSaveInstanceState(outState);
    
  }
  
  private void loadMessages() {
    
    // Each call starts a new task; the task holds the activity only weakly.
    new LoadMessagesTask(this).execute();
    
  }
  
  /**
   * The weak reference keeps the task from holding a destroyed activity. The message count goes
   * from doInBackground to onPostExecute.
   */
  private static class LoadMessagesTask extends AsyncTask<Integer, Void, Integer> {

    private WeakReference<ReadMessagesTab> tabRef;
    public LoadMessagesTask(ReadMessagesTab tab) {
      
      tabRef = new WeakReference<ReadMessagesTab>(tab);
      
    }
    
    @Override
    protected Integer doInBackground(Integer... params) {
      
      // The list is built entirely off the UI thread, then messagesLoaded is set on this
      // background thread.
      loadMessagesFromProvider();
      
      ReadMessagesTab tab = tabRef.get();
      if (tab != null) {
        
        tab.messagesLoaded = true;
        return tab.messages.size();
        
      } else {
        
        // The activity is gone, so there is no list to count.
        return null;
        
      }

    }

    @Override
    protected void onPostExecute(Integer count) {

      super.onPostExecute(count);
      ReadMessagesTab tab = tabRef.get();
      if (tab != null) {
        
        tab.messageCount = count;
        tab.indexView.setText((tab.currentIndex + 1) + "/" + count);
        
        // Per-task flag, so each task shows the current message at most once when it finishes.
        if (!started) {

          started = true;
          tab.displayMessage(tab.currentIndex);

        }

      }
      
    }

    private boolean started = false;
    private void loadMessagesFromProvider() {

      ReadMessagesTab tab = tabRef.get();
      if (tab != null) {

        tab.messages = new ArrayList<MessageData>();
        // Filled here and handed to the activity only when complete; until then it holds an empty
        // list, so the UI thread never reads a list that is still growing.
        ArrayList<MessageData> list = new ArrayList<MessageData>();
        
        // 24-hour time, then day.month.year, in the default locale.
        DateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());

        String[] reqCols = new String[] { "_id", "address", "body", "read", "date" };
        // Sorted by date descending, so index 0 is the newest message.
        Cursor cursor = tab.getContentResolver().query(inboxUri, reqCols, null, null, "date DESC");
        cursor.moveToFirst();

        // Visits each row once; the cursor moves forward at the end of each pass.
        for (int i = cursor.getCount(); i > 0; --i) {

          String rowId = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[0]));
          String address = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[1]));
          String body = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[2]));
          String isRead = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[3]));
          String date = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[4]));

          // The date column holds epoch milliseconds as text; it is parsed and formatted before
          // MessageData stores it.
          MessageData data = new MessageData(rowId, address, body, format.format(new Date(Long.parseLong(date))), isRead);

          // Read for every row. When true, a message is kept only if its address matches a stored
          // contact.
          boolean onlyCarersMessages = tab.defaultPrefs.getBoolean(tab.getString(R.string.preference_key_settings_only_carers_messages), false);
          if (onlyCarersMessages) {

            if (PhoneDataHelper.hasContactWithNumber(tab, address))
              list.add(data);

          } else {

            list.add(data);

          }


          cursor.moveToNext();

        }
        
        cursor.close();
        // Published only after every row is read.
        tab.messages = list;
        
      }

    }
    
  }
  
  private void replyToMessage(int index) {
    
    // Clearing first removes values left over from an earlier compose. Each commit() writes
    // synchronously, so the values are stored before the tab switch and the broadcast.
    messagePrefs.edit().clear().commit();
    
    String number = messages.get(index).address;
    messagePrefs.edit().putBoolean(isFromReplyBtnExtra, true).commit();
    
    String formattedName = formatContactName(number);
    messagePrefs.edit().putString("recepient_name", formattedName).commit();
    messagePrefs.edit().putString("recepient_number", number).commit();
    
    ((TabbedMessagesActivity) getParent()).getTabHost().setCurrentTab(0);
    
    // Tells the compose side to read the recipient values just written.
    sendBroadcast(new Intent("get.recipient.data"));
    
  }
  
  private String formatContactName(String number) {

    // The contact's display name for this number, uppercased in the default locale for the title
    // style.
    return PhoneDataHelper.getContactDisplayName(getApplicationContext(), number, true).toUpperCase(Locale.getDefault());

  }
  
  private void deleteMessage(int index) {
    
    // Out-of-range indexes are ignored, including a click when the list is empty.
    if (index >= messages.size() || index < 0)
      return;
    
    getContentResolver().delete(Uri.parse("content://sms/" + messages.get(index).rowId), null, null);
    messages.remove(index);
    
    messageCount--;
    if (messageCount < 0)
      messageCount = 0;
    
    // Shows the message that moved into the removed slot. For example, with 3 messages, deleting
    // index 2 leaves size 2, and displayMessage(2) falls back to index 0.
    displayMessage(index);
    
  }
  
  private void displayMessage(int index) {

    Log.i("SimplePhone", "displayin' " + index);
    
    // Past the end it wraps to the first message, so Next on the last message goes back to the
    // newest.
    if (index >= messages.size() || index < 0)
      index = 0;
    
    currentIndex = index;
    
    if ((index >= 0) && (messages.size() > 0)) {
      
      MessageData currentData = messages.get(currentIndex);
      currentData.formatted = false;
      
      // Lines that fit in the view. For example, a height of 400 px with a line height of 50 px
      // gives 8 lines.
      int maxLineCount = bodyView.getHeight() / bodyView.getLineHeight();
      
      // The rest of the uppercased body from the saved offset; offsets are measured on this
      // uppercased text.
      String toDisplay = currentData.body.toUpperCase(Locale.getDefault()).substring(currentData.oldPageBreak, currentData.body.length());
      bodyView.setText(toDisplay);
      Layout layout = bodyView.getLayout();
      
      Log.d("SimplePhone", "text: " + toDisplay + ", lineCount: " + bodyView.getLineCount() + ", maxLineCount: " + maxLineCount + ", md.oldPageBreak: " + currentData.oldPageBreak + ", md.body.length(): " + currentData.body.length());
      
      if (bodyView.getLineCount() > maxLineCount) {
        
        int pageBreak = layout.getLineEnd(maxLineCount - 1);
        toDisplay = toDisplay.substring(0, pageBreak);
        bodyView.setText(toDisplay);
        currentData.oldPageBreak += pageBreak;
        currentData.formatted = true;
        
      }
      
      Log.e("SimplePhone", "md.isRead: " + currentData.isRead);
      
      // mark message as read, if unread
      if (Integer.parseInt(currentData.isRead) == 0) {
        
        currentData.isRead = "1";
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("read", currentData.isRead);
        int updatedRows = contentResolver.update(inboxUri, values, "_id=?", new String[] { currentData.rowId });
        Log.e("SimplePhone", "updatedRows " + updatedRows);

        // A message counts as from a carer if any contact's number matches the sender under
        // PhoneNumberUtils.compare.
        boolean messageIsFromCarer = false;
        ArrayList<Contact> contacts = PhoneDataHelper.getContacts(this, true, false);

        for (Contact contact : contacts)
          messageIsFromCarer = messageIsFromCarer || (PhoneNumberUtils.compare(contact.getNumber(), currentData.address));

        // Auto-reply is on unless the preference is set to false. It sends a fixed string resource
        // back to the sender by SMS.
        if (defaultPrefs.getBoolean(getString(R.string.preference_key_settings_autoreply), true) && messageIsFromCarer) {

          String reply = getString(R.string.auto_sms_reply_sms_read);

          new MessageAPI(getApplicationContext()).send(reply, currentData.address, MessageAPI.Transport.SMS);

        }

      }
      
      titleView.setText(PhoneDataHelper.getContactDisplayName(this, currentData.address, true).toUpperCase(Locale.getDefault()));
      // A 1-based position over messageCount, for example "3/12".
      indexView.setText(String.valueOf(currentIndex + 1) + "/" + String.valueOf(messageCount));

      footerButtons.enableButton(0, true);
      footerButtons.enableButton(1, true);
      footerButtons.enableButton(2, true);
      // Formatted means more pages remain, so the button reads "more". Otherwise the offset is
      // reset so the message next starts from its top, and the button reads "next".
      if (currentData.formatted)
        footerButtons.getButton(2).setText(R.string.more);
      else {
        
        Log.e("SimplePhone", "oldpb" + currentData.oldPageBreak);
        currentData.oldPageBreak = 0;
        footerButtons.getButton(2).setText(R.string.next);
        
      }
      
    } else {
      
      // Empty state, reached when the list has no messages.
      indexView.setText("0/0");
      titleView.setText("");
      bodyView.setText(R.string.no_messages);
      
      footerButtons.disableButton(0, false);
      footerButtons.disableButton(1, false);
      footerButtons.disableButton(2, false);

    }

  }

  /**
   * Routes each footer click by view id to the activity, holding it weakly.
   */
  private static class FooterClickListener implements View.OnClickListener {

    private WeakReference<ReadMessagesTab> tabRef;

    public FooterClickListener(ReadMessagesTab tab) {

      tabRef = new WeakReference<ReadMessagesTab>(tab);

    }

    @Override
    public void onClick(View v) {

      ReadMessagesTab tab = tabRef.get();
      if (tab != null) {

        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        if (v.getId() == R.id.footer_btn_0) {
          
          tab.replyToMessage(tab.currentIndex);
          
        } else if (v.getId() == R.id.footer_btn_1) {
          
          tab.deleteMessage(tab.currentIndex);

        } else if (v.getId() == R.id.footer_btn_2) {

          // While pages remain, the same index is shown again to continue from the stored offset.
          // Otherwise the next index is shown, which displayMessage wraps to 0 past the end.
          if (tab.messages.get(tab.currentIndex).formatted)
            tab.displayMessage(tab.currentIndex);
          else
            tab.displayMessage(tab.currentIndex + 1);

        }

      }

    }

  };
  
}
