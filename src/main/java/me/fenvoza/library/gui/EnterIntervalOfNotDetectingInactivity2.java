/*
 * Lets the user choose a daily 24-hour window, from and to, as hour and minute pickers. onCreate
 * reads the window from default preferences as "H:m" strings, with defaults of 20:00 and 08:00,
 * and splits them into the four int fields. setTimePickers then builds the layout from those
 * fields. On a configuration change, the pickers' current values are copied back into the fields
 * before the layout is rebuilt. Save writes both strings to preferences, stores the parsed times
 * in InactivityDetectionService's static date1 and date2, and closes the screen. The back button
 * only closes it.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.common.library.R;

public class EnterIntervalOfNotDetectingInactivity2 extends MainPhoneActivity {
    private int fromHour = 20;
    private int fromMinute = 0;

    private int toHour = 8;
    private int toMinute = 0;

    private SharedPreferences defaultprefs;
    private String fromTime;
    private String toTime;

    private TimePicker timeFrom;

    private TimePicker timeTo;
    private Footer footer;
    private HeaderBar header;
    private Button saveBtn;
    private ImageButton backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // SharedPreferences.getString throws ClassCastException when the key holds a non-string
        // value; this catch falls back to the defaults.
        try {
            fromTime = defaultprefs.getString("me.fenvoza.simplephone.timeFrom", "20:00");
            toTime = defaultprefs.getString("me.fenvoza.simplephone.timeTo", "08:00");
        } catch (Exception e) {
            fromTime = "20:00";
            toTime = "08:00";
        }

        Log.e("time", "" + fromTime);

        // Expects a colon with a number on each side: "20:00" gives 20 and 0, and "8:5", the form
        // Save writes for 08:05, gives 8 and 5.
        fromHour = Integer.parseInt(fromTime.split(":")[0]);
        fromMinute = Integer.parseInt(fromTime.split(":")[1]);

        toHour = Integer.parseInt(toTime.split(":")[0]);
        toMinute = Integer.parseInt(toTime.split(":")[1]);

        setTimePickers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        adjustTextSizes(findViewById(R.id.interval_of_inactivity_root));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindDrawables(findViewById(R.id.interval_of_inactivity_root));
    }

    /**
     * Rebuilds the whole layout. It runs from onCreate and on every configuration change, and each
     * time it sets the pickers from the fields loaded in onCreate or kept at the change.
     */
    @SuppressLint("NewApi")
    private void setTimePickers() {
        this.setContentView(R.layout.activity_layout_interval_of_inactivity);

        header = new HeaderBar(findViewById(R.id.header_root));
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
        header.setTitleIcon(R.drawable.header_icon_settings);
        header.setTitle(getString(R.string.inactivity_interval));

        ClickListener click = new ClickListener(this);

        // Portrait uses the Footer helper. Landscape wires the footer's save and back buttons
        // directly and sizes bckLy to the display height by a quarter of it, e.g. 720 by 180 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            footer = new Footer(this);
            footer.setLineGone(0);
            footer.getButton(2).setText(R.string.save);
            footer.getButton(2).setOnClickListener(click);
            footer.updateHelpListener(false);

        } else {
            Display display = getWindowManager().getDefaultDisplay();

            saveBtn = (Button) findViewById(R.id.footer_btn_2);
            backBtn = (ImageButton) findViewById(R.id.footer_btn_3);
            saveBtn.setOnClickListener(click);
            backBtn.setOnClickListener(click);

            LinearLayout bckLy = (LinearLayout) findViewById(R.id.bckLy);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(display.getHeight(), display.getHeight() / 4);
            bckLy.setLayoutParams(params);
        }

        timeFrom = (TimePicker) findViewById(R.id.timePickerFrom);
        timeTo = (TimePicker) findViewById(R.id.timePickerTo);

        timeFrom.setIs24HourView(true); // set 24h format
        timeTo.setIs24HourView(true); // set 24h format

        // disable keyboard showing
        timeFrom.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        timeTo.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        // get to minute picker
        NumberPicker toMinutePicker = (NumberPicker) timeTo.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // get to hour picker
        NumberPicker toHourPicker = (NumberPicker) timeTo.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
        // get from minute picker
        NumberPicker fromMinutePicker = (NumberPicker) timeFrom.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // get from hour picker
        NumberPicker fromHourPicker = (NumberPicker) timeFrom.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));

        setTimePickersTextColor(toMinutePicker);
        setTimePickersTextColor(toHourPicker);
        setTimePickersTextColor(fromMinutePicker);
        setTimePickersTextColor(fromHourPicker);

        // Set last, after the new layout exists, so the values chosen before a rebuild appear in
        // the fresh pickers.
        timeFrom.setCurrentHour(fromHour);
        timeFrom.setCurrentMinute(fromMinute);

        timeTo.setCurrentHour(toHour);
        timeTo.setCurrentMinute(toMinute);
    }

    @SuppressLint("InlinedApi")
    private void setTimePickersTextColor(ViewGroup vg) {
        // Walks the tree depth first, so every TextView at any depth gets the dark blue color and
        // bold type.
        for (int i = 0, count = vg.getChildCount(); i < count; i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                setTimePickersTextColor((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(getResources().getColor(R.color.sc_dark_blue));
                ((TextView) child).setTypeface(null, Typeface.BOLD);

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // keeps the unsaved choices across the rebuilt layout
        fromHour = timeFrom.getCurrentHour();
        fromMinute = timeFrom.getCurrentMinute();
        toHour = timeTo.getCurrentHour();
        toMinute = timeTo.getCurrentMinute();
        setTimePickers();
    }

    private static class ClickListener implements View.OnClickListener {

        private WeakReference<EnterIntervalOfNotDetectingInactivity2> owner;

        public ClickListener(EnterIntervalOfNotDetectingInactivity2 owner) {
            this.owner = new WeakReference<EnterIntervalOfNotDetectingInactivity2>(owner);
        }

        @Override
        public void onClick(View v) {
            EnterIntervalOfNotDetectingInactivity2 owner = this.owner.get();
            if (owner != null) {

                // One listener serves both buttons; the view id decides between closing and
                // saving.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (v.getId() == R.id.footer_btn_3) {
                    owner.finish();
                } else if (v.getId() == R.id.footer_btn_2) {

                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                        // Joins the raw ints without zero padding, so 8 and 5 become "8:5";
                        // onCreate's split and the "HH:mm" parse both accept this form.
                        String date = owner.timeFrom.getCurrentHour() + ":" + owner.timeFrom.getCurrentMinute();
                        String date2 = owner.timeTo.getCurrentHour() + ":" + owner.timeTo.getCurrentMinute();

                        // Two separate synchronous commits, both done before parsing, so the
                        // preferences are saved even if a parse then fails.
                        owner.defaultprefs.edit().putString("me.fenvoza.simplephone.timeFrom", date).commit();
                        owner.defaultprefs.edit().putString("me.fenvoza.simplephone.timeTo", date2).commit();

                        // The parsed Dates carry only the hour and minute on the epoch day in the
                        // default time zone.
                        InactivityDetectionService.date1 = simpleDateFormat.parse(date);
                        InactivityDetectionService.date2 = simpleDateFormat.parse(date2);

                        owner.finish();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // On a parse failure the screen stays open and shows a toast.
                        owner.createCustomToast(R.string.cannot_save_interval, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }
}
