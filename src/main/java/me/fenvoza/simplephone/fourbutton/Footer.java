/*
 * Wraps the footer views of a MainPhoneActivity layout, found by id in the constructor, and lets
 * the activity hide lines and enable or disable the three text buttons. The activity is held
 * through a weak reference. If the activity is already gone at construction, the view arrays stay
 * null and the line, enable and disable methods do nothing. Pressing the back button finishes the
 * activity, first setting any result registered through setResultOnFinish. The back button's help
 * long-click depends on the "show_help" preference, read once at construction.
 */
package me.fenvoza.simplephone.fourbutton;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import me.fenvoza.library.gui.SetTheme;
import si.torvenia.app.core.R;

/**
 * Footer with three text buttons (footer_btn_0 to footer_btn_2) in two lines, and an image back
 * button (footer_btn_3) that closes the activity.
 */
public class Footer {
    private LinearLayout root;
    private LinearLayout[] buttonLines;
    private Button[] buttons;
    private ImageButton backButton;
    private WeakReference<MainPhoneActivity> activityRef;
    /**
     * Set by setResultOnFinish; while false, the back button finishes without setting a result.
     */
    private boolean hasResult = false;
    private int resultCode;
    /**
     * Texts of disabled buttons, kept so enableButton can restore them.
     */
    private CharSequence[] buttonTexts;
    private boolean showHelp = true;
    private SharedPreferences preferences;

    public Footer(MainPhoneActivity activity) {
        this.activityRef = new WeakReference<MainPhoneActivity>(activity);
        MainPhoneActivity mActivity = activityRef.get();
        // The activity's content view must already be set, since every view is looked up by id
        // here.
        if (mActivity != null) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            showHelp = preferences.getBoolean("show_help", true);
            buttons = new Button[3];
            buttonTexts = new CharSequence[buttons.length];
            root = (LinearLayout) activityRef.get().findViewById(R.id.footer_root);
            buttonLines = new LinearLayout[2];
            buttonLines[0] = (LinearLayout) activityRef.get().findViewById(R.id.footer_btnline_top);
            buttonLines[1] = (LinearLayout) activityRef.get().findViewById(R.id.footer_btnline_bottom);

            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = (Button) activityRef.get().findViewById(
                        activityRef.get().getResources()
                                .getIdentifier("footer_btn_" + i, "id", activityRef.get().getPackageName()));
                buttons[i].setSelected(true);
            }
            backButton = (ImageButton) activityRef.get().findViewById(
                    activityRef.get().getResources().getIdentifier("footer_btn_" + 3, "id", activityRef.get().getPackageName()));
            backButton.setOnClickListener(new FooterClickListener());
            backButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(activity, R.string.btn_help_back, showHelp));
        }
    }

    public void setLineGone(int lineId){
        if(buttonLines != null){
            buttonLines[lineId].setVisibility(LinearLayout.GONE);
        }
    }

    public void setLineInvisible(int lineId){
        if(buttonLines != null){
            buttonLines[lineId].setVisibility(LinearLayout.INVISIBLE);
        }
    }

    public void setLineVisible(int lineId){
        if(buttonLines != null){
            buttonLines[lineId].setVisibility(LinearLayout.VISIBLE);
        }
    }

    public void disableButton(int buttonId, boolean hide){
        if(buttons != null){
            // The clickable check makes a repeated disable keep the first saved text instead of
            // null.
            if (buttons[buttonId].isClickable()) {
                buttons[buttonId].setClickable(false);
                buttons[buttonId].setEnabled(false);
                buttons[buttonId].setBackgroundResource(SetTheme.getAttributeID(this.activityRef.get().getTheme(), R.attr.btnplaceholder));
                buttonTexts[buttonId] = buttons[buttonId].getText();
                buttons[buttonId].setText(null);
            }
            // hide makes the button INVISIBLE, so it still occupies its slot.
            if(hide){
                buttons[buttonId].setVisibility(Button.INVISIBLE);
            }
        }
    }

    public void enableButton(int buttonId, boolean showLine){
        if(buttons != null){
            if (!buttons[buttonId].isClickable()) {
                buttons[buttonId].setClickable(true);
                buttons[buttonId].setEnabled(true);
                // Here the color index is buttonId itself, 0 to 2, not buttonId % 4 as in
                // EightButtonActivity.
                buttons[buttonId].setBackgroundResource(PhoneDataHelper.getButtonColorId(buttonId, this.activityRef.get()));
                buttons[buttonId].setText(buttonTexts[buttonId]);
            }
            // showLine makes the button VISIBLE again, undoing a disable done with hide.
            if(showLine){
                buttons[buttonId].setVisibility(Button.VISIBLE);
            }
        }
    }

    /**
     * Activating also makes the button visible; deactivating disables it but leaves its visibility
     * as it is.
     */
    public void setButtonActive(int buttonId, boolean active){
        if(active)
            enableButton(buttonId, true);
        else
            disableButton(buttonId, false);
    }

    public void updateHelpListener(boolean showHelp) {
        MainPhoneActivity mainPhoneActivity = activityRef.get();
        if(mainPhoneActivity != null){
            // The listener is built from the showHelp field loaded from the "show_help" preference
            // in the constructor.
            backButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(mainPhoneActivity, R.string.btn_help_back,
                    this.showHelp));
        }
    }

    public void setResultOnFinish(boolean hasResult, int resultCode){
        this.hasResult = hasResult;
        this.resultCode = resultCode;
    }

    public Button[] getButtons() {
        return buttons;
    }

    /**
     * i must be in the range 0 to 2. The back button is returned separately by getBackButton.
     */
    public Button getButton(int i) {
        return buttons[i];
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    private class FooterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            MainPhoneActivity mainPhoneActivity = activityRef.get();
            if(mainPhoneActivity != null){
                // The result is set before finish so that the caller of the activity receives it.
                if(hasResult){
                    mainPhoneActivity.setResult(resultCode);
                }
                mainPhoneActivity.finish();
            }
        }
    }
}
