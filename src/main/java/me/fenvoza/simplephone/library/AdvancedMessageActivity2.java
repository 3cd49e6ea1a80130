/*
 * Composes a free-text SMS. The recipient and the message text live in the
 * "prefs.text.msgs.simple" preferences file; other screens (CallOrRecipientActivity,
 * DialerActivity, SmsSenderActivity) are launched to change them, and this screen reloads them
 * from that file. Recipient changes come back through onResume's refreshRecipientField or the
 * dialer broadcast, and text changes through the "get.message.text" broadcast; each receiver is
 * registered just before its screen starts and unregisters itself after one broadcast. Pressing
 * send hands the text and number to MessageAPI, clears the whole preferences file and closes the
 * screen. The static prefs, recipientEdit and recipientNumber are shared with the static
 * refreshRecipientField, so onCreate must run before that method is called.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class AdvancedMessageActivity2 extends MainPhoneActivity {
    private Button recipientButton;
    private Button dialerButton;
    private Button sendButton;
    private EditText messageEdit;
    /**
     * Static so that refreshRecipientField can reach it; it points at the field of the most
     * recently created instance.
     */
    private static EditText recipientEdit;
    /**
     * Number the send button uses; while it is empty, no recipient is chosen and sending is
     * refused.
     */
    private static String recipientNumber = "";
    /**
     * Text that is actually sent; it stays empty while the field shows the press_to_edit
     * placeholder, so the placeholder itself can never be sent.
     */
    private String advancedText = "";
    private static SharedPreferences prefs;
    private SharedPreferences defaultPrefs;
    private boolean showHelp = true;
    private Footer buttonBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_textmessages_advanced);
        PhoneDataHelper.initPredefinedMessages(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE), getResources());
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        showHelp = defaultPrefs.getBoolean("show_help", true);
        prefs = getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE);
        recipientButton = (Button) findViewById(R.id.btn_recipient);
        dialerButton = (Button) findViewById(R.id.btn_dialer);
        messageEdit = (EditText) findViewById(R.id.et_message);
        recipientEdit = (EditText) findViewById(R.id.et_recipient);

        AdvancedClickListener listener = new AdvancedClickListener(this);
        // In portrait the send button comes from Footer slot 2; in landscape send and cancel are
        // taken straight from the layout, and only there does the cancel button get a click
        // listener.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            buttonBar = new Footer(this);
            buttonBar.setLineGone(0);
            sendButton = buttonBar.getButton(2);
            sendButton.setText(R.string.send);
            sendButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
        } else {
            sendButton = (Button) findViewById(R.id.footer_btn_2);
            ImageButton cancelButton = (ImageButton) findViewById(R.id.footer_btn_3);
            cancelButton.setOnClickListener(listener);
        }

        // Green background resolved from the current theme's btngreen attribute.
        sendButton.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
        sendButton.setOnClickListener(listener);
        recipientButton.setOnClickListener(listener);
        dialerButton.setOnClickListener(listener);
        messageEdit.setOnClickListener(listener);

        sendButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
        recipientButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_select_contact, showHelp));
        dialerButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_num_man, showHelp));
        messageEdit.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_write_new_message, showHelp));

        // Restores the text and recipient left in the preferences file by earlier visits or by the
        // other screens.
        advancedText = prefs.getString("text_message_advanced", "");

        recipientNumber = prefs.getString("recepient_number", "");
        Log.i("advanced", "oncreate " + advancedText);
        // With nothing stored, the placeholder is shown in bold italic to mark it as a prompt,
        // while advancedText stays empty.
        if (advancedText == null || advancedText.equals("")) {

            messageEdit.setText(getString(R.string.press_to_edit));
            messageEdit.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {

            messageEdit.setText(advancedText);
            Log.i("advanced in if", "oncreate " + advancedText);
            messageEdit.setTypeface(null, Typeface.BOLD);
        }
        // Shows the stored name when there is one, otherwise the number; recipientNumber holds the
        // number either way.
        if (!prefs.getString("recepient_name", "").equals("")) {
            recipientEdit.setText(prefs.getString("recepient_name", ""));
        } else
            recipientEdit.setText(prefs.getString("recepient_number", ""));

    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.tab1));
        // Rereads the recipient each time the screen comes back, for example after
        // CallOrRecipientActivity closes.
        refreshRecipientField(this);
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it; older versions use the plain two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Listens for "get.recipient.dialer.data" after the dialer button is pressed. It reloads the
     * recipient from preferences, then overwrites the field with the bare number, and unregisters
     * so that each press handles one result.
     */
    private BroadcastReceiver recipientReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshRecipientField(context);
            recipientEdit.setText(recipientNumber);

            unregisterReceiver(this);
        }

    };

    /**
     * Listens for "get.message.text" after the message field is tapped. A stored key, even an
     * empty one, is shown in bold as real text, while a missing key brings back the placeholder
     * and empties advancedText.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            messageEdit = (EditText) findViewById(R.id.et_message);
            if (prefs.contains("text_message_advanced")) {
                advancedText = prefs.getString("text_message_advanced", "");
                messageEdit.setText(advancedText);
                messageEdit.setTypeface(null, Typeface.BOLD);
            } else {
                advancedText = "";
                messageEdit.setText(getString(R.string.press_to_edit));
                messageEdit.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            unregisterReceiver(this);
        }

    };

    /**
     * Loads the number into recipientNumber and shows the stored name when it is non-empty,
     * otherwise the number; for example, name "" and number "5551234" shows "5551234".
     */
    public static void refreshRecipientField(Context context) {
        recipientNumber = prefs.getString("recepient_number", "");
        recipientEdit.setText(prefs.getString("recepient_name", ""));
        Log.e("recipient", recipientNumber + " stevilka");
        if (!prefs.getString("recepient_name", "").equals("")) {
            recipientEdit.setText(prefs.getString("recepient_name", ""));
        } else
            recipientEdit.setText(prefs.getString("recepient_number", ""));

    }

    /**
     * Holds the activity through a WeakReference, so a click that arrives after the activity is
     * gone does nothing; the clicked view's id picks the action.
     */
    private static class AdvancedClickListener implements View.OnClickListener {
        private WeakReference<AdvancedMessageActivity2> activityRef;

        public AdvancedClickListener(AdvancedMessageActivity2 activity) {
            activityRef = new WeakReference<AdvancedMessageActivity2>(activity);
        }

        @Override
        public void onClick(View v) {
            AdvancedMessageActivity2 activity = activityRef.get();
            if (activity == null)
                return;

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (v.getId() == R.id.btn_recipient) {
                Intent intent = new Intent(activity, CallOrRecipientActivity.class);
                intent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
                // The pick is not read here; onResume reloads the recipient from preferences when
                // this screen comes back.
                activity.startActivityForResult(intent, 25848);

            } else if (v.getId() == R.id.btn_dialer) {
                // Registered before the dialer starts, so its broadcast cannot arrive before
                // anything is listening.
                activity.registerAppReceiver(activity.recipientReceiver, new IntentFilter("get.recipient.dialer.data"));
                Intent intent = new Intent(activity, DialerActivity.class);
                intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SMS");
                intent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "sms");
                activity.startActivity(intent);

            } else if (v.getId() == R.id.et_message) {
                activity.registerAppReceiver(activity.messageReceiver, new IntentFilter("get.message.text"));
                Intent intent = new Intent(activity, SmsSenderActivity.class);
                activity.startActivity(intent);

            } else if (v.getId() == R.id.footer_btn_2) {
                // Both text and number must be non-empty; for example, text "Hi" with no number
                // only shows the toast.
                if (!activity.advancedText.equals("") && !recipientNumber.equals("")) {
                    new MessageAPI(activity.getApplicationContext()).send(activity.advancedText, recipientNumber, MessageAPI.Transport.SMS);

                    // Clearing removes every key in the file, including recipient and text, so the
                    // next visit starts blank; SimpleMessagesActivity reads the same file and
                    // loses its selection too.
                    prefs.edit().clear().commit();
                    activity.finish();
                } else
                    activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);

            } else if (v.getId() == R.id.footer_btn_3) {
                // Cancel closes the screen without touching the stored draft.
                activity.finish();
            }
        }
    }

}
