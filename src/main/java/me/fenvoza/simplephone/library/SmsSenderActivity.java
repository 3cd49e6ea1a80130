/*
 * Lets the user compose message text, using either the app's own SmsKeyboard or the system soft
 * keyboard, depending on a settings preference. The draft is read from and written back to
 * text_message_advanced in the prefs.text.msgs.simple store, which the dialer also opens. A done
 * key or an OK footer button saves the text, broadcasts get.message.text and closes the screen;
 * the back key does nothing. Custom keyboard state survives recreation through onSaveInstanceState
 * and restoreState.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard.DoneListener;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard.ModeChangeListener;
import si.torvenia.simplephone.library.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SmsSenderActivity extends MainPhoneActivity {

    private EditText textInput;
    /**
     * Stays null in system-keyboard mode, which onSaveInstanceState checks.
     */
    private SmsKeyboard keyboard;
    private HeaderBar header;
    private SharedPreferences prefs;
    private SharedPreferences msgPrefs;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_sender);

        textInput = (EditText) findViewById(R.id.et_sms_input_text);
        header = new HeaderBar(findViewById(R.id.header_root));
        header.setTitleRes(R.string.compose);
        header.setBackgroundColor(getResources()
                .getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
        header.setTitleIcon(R.drawable.header_icon_text);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        msgPrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);

        // Restores an earlier draft; without one the field starts empty.
        if (msgPrefs.contains("text_message_advanced")) {
            textInput.setText(msgPrefs.getString("text_message_advanced", ""));
        }
        // When the show-keyboard setting (with its resource default) is false, the custom
        // SmsKeyboard is attached to the input field. When it is true, the system keyboard is
        // forced visible and a footer OK button takes the keyboard's place.
        if (!prefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
            keyboard = new SmsKeyboard(this, R.id.et_sms_input_text);
            keyboard.init();
            keyboard.setCounterEnabled(true);
            keyboard.setPredefVisible(true);
            keyboard.setTextSize(30);
            // savedInstanceState is passed as is, so on a first launch restoreState receives null.
            keyboard.restoreState(savedInstanceState);

            // Keys are indexed by row, then column; the two keys changed below must be SpecialKey
            // instances or the casts throw.
            SmsKeyboard.KeyButton[][] keys = keyboard.getKeys();

            // String.isEmpty exists from Gingerbread on, and older versions compare with the empty
            // string instead. Either way, the key at [2][4] gets the back icon only when the draft
            // is empty at creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (textInput.getText().toString().isEmpty()) {
                    ((SmsKeyboard.SpecialKey) keys[2][4]).imageButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.btn_sms_sender_back));
                }
            } else {
                if (textInput.getText().toString().equals("")) {
                    ((SmsKeyboard.SpecialKey) keys[2][4]).imageButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.btn_sms_sender_back));
                }
            }

            ((SmsKeyboard.SpecialKey) keys[2][3]).imageButton.setBackgroundDrawable(getResources()
                    .getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
            ((SmsKeyboard.SpecialKey) keys[2][3]).imageButton.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));

            // After a keyboard mode change, text sizes are re-applied across the root view, as
            // onResume also does.
            keyboard.setModeListener(new ModeChangeListener() {
                @Override
                public void onModeChanged() {
                    adjustTextSizes(findViewById(R.id.sms_sender_root), R.id.textsizes_exclude);
                }
            });
            // The done key and the footer OK button run the same steps: save, broadcast, then
            // finish. The save is committed first, so a receiver of get.message.text can read the
            // text from msgPrefs.
            keyboard.setDoneListener(new DoneListener() {
                @Override
                public void onDoneClick() {
                    saveText();
                    Intent intent = new Intent();
                    intent.setAction("get.message.text");
                    sendBroadcast(intent);
                    finish();
                }
            });
        } else {
            // In system-keyboard mode the soft keyboard is kept visible, the custom keyboard view
            // is removed from layout and the footer is shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            findViewById(R.id.sp_keyboard).setVisibility(View.GONE);
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
            Footer footer = new Footer(this);
            footer.setLineInvisible(0);
            Button ok = footer.getButton(2);
            ok.setText(R.string.ok);
            ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveText();
                    Intent intent = new Intent();
                    intent.setAction("get.message.text");
                    sendBroadcast(intent);
                    finish();
                }
            });
        }
        // Puts the cursor at the end of any restored draft.
        textInput.setSelection(textInput.getText().length());
        // Tags the input with the same id that adjustTextSizes receives as its exclude key.
        textInput.setTag(R.id.textsizes_exclude, new Object());
    }

    /**
     * Empty text removes the key rather than storing an empty string, so onCreate's contains check
     * later finds no draft.
     */
    private void saveText() {
        if (textInput.length() > 0) {
            msgPrefs.edit().putString("text_message_advanced", textInput.getText().toString()).commit();
        } else {
            msgPrefs.edit().remove("text_message_advanced").commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindDrawables(findViewById(R.id.sms_sender_root));
    }

    /** Back key is ignored */
    @Override
    public void onBackPressed() {
        // Leaving by back would skip saveText; the done key and OK button are the exits that save
        // the draft.
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.sms_sender_root), R.id.textsizes_exclude);
    }

    /** Keyboard part */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the custom keyboard has state to keep; the bundle it returns is handed to super so
        // both sets of state are saved together.
        if (keyboard != null) {
            outState = keyboard.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /** Disable menu */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
