/*
 * Lets the user type a phone number on an on-screen keypad, then either places a call or, when the
 * launching intent carries message text, sends that text by SMS or hands the number back to the
 * composer. onCreate picks the mode from the intent extras and themes the header and action button
 * to match. It then restores the number and wires each button to a small static listener, which
 * calls back into pressDigit, insertText, deleteChar or saveNumber. The number lives in the
 * EditText, and listeners read it from there when calling, sending or saving. A proximity-sensor
 * listener, registered in onResume and removed in onPause, can also start a call in call mode.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import me.fenvoza.library.core.LibConstants;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

/**
 * Right button = Send message / Call Middle button = delete Left button = go back
 * 
 * Long press Del btn = clears text field Long press right btn = help
 * 
 * When calling, the formatted number is saved in SharedPrefs as
 * custom_caller_outgoing_phone_num. When going back, the number in the text field is saved as
 * sms_sender_persistent_phone_num.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DialerActivity extends MainPhoneActivity {

    /**
     * Holds the number being dialed; the call, send, save and proximity paths all read the number
     * from this field.
     */
    private EditText numberField;
    /**
     * Twelve keypad buttons: indexes 0 to 9 type that digit, 10 types '*' and 11 types '#' (see
     * pressDigit).
     */
    private Button[] keypadButtons;
    private ImageButton deleteButton;
    private ImageButton callButton;
    private ImageButton backButton;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Registered only while the activity is resumed, and only when the device reports a proximity
     * sensor feature.
     */
    private SensorEventListener proximityListener;
    private HeaderBar header;
    private SharedPreferences prefs;
    /**
     * Value of the IsSOSScreen extra; "SOS", "LOCATE" and "SMS" select the header, the result
     * codes and the send behaviour. getStringExtra replaces the empty initial value with null when
     * the extra is absent, so each use checks for null or compares from the literal side.
     */
    private String launchMode = "";
    /**
     * Message store shared with the SMS composer; in SMS mode the typed number is written here as
     * recepient_number.
     */
    private SharedPreferences msgPrefs;
    /**
     * Passed to every help long-click listener; read from the show_help preference with a default
     * of true.
     */
    private boolean showHelp = true;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        header = new HeaderBar(findViewById(R.id.header_root));
        header.getTitleView().setTextSize(30);
        msgPrefs = getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE);

        showHelp = prefs.getBoolean("show_help", true);

        launchMode = getIntent().getStringExtra("me.fenvoza.simplephone.library.IsSOSScreen");

        backButton = (ImageButton) findViewById(R.id.imageBtnBack);
        numberField = (EditText) findViewById(R.id.et_dial_number);
        callButton = (ImageButton) findViewById(R.id.btn_dial_call);
        deleteButton = (ImageButton) findViewById(R.id.btn_dial_delete);

        // The mere presence of the AdvancedSmsText extra switches the screen from call mode to
        // send mode, whatever its value. The same check is repeated below for the listeners and
        // inside the proximity listener.
        if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText")) {
            callButton.setImageResource(R.drawable.btn_sms_sender_send);
            callButton.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));

            // A null mode and SMS mode both get the yellow Number header; an unknown non-null mode
            // calls applyHeader not at all, so the header keeps its layout defaults.
            if (launchMode != null) {

                if (launchMode.equals("SOS")) {
                    applyHeader(R.color.sc_dark_red, R.string.sos, R.drawable.header_icon_warning);
                } else if (launchMode.equals("LOCATE")) {
                    applyHeader(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue), R.string.locate, R.drawable.header_icon_warning);
                } else if (launchMode.equals("SMS")) {
                    applyHeader(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow), R.string.number, R.drawable.header_icon_text);
                }
            } else {
                applyHeader(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow), R.string.number, R.drawable.header_icon_text);
            }
        } else {
            callButton.setImageResource(R.drawable.btn_advanced_caller_call);
            callButton.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
            applyHeader(SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green), R.string.call, R.drawable.header_icon_call);
        }

        // The field is not focusable, so tapping it does not bring up the soft keyboard. On
        // Honeycomb and later it stays text-selectable, so the selection can still be placed, and
        // insertText and deleteChar use that as the edit position.
        numberField.setFocusable(false);
        numberField.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            numberField.setRawInputType(InputType.TYPE_CLASS_TEXT);
            numberField.setTextIsSelectable(true);
        }

        // When a retained non-configuration object exists, it is cast to String and used as the
        // number. Otherwise the number stored by saveNumber on the last back press is restored, or
        // the field starts empty.
        if (getLastNonConfigurationInstance() == null) {
            if (prefs.contains("sms_sender_persistent_phone_num")) {
                numberField.setText(prefs.getString("sms_sender_persistent_phone_num", ""));
            } else {
                numberField.setText("");
            }
        } else {
            numberField.setText((String) getLastNonConfigurationInstance());
        }

        keypadButtons = new Button[12];
        // Buttons are looked up by name, btn_dial_0 to btn_dial_11. If the layout lacks any of the
        // twelve ids, getIdentifier returns 0, findViewById returns null and the
        // setOnClickListener call throws.
        for (int i = 0; i < keypadButtons.length; i++) {
            int resID = getResources()
                    .getIdentifier("btn_dial_" + i, "id", getApplicationContext().getPackageName());
            keypadButtons[i] = (Button) findViewById(resID);
            keypadButtons[i].setOnClickListener(new DigitClickListener(this, i));
            // Long press on the 0 key inserts '+', as on a standard phone keypad.
            if (i == 0) {
                keypadButtons[i].setOnLongClickListener(new PlusLongClickListener(this));
            }
        }

        callButton = (ImageButton) findViewById(R.id.btn_dial_call);
        if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText")) {
            callButton.setOnClickListener(new SmsSendClickListener(this, getIntent().getStringExtra("me.fenvoza.simplephone.library.AdvancedSmsText")));
        } else {
            callButton.setOnClickListener(new CallClickListener(this));
        }

        backButton.setOnClickListener(new BackDeleteClickListener(this, 0));
        deleteButton = (ImageButton) findViewById(R.id.btn_dial_delete);
        deleteButton.setOnClickListener(new BackDeleteClickListener(this, 1));

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Created here but registered only in onResume.
        proximityListener = new ProximitySensorListener(this);

        // Puts the cursor after any restored text so new digits append.
        numberField.setSelection(numberField.getText().length());

        deleteButton.setOnLongClickListener(new ClearLongClickListener(this));

        backButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_back, showHelp));

        if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText")) {
            callButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
        } else {
            callButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_call_this_num, showHelp));
        }
    }

    /**
     * Stores the current number as sms_sender_persistent_phone_num for the next launch, or removes
     * the key when the field is empty so onCreate starts blank. commit writes synchronously,
     * before the caller finishes the activity.
     */
    private void saveNumber() {
        if (numberField.length() > 0) {
            prefs.edit().putString("sms_sender_persistent_phone_num", numberField.getText().toString())
                    .commit();
        } else {
            prefs.edit().remove("sms_sender_persistent_phone_num").commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("resume", "destroy");
        unbindDrawables(findViewById(R.id.activity_dialer_root));
    }

    @Override
    protected void onPause() {
        Log.i("resume", "pause");
        // Uses the same feature check as onResume, so unregistering happens only when registering
        // could have happened; proximitySensor may be null on devices without the sensor.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
            sensorManager.unregisterListener(proximityListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("resume", "resume");
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
            sensorManager.registerListener(proximityListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Maps a keypad index to its character: 0 to 9 become the digit, 10 becomes '*' and 11 becomes
     * '#'. For example, index 11 inserts '#' at the cursor.
     */
    public void pressDigit(int dig) {
        String digitText = "" + dig;
        if (dig == 10) {
            digitText = "*";
        } else if (dig == 11) {
            digitText = "#";
        }
        insertText(digitText);
    }

    /**
     * Splits the text at the selection start and rebuilds it with text in between, then moves the
     * cursor exactly one position right. That matches its callers, which always insert a single
     * character. For example, "123" with the cursor at 1 and "9" gives "1923" with the cursor at
     * 2.
     */
    public void insertText(String text) {
        int index = numberField.getSelectionStart();

        String textBefore = numberField.getText().toString().substring(0, index);
        String textAfter = numberField.getText()
                .toString()
                .substring(index, numberField.getText().toString().length());

        numberField.setText(textBefore + text + textAfter);
        numberField.setSelection(index + 1);
    }

    /**
     * Removes the character just before the cursor and moves the cursor back one; with an empty
     * field or the cursor at 0, nothing changes. For example, "1234" with the cursor at 2 becomes
     * "134" with the cursor at 1.
     */
    public void deleteChar() {
        if (numberField.getText().toString().length() > 0) {
            int index = numberField.getSelectionStart();
            if (index > 0) {
                String textBefore = numberField.getText().toString().substring(0, index - 1);
                String textAfter = numberField.getText()
                        .toString()
                        .substring(index, numberField.getText().toString().length());

                numberField.setText(textBefore + textAfter);
                numberField.setSelection(index - 1);
            }
        }

    }

    /** Header */

    private void applyHeader(int color, int title, int icon) {
        // color is a color resource id resolved through getResources; callers pass either a fixed
        // color resource or one looked up from a theme attribute via SetTheme.
        header.setBackgroundColor(getResources().getColor(color));
        header.setTitleRes(title);
        header.setTitleIcon(icon);
    }

    /** Key press listener */

    private static class DigitClickListener implements OnClickListener {
        private int digit = -1;
        /**
         * These listeners are static and hold the activity only weakly. Each callback first checks
         * that the activity still exists, and does nothing if it has been collected.
         */
        private WeakReference<DialerActivity> activityRef;

        public DigitClickListener(DialerActivity act, int digit) {
            this.digit = digit;
            activityRef = new WeakReference<DialerActivity>(act);
        }

        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            DialerActivity activity = activityRef.get();
            if (activity != null) {
                activity.pressDigit(digit);
            }
        }

    }

    private static class CallClickListener implements OnClickListener {

        private WeakReference<DialerActivity> activityRef;

        public CallClickListener(DialerActivity act) {
            activityRef = new WeakReference<DialerActivity>(act);
        }

        @Override
        public void onClick(View v) {
            DialerActivity activity = activityRef.get();

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // An empty number makes the click do nothing beyond the haptic tap.
            if (activity != null && activity.numberField.getText().toString().length() > 0) {
                Intent i = new Intent(Intent.ACTION_CALL);
                // The tel URI carries the raw typed text, while only the formatted copy goes to
                // preferences.
                i.setData(Uri.fromParts("tel", activity.numberField.getText().toString(), null));

                String formattedNumber = PhoneNumberUtils.formatNumber(activity.numberField.getText()
                        .toString());
                // Saved and committed before startActivity, so custom_caller_outgoing_phone_num
                // already holds this number when the call activity launches.
                activity.prefs.edit().putString("custom_caller_outgoing_phone_num", formattedNumber)
                        .commit();

                activity.startActivity(i);
            }
        }

    }

    private static class SmsSendClickListener implements OnClickListener {

        private String text;
        private WeakReference<DialerActivity> activityRef;

        public SmsSendClickListener(DialerActivity act, String text) {
            this.text = text;
            activityRef = new WeakReference<DialerActivity>(act);
        }

        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            DialerActivity activity = activityRef.get();
            if (activity != null) {
                // Every mode other than SMS, including a null mode, sends the message directly
                // from here; SMS mode only returns the number to the composer.
                if (!"SMS".equals(activity.launchMode)) {
                    // Both pending intents use request code 0 but different actions, so they
                    // remain separate broadcasts for the sent and delivered reports.
                    PendingIntent sentPI = PendingIntent.getBroadcast(activity.getApplicationContext(), 0,
                            new Intent("me.fenvoza.simplephone.library.SmsMessage.SENT"), 0);
                    PendingIntent deliveredPI = PendingIntent.getBroadcast(activity.getApplicationContext(), 0,
                            new Intent("me.fenvoza.simplephone.library.SmsMessage.DELIVERED"), 0);
                    SmsManager smsManager = SmsManager.getDefault();
                    Log.v("FenvoZa", "msg: " + text);
                    // Sending needs both a non-empty message and a non-empty number; if either is
                    // empty, the click does nothing and the screen stays open.
                    if (text != null && !text.equals("") && activity.numberField.getText().toString() != null
                            && !activity.numberField.getText().toString().equals("")) {
                        smsManager.sendTextMessage(activity.numberField.getText().toString(), null, text,
                                sentPI, deliveredPI);

                        // Result codes tell the caller that the SOS or locate message went out;
                        // other modes set no result here.
                        if (activity.launchMode != null) {
                            if (activity.launchMode.equals("SOS")) {
                                activity.setResult(LibConstants.SOS_DIALOG_FINISHED);
                            } else if (activity.launchMode.equals("LOCATE")) {
                                activity.setResult(LibConstants.LOCATION_DIALOG_FINISHED);
                            }
                        }
                        // After a send, the saved draft text and number are cleared so the next
                        // dialer launch starts empty.
                        activity.prefs.edit().remove("sms_sender_persistent_text_msg")
                                .remove("sms_sender_persistent_phone_num")
                                .commit();

                        activity.goHomeMethod();
                    }
                } else {
                    // recepient_name is always reset to an empty string, so an earlier stored name
                    // is not left paired with the new number. recepient_number ends up as the
                    // field text, or an empty string when the field is empty.
                    activity.msgPrefs.edit().putString("recepient_name", "").commit();
                    activity.msgPrefs.edit().putString("recepient_number", "").commit();
                    if (!activity.numberField.getText().toString().equals("")) {
                        activity.msgPrefs.edit()
                                .putString("recepient_number", activity.numberField.getText().toString())
                                .commit();
                    } else {
                        activity.msgPrefs.edit().putString("recepient_number", "").commit();
                    }
                    // The prefs are committed before this broadcast, so a receiver reading
                    // msgPrefs on get.recipient.dialer.data sees the new number.
                    activity.sendBroadcast(new Intent("get.recipient.dialer.data"));

                    activity.finish();
                }
            }
        }
    }

    private static class BackDeleteClickListener implements OnClickListener {
        /**
         * 0 goes back and 1 deletes one character; any other value makes clicks do nothing.
         */
        private int action = -1;
        private WeakReference<DialerActivity> activityRef;

        /** 0 : back/home; 1 : delete; */
        public BackDeleteClickListener(DialerActivity act, int action) {
            activityRef = new WeakReference<DialerActivity>(act);
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            DialerActivity activity = activityRef.get();
            if (activity != null) {
                if (action == 0) {
                    // Going back reports a closed, rather than finished, result for SOS and
                    // locate. It also keeps the typed number via saveNumber before finishing.
                    if (activity.launchMode != null) {
                        if (activity.launchMode.equals("SOS")) {
                            activity.setResult(LibConstants.SOS_DIALOG_CLOSED);
                        } else if (activity.launchMode.equals("LOCATE")) {
                            activity.setResult(LibConstants.LOCATION_DIALOG_CLOSED);
                        }
                    }
                    activity.saveNumber();
                    activity.finish();
                } else if (action == 1) {
                    activity.deleteChar();
                }
            }
        }

    }

    private static class PlusLongClickListener implements OnLongClickListener {
        private WeakReference<DialerActivity> activityRef;

        public PlusLongClickListener(DialerActivity act) {
            activityRef = new WeakReference<DialerActivity>(act);
        }

        @Override
        public boolean onLongClick(View v) {
            DialerActivity activity = activityRef.get();
            if (activity != null) {
                // Returning true consumes the long press, so the 0 key's normal click does not
                // also insert a zero after the '+'.
                activity.insertText("+");
                return true;
            } else {
                return false;
            }
        }

    }

    private static class ClearLongClickListener implements OnLongClickListener {
        private WeakReference<DialerActivity> activityRef;

        public ClearLongClickListener(DialerActivity act) {
            activityRef = new WeakReference<DialerActivity>(act);
        }

        @Override
        public boolean onLongClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            DialerActivity activity = activityRef.get();
            if (activity != null) {
                // Clears the whole number; returning true stops the delete key's click from also
                // firing.
                activity.numberField.setText("");
                return true;
            } else {
                return false;
            }
        }

    }

    /** Proximity sensor */

    private static class ProximitySensorListener implements SensorEventListener {
        private WeakReference<DialerActivity> activityRef;

        public ProximitySensorListener(DialerActivity act) {
            activityRef = new WeakReference<DialerActivity>(act);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            DialerActivity activity = activityRef.get();
            if (activity != null) {
                float distance = event.values[0];
                // Proximity changes are ignored in send mode.
                if (!activity.getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText")) {

                    // A reading of exactly 0, with a number typed, places the call directly.
                    // Unlike the call button, this path does not store the formatted number in
                    // preferences.
                    if (distance == 0 && activity.numberField.getText().toString().length() > 0) {
                        Intent i = new Intent(Intent.ACTION_CALL);
                        i.setData(Uri.fromParts("tel", activity.numberField.getText().toString(), null));
                        activity.startActivity(i);
                    }

                }

            }
        }

        /**
         * Accuracy changes do not affect the near check, so nothing is done.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }

    /** Menu key is swallowed */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
