/*
 * Composes an SMS from predefined messages. Two entries are shown at a time on msg1 and msg2, the
 * next button pages forward by two and wraps to the start, and a tapped entry becomes the text to
 * send. The chosen page and slot are stored as "index:slot" under "text_message", and the
 * recipient under "recepient_name"/"recepient_number", in the "prefs.text.msgs.simple" file;
 * onCreate restores them from there, and onResume picks up a recipient chosen in
 * CallOrRecipientActivity. Send passes text and number to MessageAPI, clears that file and closes,
 * while the footer button opens MessagesRead instead. Static fields are shared with the static
 * helpers, so those helpers need onCreate to have run.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class SimpleMessagesActivity extends MainPhoneActivity {
    /**
     * Static so that the static refreshRecipient and updateMessageButtons can reach them; they
     * point at the views of the most recently created instance.
     */
    private static Button recipientButton;
    private static Button msg1Button;
    private static Button msg2Button;
    private Button sendButton;
    private Button nextButton;
    private Button receivedButton;
    private LinearLayout msg1Layout;
    private LinearLayout msg2Layout;
    private static LinearLayout recipientLayout;
    /**
     * Number used by send; while it is empty, sending is blocked.
     */
    private static String recipientNumber = "";
    /**
     * Text of the tapped message; empty means nothing is selected, which blocks sending.
     */
    private String selectedMessageText = "";
    /**
     * Index in predefinedMessages of the entry shown on msg1; msg2 shows the entry after it.
     */
    private int selectedIndex = 0;
    private static SharedPreferences prefs;
    private SharedPreferences defaultPrefs;
    private static ArrayList<PredefinedMessage> predefinedMessages;
    /**
     * Read from the ReadMessagesTab.isFromReplyBtnExtra key; it decides which flag goes to
     * loadPredefinedMessages, and getPredefinedMessages rereads it with default false on every
     * call.
     */
    private static boolean predefinedEnabled = false;
    /**
     * A stored name equal to this marker means there is no real name, so the number is shown
     * instead.
     */
    static String unknownName = "UNKNOWN";
    private boolean showHelp = true;
    private HeaderBar headerBar;
    private Footer buttonBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_simple);
        prefs = getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE);
        predefinedEnabled = prefs.getBoolean(ReadMessagesTab.isFromReplyBtnExtra, true);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        showHelp = defaultPrefs.getBoolean("show_help", true);
        PhoneDataHelper.initPredefinedMessages(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE), getResources());

        recipientButton = (Button) findViewById(R.id.btn_recipient);
        msg1Button = (Button) findViewById(R.id.btn_msg1);
        msg2Button = (Button) findViewById(R.id.btn_msg2);
        sendButton = (Button) findViewById(R.id.btn_ok);
        nextButton = (Button) findViewById(R.id.btn_next);
        msg1Layout = (LinearLayout) findViewById(R.id.msg1_ll);
        msg2Layout = (LinearLayout) findViewById(R.id.msg2_ll);
        recipientLayout = (LinearLayout) findViewById(R.id.recipient_ll);

        headerBar = new HeaderBar(findViewById(R.id.header_root));
        headerBar.setTitleIcon(R.drawable.header_icon_text);
        headerBar.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
        headerBar.setTitle(getString(R.string.text_message).toUpperCase(Locale.getDefault()));
        buttonBar = new Footer(this);
        // Portrait hides the footer's first line with setLineGone and landscape with
        // setLineInvisible; any other orientation leaves it as is.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            buttonBar.setLineGone(0);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            buttonBar.setLineInvisible(0);
        // Sending uses the layout's btn_ok, while Footer slot 2 becomes the button that opens
        // received messages.
        sendButton.setText(R.string.send);
        receivedButton = buttonBar.getButton(2);
        receivedButton.setText(R.string.received);

        MessageClickListener listener = new MessageClickListener(this);
        recipientButton.setOnClickListener(listener);
        msg1Button.setOnClickListener(listener);
        msg2Button.setOnClickListener(listener);
        sendButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
        receivedButton.setOnClickListener(listener);

        recipientButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_select_contact, showHelp));
        sendButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
        msg1Button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_select_message, showHelp));
        msg2Button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_select_message, showHelp));
        nextButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_next_messages, showHelp));
        receivedButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_received_messages, showHelp));

        // Loads the list and fills both message buttons from entries 0 and 1, so at least two
        // predefined messages must exist or get throws IndexOutOfBoundsException.
        predefinedMessages = getPredefinedMessages(getApplicationContext(), true);

        recipientNumber = prefs.getString("recepient_number", "");
        // A stored name is shown in bold on the dark yellow theme background, with the number
        // shown instead when the name is the unknown marker; with no name, the whom_to prompt
        // appears in bold italic.
        if (!prefs.getString("recepient_name", "").equals("")) {
            if (prefs.getString("recepient_name", "").equals(unknownName)) {
                recipientButton.setText(prefs.getString("recepient_number", ""));
            } else {
                recipientButton.setText(prefs.getString("recepient_name", ""));
            }
            recipientLayout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow));
            recipientButton.setTypeface(null, Typeface.BOLD);
        } else {
            recipientButton.setText(R.string.whom_to);
            recipientButton.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        // Stored selection has the form "<first message index>:<button slot>"
        String selectedStorageText = prefs.getString("text_message", "");
        // For example, "4:1" shows entries 4 and 5 and selects the second slot, taking its text
        // from msg2 after showMessagesAt has filled it; a part before the colon that is not a
        // number makes parseInt throw NumberFormatException.
        if (selectedStorageText.contains(":")) {

            selectedIndex = Integer.parseInt(selectedStorageText.split(":")[0]);
            showMessagesAt(selectedIndex);

            if (selectedStorageText.split(":")[1].equals("0")) {
                selectedMessageText = msg1Button.getText().toString();
                msg1Layout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow));

            } else if (selectedStorageText.split(":")[1].equals("1")) {
                selectedMessageText = msg2Button.getText().toString();
                msg2Layout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow));

            }

        }
    }

    /**
     * Builds a fresh list on each call and replaces the static cache with it, so later paging sees
     * the current set; with updateMsgBtns true it also refills both message buttons.
     */
    public static ArrayList<PredefinedMessage> getPredefinedMessages(Context context, boolean updateMsgBtns) {

        ArrayList<PredefinedMessage> messages = new ArrayList<PredefinedMessage>();
        predefinedEnabled = prefs.getBoolean(ReadMessagesTab.isFromReplyBtnExtra, false);
        if (predefinedEnabled) {
            messages.addAll(PhoneDataHelper.loadPredefinedMessages(context, true));
        } else {
            messages.addAll(PhoneDataHelper.loadPredefinedMessages(context, false));
        }
        predefinedMessages = messages;
        if (updateMsgBtns)
            updateMessageButtons();
        return predefinedMessages;
    }

    private static void updateMessageButtons() {
        // Sets the text on Message Buttons.
        msg1Button.setText(predefinedMessages.get(0).list());
        msg2Button.setText(predefinedMessages.get(1).list());
    }

    /**
     * Hides both buttons, then shows each one that has an entry; for example, with five messages
     * and i = 4, msg1 shows entry 4 and msg2 stays hidden.
     */
    private void showMessagesAt(int i) {
        msg1Button.setVisibility(View.INVISIBLE);
        msg2Button.setVisibility(View.INVISIBLE);
        ArrayList<PredefinedMessage> messages = getPredefinedMessages(getApplicationContext(), false);
        if (i < messages.size()) {
            msg1Button.setVisibility(View.VISIBLE);
            msg1Button.setText(messages.get(i).list());
        }
        if (i + 1 < messages.size()) {
            msg2Button.setVisibility(View.VISIBLE);
            msg2Button.setText(messages.get(i + 1).list());
        }
    }

    /**
     * Applies the same display rules as onCreate; it is called from onResume, so a recipient
     * stored by another screen appears when this one comes back.
     */
    public static void refreshRecipient() {
        recipientNumber = prefs.getString("recepient_number", "");
        if (!prefs.getString("recepient_name", "").equals("")) {
            if (prefs.getString("recepient_name", "").equals(unknownName)) {
                recipientButton.setText(prefs.getString("recepient_number", ""));
            } else {
                recipientButton.setText(prefs.getString("recepient_name", ""));
            }
            recipientLayout.setBackgroundResource(R.color.sc_dark_yellow);
            recipientButton.setTypeface(null, Typeface.BOLD);
        } else {
            recipientButton.setText(R.string.whom_to);
            recipientButton.setTypeface(null, Typeface.BOLD_ITALIC);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.messages_simple_root));
        refreshRecipient();
    }

    /**
     * Holds the activity weakly, so a late click after it is gone does nothing; the clicked view's
     * id picks the action.
     */
    private static class MessageClickListener implements View.OnClickListener {
        private WeakReference<SimpleMessagesActivity> activityRef;

        public MessageClickListener(SimpleMessagesActivity act) {
            activityRef = new WeakReference<SimpleMessagesActivity>(act);
        }

        @Override
        public void onClick(View v) {
            SimpleMessagesActivity activity = activityRef.get();
            if (activity == null)
                return;

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Next clears the selection and its highlight, moves two entries on, and wraps once
            // the new index is past the end. For example, with five messages, 0 goes to 2, then to
            // 4 (showing one entry), then to 6, which exceeds the size and resets to 0.
            if (v.getId() == R.id.btn_next) {
                activity.selectedMessageText = "";
                activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
                activity.msg2Layout.setBackgroundResource(R.color.sc_light_blue);
                ((LinearLayout) activity.sendButton.getParent()).setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
                activity.selectedIndex = activity.selectedIndex + 2;
                if (activity.selectedIndex + 1 > predefinedMessages.size()) {
                    activity.selectedIndex = 0;
                }

                activity.showMessagesAt(activity.selectedIndex);

                // Dropping the stored selection keeps a reopen from restoring a slot that is no
                // longer highlighted.
                prefs.edit().remove("text_message").commit();

            } else if (v.getId() == R.id.btn_ok) {
                // Both text and number must be non-empty; otherwise a toast asks for the missing
                // data.
                if (!activity.selectedMessageText.equals("") && !recipientNumber.equals("")) {
                    new MessageAPI(activity.getApplicationContext()).send(activity.selectedMessageText, recipientNumber, MessageAPI.Transport.SMS);
                    // Clears every key in the shared file, including the recipient and
                    // AdvancedMessageActivity2's stored text, so the next visit starts blank.
                    prefs.edit().clear().commit();
                    activity.finish();
                } else
                    activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);

            } else if (v.getId() == R.id.btn_recipient) {
                Intent intent = new Intent(activity, CallOrRecipientActivity.class);
                intent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
                activity.startActivityForResult(intent, 25848);

            } else if (v.getId() == R.id.btn_msg1) {
                // Takes the text shown on the button and stores "index:0" so onCreate can restore
                // this choice, for example "2:0" for entry 2.
                activity.selectedMessageText = msg1Button.getText().toString();
                prefs.edit().putString("text_message", activity.selectedIndex + ":0").commit();

                activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
                activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));

            } else if (v.getId() == R.id.btn_msg2) {
                // Same for the second slot, stored as "index:1", for example "2:1" for entry 3.
                activity.selectedMessageText = msg2Button.getText().toString();
                prefs.edit().putString("text_message", activity.selectedIndex + ":1").commit();

                activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
                activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));
            } else if (v.getId() == R.id.footer_btn_2) {
                // Closes this screen and opens the received-messages list in its place.
                activity.finish();
                activity.startActivity(new Intent(activity, MessagesRead.class));
            }
        }
    }
}
