/*
 * Drives an on-screen SMS keyboard built from views that already exist in the activity. It is a
 * 3x5 grid: the first two rows show ten character keys per page, and the last row holds the
 * paging, mode, space, done and delete keys. Key texts come from an XML resource, using the
 * device-language layout where it gives a row and the "_default" layout otherwise. Callers
 * construct it and then call init once the views are inflated; init loads both key lists and then
 * builds the buttons through restoreState. Key presses edit the target EditText at its caret, a
 * TextWatcher can recolor the delete key, and a strip of predefined messages can be browsed and
 * appended.
 */
package me.fenvoza.simplephone.fourbutton;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;
import si.torvenia.app.simplephone.R;

public class SmsKeyboard {
    /**
     * When true, the input's TextWatcher recolors the delete key, turning it into a red back key
     * whenever the text is empty.
     */
    private boolean showCounter = false;
    /**
     * Tracks whether the delete key shows the red back look; updateDeleteButton swaps drawables
     * only when this flag changes, and while it is true a click on delete finishes the activity
     * instead of deleting.
     */
    private boolean deleteRed = false;
    /**
     * When true, every refresh of a text key applies textSize in dip units.
     */
    private boolean adjustTextSize = true;
    /**
     * Enables the next-letters label that previews the first three keys of the following page;
     * when false previewText returns null.
     */
    private boolean showPreview = true;
    private KeyboardMode mode;
    /**
     * Index in lettersKeys of the first key on the visible letters page; switchMode moves it in
     * steps of ten or resets it to 0, which showKeys relies on for its column math.
     */
    private int lettersStart = 0;
    /**
     * Same page offset for symbolsKeys, which holds the number keys followed by the symbol keys.
     */
    private int symbolsStart = 0;
    private EditText input;
    private ArrayList<KeyValue> lettersKeys;
    private ArrayList<KeyValue> symbolsKeys;
    /**
     * Button grid indexed [row][column]: rows 0 and 1 are the ten character keys, and row 2 holds
     * next-letters, switch, space, done and delete in columns 0 to 4.
     */
    private KeyButton[][] keys;

    /**
     * Held weakly; init, loadKeys, buildKeyboard and the delete-button updates check it for null
     * and skip their work when it is gone.
     */
    private WeakReference<MainPhoneActivity> activityRef = null;
    /**
     * View id of the EditText that receives typed text, looked up in init.
     */
    private int inputId = -1;

    private LinearLayout predefRoot;
    private Button predefButton;
    private Button backButton;
    private Button nextButton;
    /**
     * Messages shown one at a time on predefButton, loaded in init.
     */
    private ArrayList<PredefinedMessage> predefMessages;

    /**
     * When false, showPredefMessage hides the predefined-message strip; set through
     * setPredefVisible.
     */
    private boolean predefVisible = false;
    /**
     * Position in predefMessages of the shown message; showPredefMessage wraps it into range while
     * the strip is visible.
     */
    private int predefIndex = 0;
    /**
     * Key label size in dip, applied on refresh while adjustTextSize is true.
     */
    private float textSize = 30;
    private DoneListener doneListener = null;
    /**
     * Two flags carried through saveState and restoreState under keys suffixed _0 and _1.
     */
    private boolean[] disabledModes;
    private InputWatcher inputWatcher;
    private ModeChangeListener modeListener = null;
    private SharedPreferences prefs;
    /**
     * Read from the show_help preference in buildKeyboard and passed to each help long-click
     * listener.
     */
    private boolean showHelp = true;

    /**
     * Only stores references and creates the watcher; no views are touched until init.
     */
    public SmsKeyboard(MainPhoneActivity activity, int inputId) {
        this.inputId = inputId;
        this.disabledModes = new boolean[2];
        inputWatcher = new InputWatcher();
        activityRef = new WeakReference<MainPhoneActivity>(activity);
    }

    /**
     * Needs init to have run, since it walks keys; each key's refresh re-applies the size, while
     * SpecialKey's own refresh only resets its image.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        for (int i = 0; i < keys.length; i++) {
            for (int j = 0; j < keys[i].length; j++) {
                keys[i][j].refresh();
            }
        }
    }

    public void setDoneListener(DoneListener listener) {
        this.doneListener = listener;
    }

    public void setModeListener(ModeChangeListener listener) {
        this.modeListener = listener;
    }

    /**
     * Must run after the activity's layout is inflated. The order matters: both key lists are
     * loaded before restoreState builds the buttons, because the next-letters key's refresh
     * already reads lettersKeys for its preview label.
     */
    @SuppressLint("NewApi")
    public void init() {
        MainPhoneActivity activity = activityRef.get();
        if (activity != null) {
            predefMessages = PhoneDataHelper.loadPredefinedMessages(activity, false);
            predefRoot = (LinearLayout) activity.findViewById(R.id.ll_sms_predef_message_root);
            backButton = (Button) activity.findViewById(R.id.btn_sms_predef_message_back);
            backButton.setText("<");
            nextButton = (Button) activity.findViewById(R.id.btn_sms_predef_message_next);
            nextButton.setText(">");
            predefButton = (Button) activity.findViewById(R.id.btn_sms_predef_message);
            predefButton.setSelected(true);

            // Each listener keeps the keyboard weakly and picks its action from the button
            // constant: step back, step forward, or append the shown message.
            backButton.setOnClickListener(new PredefButtonListener(SmsKeyboard.this, PredefButtonListener.BUTTON_LEFT));
            nextButton.setOnClickListener(new PredefButtonListener(SmsKeyboard.this, PredefButtonListener.BUTTON_RIGHT));
            predefButton.setOnClickListener(new PredefButtonListener(SmsKeyboard.this, PredefButtonListener.BUTTON_MIDDLE));

            // Hides the strip unless setPredefVisible(true) ran earlier, since predefVisible
            // starts false.
            showPredefMessage(predefIndex);

            input = (EditText) activity.findViewById(inputId);
            // The EditText never takes focus, so text is entered through this keyboard's buttons.
            input.setFocusable(false);
            input.setFocusableInTouchMode(false);
            input.addTextChangedListener(inputWatcher);
            if (showCounter)
                updateDeleteButton(input.getText().toString().length());

            // From API 11 the text is made selectable, which lets the selection read by
            // getSelectionStart in pressKey and deleteChar be moved by touch; the SuppressLint
            // above covers these calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                input.setRawInputType(InputType.TYPE_CLASS_TEXT);
                input.setTextIsSelectable(true);
            }
            lettersKeys = loadKeys(KeyboardMode.LETTERS);
            symbolsKeys = loadKeys(KeyboardMode.NUM_SYMBOLS);

            // A null bundle starts on the first letters page and builds the buttons.
            restoreState(null);
        }
    }

    /**
     * Empties the input; the TextWatcher then updates the delete key if the counter is on.
     */
    public void clear() {
        if (this.input != null)
            this.input.setText(null);
    }

    /**
     * Reads the values written by saveState and then always rebuilds the buttons, so it must run
     * after init has loaded the key lists. A missing start offset reads as the -1 default and
     * falls back to 0. With a null bundle only the mode and page offsets reset, while predefIndex
     * and disabledModes keep their values.
     */
    public void restoreState(Bundle origBundle) {
        if (origBundle != null) {
            // restore keyboard mode
            if (origBundle.getInt("SimplePhoneKeyboard.keyboardMode", -1) != -1) {
                switch (origBundle.getInt("SimplePhoneKeyboard.keyboardMode", -1)) {
                    case 0:
                        this.mode = KeyboardMode.LETTERS;
                        break;
                    case 1:
                        this.mode = KeyboardMode.NUM_SYMBOLS;
                        break;
                }
            } else
                this.mode = KeyboardMode.LETTERS;

            // set kb start
            if (origBundle.getInt("SimplePhoneKeyboard.kbLettersStart", -1) != -1)
                this.lettersStart = origBundle.getInt("SimplePhoneKeyboard.kbLettersStart");
            else
                this.lettersStart = 0;
            if (origBundle.getInt("SimplePhoneKeyboard.kbSymbolsStart", -1) != -1)
                this.symbolsStart = origBundle.getInt("SimplePhoneKeyboard.kbSymbolsStart");
            else
                this.symbolsStart = 0;

            // disabled keyboard modes
            for (int i = 0; i < disabledModes.length; i++)
                disabledModes[i] = origBundle.getBoolean("SimplePhoneKeyboard.disabledModes_" + i, false);

            // predef message index
            predefIndex = origBundle.getInt("SimplePhoneKeyboard.predefMsgListIndex", 0);
            // Shows or hides the strip; when visible, a saved index one past either end wraps to
            // the other end.
            showPredefMessage(predefIndex);
        } else {
            this.mode = KeyboardMode.LETTERS;
            this.lettersStart = 0;
            this.symbolsStart = 0;
        }

        // Creates fresh KeyButtons with new listeners and shows the page for the restored mode and
        // offset.
        buildKeyboard();
    }

    /**
     * Writes into the caller's bundle and returns that same bundle; the mode is stored as 0 for
     * LETTERS and 1 for NUM_SYMBOLS, matching restoreState.
     */
    public Bundle saveState(Bundle bundle) {
        bundle.putInt("SimplePhoneKeyboard.kbSymbolsStart", this.symbolsStart);
        bundle.putInt("SimplePhoneKeyboard.kbLettersStart", this.lettersStart);

        // save keyboard mode
        switch (this.mode) {
            case LETTERS:
                bundle.putInt("SimplePhoneKeyboard.keyboardMode", 0);
                break;
            case NUM_SYMBOLS:
                bundle.putInt("SimplePhoneKeyboard.keyboardMode", 1);
                break;
        }

        // disabled keyboard modes
        for (int i = 0; i < disabledModes.length; i++)
            bundle.putBoolean("SimplePhoneKeyboard.disabledModes_" + i, disabledModes[i]);

        // predef message index
        bundle.putInt("SimplePhoneKeyboard.predefMsgListIndex", predefIndex);

        return bundle;
    }

    /**
     * Null until init has built the keyboard.
     */
    public KeyButton[][] getKeys() {
        return keys;
    }

    /**
     * Shows the stored page of the chosen list without changing its offset or the next-letters
     * label; keys must already be built.
     */
    public void setMode(KeyboardMode mode) {
        this.mode = mode;
        switch (this.mode) {
            case LETTERS:
                showKeys(lettersKeys, lettersStart);
                break;
            case NUM_SYMBOLS:
                showKeys(symbolsKeys, symbolsStart);
                break;
        }
    }

    /**
     * Parses the keyboards XML on each call. Each spkeyboard element names a layout by its first
     * attribute, and only the layout named _default and the one named like the device language,
     * such as en, are kept. A letters, numbers or symbols start tag sets a flag, and the next text
     * event stores its text in row 0, 1 or 2 of the layout being read. Returns null when the
     * activity is gone.
     */
    private ArrayList<KeyValue> loadKeys(KeyboardMode mode) {
        MainPhoneActivity activity = activityRef.get();
        if (activity != null) {
            XmlResourceParser xml = activity.getResources().getXml(R.xml.keyboards);

            KeyboardLayout localLayout = null;
            KeyboardLayout defaultLayout = null;
            KeyboardLayout layout = null;
            try {
                // Moves from the start-document event to the first real event.
                xml.next();
                int eventType = xml.getEventType();
                // Flags for letters, numbers and symbols, matching rows 0 to 2.
                boolean[] readingStuff = new boolean[3];

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xml.getName().equalsIgnoreCase("spkeyboard")) {
                            layout = new KeyboardLayout(xml.getAttributeValue(0));
                            // copies share the rows array, so text read later fills them too
                            if (layout.name.equalsIgnoreCase("_default"))
                                defaultLayout = new KeyboardLayout(layout);
                            else if (layout.name.equalsIgnoreCase(Locale.getDefault().getLanguage()))
                                localLayout = new KeyboardLayout(layout);
                        } else if (xml.getName().equalsIgnoreCase("letters"))
                            readingStuff[0] = true;
                        else if (xml.getName().equalsIgnoreCase("numbers"))
                            readingStuff[1] = true;
                        else if (xml.getName().equalsIgnoreCase("symbols"))
                            readingStuff[2] = true;
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Every text event clears all three flags, so only text that directly
                        // follows one of these start tags is stored; whitespace between other tags
                        // changes nothing.
                        for (int i = 0; i < readingStuff.length; i++) {
                            if (readingStuff[i] && layout != null)
                                layout.rows[i] = xml.getText();
                            readingStuff[i] = false;
                        }
                    }
                    eventType = xml.next();
                }
            } catch (Exception e) {
                // On a parse error the layouts read so far are still used below.
                Log.e("SimplePhone", "getkeyboardlist error'd");
                e.printStackTrace();
            }

            // Each row falls back to the default layout on its own, so a language layout that
            // gives only letters yields local letters but default numbers and symbols.
            switch (mode) {
                case LETTERS:
                    if (localLayout != null && localLayout.rows[0] != null)
                        return splitKeys(localLayout.rows[0]);
                    else
                        return splitKeys(defaultLayout.rows[0]);
                case NUM_SYMBOLS:
                    // Number keys come first, then symbol keys, as one paged list.
                    ArrayList<KeyValue> allKeys = null;
                    if (localLayout != null && localLayout.rows[1] != null)
                        allKeys = splitKeys(localLayout.rows[1]);
                    else
                        allKeys = splitKeys(defaultLayout.rows[1]);
                    if (localLayout != null && localLayout.rows[2] != null)
                        allKeys.addAll(splitKeys(localLayout.rows[2]));
                    else
                        allKeys.addAll(splitKeys(defaultLayout.rows[2]));
                    return allKeys;
            }
        }

        return null;
    }

    /**
     * Splits on runs of the space character, dropping leading, trailing and repeated spaces; a
     * token longer than one character stays one key. For example " a bc  d " gives a, bc and d.
     * Other whitespace, such as a newline, stays inside a token.
     */
    private ArrayList<KeyValue> splitKeys(String string) {
        ArrayList<KeyValue> values = new ArrayList<KeyValue>();

        String tempString = "";
        boolean gotChar = false;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) != ' ')
                gotChar = true;
            else if (string.charAt(i) == ' ' && gotChar) {
                values.add(new KeyValue(tempString));
                tempString = "";
                gotChar = false;
            }
            // Runs after the checks above, so the space that ends a token is never appended to it.
            if (gotChar)
                tempString += string.charAt(i);
        }
        if (gotChar)
            values.add(new KeyValue(tempString));
        return values;
    }

    /**
     * Creates the key buttons. The views must already be inflated so we can
     * access the views within.
     */
    private void buildKeyboard() {
        // Every call replaces the whole grid and sets new listeners on the same views.
        MainPhoneActivity activity = activityRef.get();
        if (activity != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            showHelp = prefs.getBoolean("show_help", true);

            // Three rows of five; the loop below fills only rows 0 and 1, finding ids named
            // btn_sms_keyboard_row_column at runtime.
            keys = new KeyButton[3][5];

            for (int i = 0; i < keys.length - 1; i++) {
                for (int j = 0; j < keys[i].length; j++) {
                    int id = activityRef.get().getResources().getIdentifier("btn_sms_keyboard_" + i + "_" + j, "id", activityRef.get().getPackageName());
                    keys[i][j] = new KeyButton((Button) activityRef.get().findViewById(id), KeyType.KEY);
                }
            }
            // The bottom row is set up by hand: Button views for next-letters and the mode switch,
            // and ImageButton views wrapped as SpecialKey for space, done and delete.
            keys[2][0] = new KeyButton((Button) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_0), KeyType.NEXT_LETTERS);
            keys[2][0].button.setSelected(true);
            keys[2][0].button.setBackgroundDrawable(activityRef.get().getResources().getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnyellow)));

            // A long press shows help text through PhoneDataHelper's listener, built with the
            // show_help preference.
            keys[2][0].button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(activityRef.get(), R.string.btn_help_sms_keyboard_next, showHelp));

            keys[2][1] = new KeyButton((Button) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_1), KeyType.NEXT_NUMSYMS);
            keys[2][1].button.setBackgroundDrawable(activityRef.get().getResources().getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnyellow)));

            keys[2][1].button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(activityRef.get(), R.string.btn_help_sms_keyboard_switch, showHelp));

            keys[2][2] = new SpecialKey((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_2), KeyType.SPACE);
            ((SpecialKey) keys[2][2]).imageButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(activityRef.get(), R.string.btn_help_sms_keyboard_space, showHelp));

            keys[2][3] = new SpecialKey((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_3), KeyType.DONE);

            keys[2][4] = new SpecialKey((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_4), KeyType.DEL);

            // Shows the page for the current mode; mode must be set before this runs, which
            // restoreState does.
            switch (this.mode) {
                case LETTERS:
                    showKeys(lettersKeys, lettersStart);
                    break;
                case NUM_SYMBOLS:
                    showKeys(symbolsKeys, symbolsStart);
                    break;
            }
        }
    }

    /**
     * Fills the ten character keys with keylist entries startIndex to startIndex + 9. The first
     * five go to row 0 and the next five to row 1, and the column is i % 5, which equals j % 5
     * while startIndex is a multiple of ten. With 26 letters and startIndex 20, keys 20 to 25
     * appear, and the last four buttons (row 1, columns 1 to 4) become invisible while keeping
     * their space in the layout.
     */
    private void showKeys(ArrayList<KeyValue> keylist, int startIndex) {
        for (int i = startIndex, j = 0; i < startIndex + 10; j++, i++) {
            int row = 0;

            if (j >= keys[0].length)
                row = 1;

            if (i >= keylist.size()) {
                keys[row][i % keys[0].length].button.setVisibility(View.INVISIBLE);
            } else {
                keys[row][i % keys[0].length].button.setVisibility(View.VISIBLE);
                // Assigning the value and then refreshing updates the label.
                keys[row][i % keys[0].length].value = keylist.get(i);
                keys[row][i % keys[0].length].refresh();
            }
        }
    }

    /**
     * Builds the next-letters label from the texts of the three keys just after this page, at
     * startIndex + 10 to + 12. If any of them is missing, the label shows the first three keys
     * instead, matching the wrap back to the first page. With 26 letters, startIndex 0 gives keys
     * 10 to 12, and startIndex 20 falls back to keys 0 to 2.
     */
    private String previewText(ArrayList<KeyValue> keylist, int startIndex) {
        if (showPreview) {
            StringBuilder sb = new StringBuilder();
            boolean ok = true;
            // An out-of-range get throws, which ends the loop and selects the fallback.
            for (int i = 0; i < 3 && ok; i++) {
                try {
                    sb.append(keylist.get(startIndex + 10 + i).text);
                } catch (Exception e) {
                    ok = false;
                }
            }

            if (!ok)
                return keylist.get(0).text + keylist.get(1).text + keylist.get(2).text;
            else
                return sb.toString();
        }
        return null;
    }

    /**
     * When the strip is visible, wraps the index by one step at either end and shows that message;
     * with four messages, 4 becomes 0 and -1 becomes 3. When not visible, it only hides the strip
     * and leaves predefIndex as it is.
     */
    private void showPredefMessage(int index) {
        if (predefVisible) {
            if (predefRoot.getVisibility() == View.GONE)
                predefRoot.setVisibility(View.VISIBLE);

            predefIndex = index;
            if (index >= predefMessages.size())
                predefIndex = 0;
            else if (index < 0)
                predefIndex = predefMessages.size() - 1;

            predefButton.setText(predefMessages.get(predefIndex).getData());

        } else if (predefRoot.getVisibility() == View.VISIBLE)
            predefRoot.setVisibility(View.GONE);
    }

    /**
     * Also re-shows the stored message, so the strip appears with the last viewed entry.
     */
    public void setPredefVisible(boolean visible) {
        predefVisible = visible;
        showPredefMessage(predefIndex);
    }

    /**
     * @param length current text length; 0 turns the delete key into a red back key
     */
    private void updateDeleteButton(int length) {
        // Only a change between empty and non-empty swaps drawables; the deleteRed check skips
        // repeated swaps on each keystroke. The blue background and delete icon come back once
        // text is entered.
        MainPhoneActivity activity = activityRef.get();
        if (activity != null) {
            ImageButton deleteButton = ((SpecialKey) keys[2][4]).imageButton;

            if (length <= 0) {
                if (!deleteRed) {
                    deleteRed = true;
                    deleteButton.setBackgroundDrawable(activity.getResources().getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnred)));
                    deleteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_back));
                }
            } else if (deleteRed) {
                deleteRed = false;
                deleteButton.setBackgroundDrawable(activity.getResources().getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
                deleteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));
            }
        }
    }

    /**
     * Clearing deleteRed first lets updateDeleteButton repaint red at once if the input is empty,
     * and turning the counter off restores the blue delete look. Needs init to have built keys and
     * found the input.
     */
    public void setCounterEnabled(boolean enableCounter) {
        this.showCounter = enableCounter;
        MainPhoneActivity activity = activityRef.get();
        if (activity != null) {
            if (showCounter) {
                deleteRed = false;
                updateDeleteButton(input.getText().length());
            } else {
                deleteRed = false;
                ImageButton deleteButton = ((SpecialKey) keys[2][4]).imageButton;

                deleteButton.setBackgroundDrawable(activity.getResources().getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
                deleteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));
            }
        }
    }

    /**
     * Called when the done key is pressed.
     */
    public interface DoneListener {
        public void onDoneClick();
    }

    /**
     * One key of the grid, bound to a Button; its type picks both its label in refresh and its
     * action on click.
     */
    public class KeyButton {
        public KeyType type;
        public KeyValue value;
        public Button button;

        /**
         * Leaves button null and attaches no listener, so SpecialKey supplies its own view and
         * handlers.
         */
        public KeyButton() {
            this.button = null;
            this.type = null;
            this.value = new KeyValue("undefined");
        }

        /**
         * showKeys assigns the value of a character key later. The click handler reads type at
         * click time, so a later change of type changes the action.
         */
        public KeyButton(Button button, KeyType type) {
            this.button = button;
            this.type = type;
            if (this.type == KeyType.SPACE)
                this.value = new KeyValue(" ");
            refresh();
            this.button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    switch (KeyButton.this.type) {
                        case KEY:
                        case SPACE:
                            pressKey(KeyButton.this.type);
                            break;
                        case DEL:
                            deleteChar();
                            break;
                        // Pressing next-letters while on letters pages forward, while pressing it
                        // from numbers and symbols jumps to the first letters page. The mode
                        // listener hears about it after the new page is shown.
                        case NEXT_LETTERS:
                            switchMode(KeyboardMode.LETTERS);
                            if (modeListener != null)
                                modeListener.onModeChanged();
                            break;
                        case NEXT_NUMSYMS:
                            switchMode(KeyboardMode.NUM_SYMBOLS);
                            if (modeListener != null)
                                modeListener.onModeChanged();
                            break;
                        case DONE:
                            if (doneListener != null)
                                doneListener.onDoneClick();
                            break;
                    }
                }
            });
        }

        /**
         * Adds ten to the offset of the target list, and resets it to 0 when it runs past the end
         * or when the keyboard is coming from the other mode, which also switches the mode. With
         * 26 letters, repeated presses give 0, 10, 20, then 0 again.
         */
        protected void switchMode(KeyboardMode newMode) {
            if (newMode == KeyboardMode.LETTERS) {
                lettersStart += 10;
                if (lettersStart >= lettersKeys.size() || mode == KeyboardMode.NUM_SYMBOLS) {
                    lettersStart = 0;
                    mode = newMode;
                }
                showKeys(lettersKeys, lettersStart);
                keys[2][0].button.setText(previewText(lettersKeys, lettersStart));

            } else if (newMode == KeyboardMode.NUM_SYMBOLS) {
                symbolsStart += 10;
                if (symbolsStart >= symbolsKeys.size() || mode == KeyboardMode.LETTERS) {
                    symbolsStart = 0;
                    mode = newMode;
                }
                showKeys(symbolsKeys, symbolsStart);
                // Passing lettersKeys.size() as the start makes the preview run past the end, so
                // the label falls back to the first three letters, which is the page a
                // next-letters press from this mode will show.
                keys[2][0].button.setText(previewText(lettersKeys, lettersKeys.size()));
            }
        }

        /**
         * Inserts the key text at the caret and moves the caret just past it; for text hlo with
         * the caret at 1 and key e, the result is helo with the caret at 2. The KeyValue is
         * concatenated through its toString.
         */
        protected void pressKey(KeyType type) {
            if (input != null && (type == KeyType.KEY || type == KeyType.SPACE)) {
                int index = input.getSelectionStart();

                String textBefore = input.getText().toString().substring(0, index);
                String textAfter = input.getText().toString().substring(index, input.getText().toString().length());
                input.setText(textBefore + this.value + textAfter);
                input.setSelection(index + this.value.text.length());
            }
        }

        /**
         * Removes the one char before the caret and moves the caret back by one; with the caret at
         * 0 nothing changes, even when text follows it.
         */
        protected void deleteChar() {
            if (input != null && input.getText().toString().length() > 0) {
                int index = input.getSelectionStart();

                if (index > 0) {
                    String textBefore = input.getText().toString().substring(0, index - 1);
                    String textAfter = input.getText().toString().substring(index, input.getText().toString().length());
                    input.setText(textBefore + textAfter);
                    input.setSelection(index - 1);
                }
            }
        }

        /**
         * Sets the label from type: a character key shows its value, the next-letters key shows
         * the preview of the next page, and the switch key shows a fixed label.
         */
        protected void refresh() {
            if (adjustTextSize)
                this.button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            switch (type) {
                case KEY:
                    this.button.setText("" + this.value);
                    break;
                case SPACE:
                    this.button.setText(" ");
                    break;
                case DEL:
                    this.button.setText("<");
                    break;
                case NEXT_LETTERS:
                    this.button.setText(previewText(lettersKeys, lettersStart));
                    break;
                case NEXT_NUMSYMS:
                    this.button.setText("?12");
            }
        }
    }

    /**
     * Bottom-row key backed by an ImageButton; the inherited button field stays null, so this
     * class overrides refresh and nothing here touches that field.
     */
    public class SpecialKey extends KeyButton {
        public ImageButton imageButton;

        public SpecialKey(ImageButton button, KeyType type) {
            super();
            this.imageButton = button;
            this.type = type;
            if (this.type == KeyType.SPACE)
                this.value = new KeyValue(" ");

            this.imageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    switch (SpecialKey.this.type) {
                        case SPACE:
                            pressKey(SpecialKey.this.type);
                            break;
                        // While the delete key shows the red back look, a click closes the
                        // activity rather than deleting.
                        case DEL:
                            if (!deleteRed)
                                deleteChar();
                            else {
                                MainPhoneActivity activity = activityRef.get();
                                if (activity != null)
                                    activity.finish();
                            }
                            break;
                        case DONE:
                            if (doneListener != null)
                                doneListener.onDoneClick();
                            break;
                    }
                }
            });
            // A long press on delete clears the whole input, which in turn lets the TextWatcher
            // turn the key red when the counter is on.
            if (this.type.equals(KeyType.DEL)) {
                this.imageButton.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        if (input != null)
                            input.setText("");
                        return true;
                    }
                });
            }
            refresh();
        }

        @Override
        protected void refresh() {
            MainPhoneActivity activity = activityRef.get();
            if (activity != null) {
                switch (type) {
                    case SPACE:
                        this.imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_space_scaled));
                        break;
                    case DEL:
                        this.imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));
                        break;
                    case NEXT_LETTERS:
                        this.imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_next));
                        break;
                    case DONE:
                        this.imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_send));
                        break;
                }
            }
        }
    }

    /**
     * Text that a key inserts, which may be longer than one character; toString returns it so the
     * key can be concatenated directly.
     */
    public class KeyValue {
        public String text;

        public KeyValue(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Static with a weak reference to the keyboard, so these listeners do not hold it strongly.
     */
    private static class PredefButtonListener implements OnClickListener {
        public final static int BUTTON_LEFT = 0;
        public final static int BUTTON_MIDDLE = 2;
        public final static int BUTTON_RIGHT = 1;

        /**
         * Which of the three button constants this listener acts for.
         */
        int index = 0;
        private WeakReference<SmsKeyboard> hostRef = null;

        public PredefButtonListener(SmsKeyboard host, int i) {
            index = i;
            hostRef = new WeakReference<SmsKeyboard>(host);
        }

        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            SmsKeyboard host = hostRef.get();
            if (host != null) {
                // Left and right only step the index by one; showPredefMessage wraps it and
                // updates the label.
                if (index == BUTTON_LEFT) {
                    host.predefIndex--;
                    host.showPredefMessage(host.predefIndex);
                } else if (index == BUTTON_RIGHT) {
                    host.predefIndex++;
                    host.showPredefMessage(host.predefIndex);
                } else if (index == BUTTON_MIDDLE) {
                    // Appends the shown message at the end of the input, not at the caret, and
                    // moves the caret to the end.
                    host.input.setText(host.input.getText().toString() + host.predefButton.getText());
                    host.input.setSelection(host.input.getText().length());
                }
            }
        }
    }

    /**
     * Runs after every change of the input text, including those made by the keys, the long press
     * and clear.
     */
    private class InputWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (showCounter)
                updateDeleteButton(s.length());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Rows 0, 1 and 2 hold the raw letters, numbers and symbols text of one named layout from the
     * XML.
     */
    private class KeyboardLayout {
        public String name;
        public String rows[];

        public KeyboardLayout(String name) {
            rows = new String[3];
            this.name = name;
        }

        public KeyboardLayout(KeyboardLayout l) {
            this.name = l.name;
            this.rows = l.rows;
        }
    }

    /**
     * Called after the next-letters or switch key has changed the page or mode.
     */
    public interface ModeChangeListener {
        public void onModeChanged();
    }

    /**
     * LETTERS pages through lettersKeys, and NUM_SYMBOLS pages through the numbers followed by the
     * symbols; saveState stores them as 0 and 1.
     */
    public enum KeyboardMode {
        LETTERS, NUM_SYMBOLS
    }

    /**
     * KEY is a character key filled by showKeys; the rest are bottom-row keys, and DEL also acts
     * as back while it is red.
     */
    public enum KeyType {
        KEY, NEXT_LETTERS, NEXT_NUMSYMS, SPACE, DONE, DEL
    }
}
