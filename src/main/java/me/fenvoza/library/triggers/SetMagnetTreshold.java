/*
 * Lets the user pick a magnetic-field threshold on a seek bar and stores it in default shared
 * preferences under "incar_mode_configure_triggers_magnetic", while showing live sensor
 * magnitudes. onCreate loads the stored value, builds the views and starts InCarTriggerService.
 * onResume registers a receiver for the service's readings, and onPause drops it. Each seek bar
 * change is written straight to preferences, so there is no separate save step. The OK button and
 * onDestroy both send a stop broadcast to the service when the "incar_mode_use_magnets" preference
 * is false.
 */
package me.fenvoza.library.triggers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.app.core.R;

/**
 * Class that displays a seekBar, where the magnetic value in the car can be adjusted. Also the current values
 * from the magnetic field sensor are shown in a textView.
 */
public class SetMagnetTreshold extends MainPhoneActivity implements OnSeekBarChangeListener {
	/**
	 * Stored seek bar progress, read from preferences in onCreate; onProgressChanged treats
	 * progress as an offset above MIN_INTENSITY.
	 */
	private int mDefault;
	private int mMax;
	/**
	 * Progress the bar is set to; it is only assigned in setViews, from mDefault.
	 */
	private int mValue = 0;
	private String mSuffix;
	private SeekBar mSeekBar;
	private TextView mValueText;
	private TextView mReadValueText;
    /**
     * One editor, reused for every commit in changeValue.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences defaultSharedPreferences;

	/**
	 * Non-null only while registered. onPause and the OK handler reset it to null, and onResume
	 * registers only when it is null, so unregisterReceiver is not called twice on the same
	 * receiver.
	 */
	private ReadMagneticValuesReceiver magneticReceiver;
	private HeaderBar header;
	private Footer footer;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incar_trig_magnet_treshold);
        defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        editor = defaultSharedPreferences.edit();
		
		mSuffix = getString(R.string.str_config_pref_micro_teslas);
		mDefault = defaultSharedPreferences.getInt("incar_mode_configure_triggers_magnetic", 0);
		// The bar starts at zero, so its range is the span between the limits: 1000 - 100 = 900.
		// Progress p then stands for p + 100.
		mMax = TriggerConstants.MAX_INTENSITY - TriggerConstants.MIN_INTENSITY;
		
		
		setViews();
		// setViews has already attached the listener, so when this progress differs from the
		// current one it fires onProgressChanged. That relabels the value and writes the same
		// number back to preferences.
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);

		// Starts the trigger service with the in-app flag so that readings are broadcast to the
		// receiver registered in onResume. Leaving the screen (OK or otherwise) stops the service
		// again when magnets are turned off.
		Intent startServiceField = new Intent(getApplicationContext(), InCarTriggerService.class);
		startServiceField.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true);
		startService(startServiceField);
	}

	private void setViews(){
		mReadValueText = (TextView) findViewById(R.id.readValue);
		mValueText = (TextView) findViewById(R.id.mValue);
		mSeekBar = (SeekBar) findViewById(R.id.mseek);
	    final ClickListener clickListener = new ClickListener(this);
		header = new HeaderBar(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setBackgroundColor(getResources().getColor(R.color.sc_dark_blue));
		header.setTitleRes(R.string.settings);
		
		footer = new Footer(this);
		// Hides the top footer line. In portrait it is removed entirely; in landscape it keeps its
		// space.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			footer.setLineGone(0);
		}else{
			footer.setLineInvisible(0);
		}
		footer.updateHelpListener(false);
		// Only footer button 2 is used here, as OK, and ClickListener acts only on footer_btn_2.
		footer.getButton(2).setText(R.string.ok);
		footer.getButton(2).setOnClickListener(clickListener);

		// The initial label shows the stored number as it is; after the first change,
		// onProgressChanged labels progress + MIN_INTENSITY.
		mValueText.setText(mDefault + " " + getString(R.string.str_config_pref_micro_teslas));
		mSeekBar.setOnSeekBarChangeListener(this);
		mReadValueText.setText(getResources().getString(R.string.str_config_pref_curr_read_val) + " 0 " +getResources().getString(R.string.str_config_pref_micro_teslas));
		mValue = mDefault;
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);

		adjustTextSizes(findViewById(R.id.incar_trig_magnet_treshold_root));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, as onPause drops it. It listens for the package name plus
		// ACTION_COMMAND_TRIGGER_RECEIVER.
		if(magneticReceiver == null){
			magneticReceiver = new ReadMagneticValuesReceiver(this);
			registerReceiver(magneticReceiver, new IntentFilter(getApplicationContext().getPackageName() + TriggerConstants.ACTION_COMMAND_TRIGGER_RECEIVER));
		}
	}
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Progress 250 is shown as "350" followed by the suffix, while 250 is what changeValue
		// stores.
		String text = String.valueOf(value+TriggerConstants.MIN_INTENSITY);
		mValueText.setText(mSuffix == null ? text : text.concat(mSuffix));
		changeValue(value);
	}

	private void changeValue(int value){
		// commit writes synchronously on every progress step, so the value is kept even if the
		// screen is left without pressing OK.
		editor.putInt("incar_mode_configure_triggers_magnetic", value).commit();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	/**
	 * Only updates the field; the seek bar keeps the range set in onCreate.
	 */
	public void setMax(int max) {
		mMax = max;
	}

	public int getMax() {
		return mMax;
	}

	/**
	 * mValue does not follow seek bar moves, so this returns the value loaded in setViews.
	 */
	public int getProgress() {
		return mValue;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The receiver exists only while the activity is in the foreground; nulling it lets
		// onResume register a fresh one.
		if(magneticReceiver != null) {unregisterReceiver(magneticReceiver); magneticReceiver = null;}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left another way than OK (menu, home), the service started in onCreate is told to stop as well
		if(isFinishing() && !defaultSharedPreferences.getBoolean("incar_mode_use_magnets", true)){
			sendBroadcast(new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE")
					.putExtra(getPackageName() + TriggerConstants.EXTRA_STOP_SERVICE, true));
		}
		unbindDrawables(findViewById(R.id.incar_trig_magnet_treshold_root));
	}

	/**
	 * Static, holding the activity only through a weak reference, so a registered receiver does
	 * not keep the activity reachable by itself.
	 */
	private static class ReadMagneticValuesReceiver extends BroadcastReceiver{
		private WeakReference<SetMagnetTreshold> ref;
		
		public ReadMagneticValuesReceiver(SetMagnetTreshold activity) {
			super();
			ref = new WeakReference<SetMagnetTreshold>(activity);
		}
		@SuppressLint("FloatMath")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts that carry the receive-updates extra are treated as readings; others
			// are ignored.
			if(intent.hasExtra(context.getPackageName() + TriggerConstants.EXTRA_RECEIVE_UPDATES)){
				float[] values = intent.getFloatArrayExtra((context.getPackageName() + TriggerConstants.EXTRA_VALUES));
				// The magnitude is the Euclidean length of the three axis values: (300, 400, 0)
				// gives 500.
				float val = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
				ref.get().mReadValueText.setText(ref.get().getResources().getString(R.string.str_config_pref_curr_read_val) + " " + Float.toString(val)+" " +ref.get().getResources().getString(R.string.str_config_pref_micro_teslas));
				// Secondary progress marks the live reading on the threshold's scale: 500 gives
				// 400. Readings at or below 100, such as 50, give 0.
				if(val > TriggerConstants.MIN_INTENSITY){
					ref.get().mSeekBar.setSecondaryProgress((int) val - TriggerConstants.MIN_INTENSITY);									
				}else{
					ref.get().mSeekBar.setSecondaryProgress(0);									
				}
			}
		}
	}
	
	/**
	 * Static with a weak reference; onClick returns early once the activity is gone.
	 */
	private static class ClickListener implements View.OnClickListener{
		private WeakReference<SetMagnetTreshold> ref;
		
		public ClickListener(SetMagnetTreshold activity) {
			super();
			ref = new WeakReference<SetMagnetTreshold>(activity);
		}
		
		@Override
		public void onClick(View v) {
			if(ref.get() == null){
				return;
			}
			SetMagnetTreshold setMagnetTreshold = ref.get();
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			switch (v.getId()) {
				case R.id.footer_btn_2:
					boolean useMagnets = PreferenceManager.getDefaultSharedPreferences(
                            setMagnetTreshold.getApplicationContext()).getBoolean("incar_mode_use_magnets", true);
										
					// With magnets disabled, the service started in onCreate is told to stop and
					// the receiver is unregistered before finish. onPause then finds the receiver
					// null and skips a second unregister.
					if(!useMagnets){
						Intent sendBroadcast = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
						sendBroadcast.putExtra(ref.get().getPackageName() + TriggerConstants.EXTRA_STOP_SERVICE, true);
						setMagnetTreshold.sendBroadcast(sendBroadcast);
						if(setMagnetTreshold.magneticReceiver != null) {setMagnetTreshold.unregisterReceiver(setMagnetTreshold.magneticReceiver); setMagnetTreshold.magneticReceiver = null;}
					}
					setMagnetTreshold.finish();
					break;
				default:
					break;
			}
		}
		
	}
}
