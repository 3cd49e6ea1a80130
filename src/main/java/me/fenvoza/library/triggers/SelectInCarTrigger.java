/*
 * Settings screen for choosing what triggers the in-car mode, where each of four rows pairs a text
 * button with a check-mark image button. The choice is stored as the string "-1", "1", "2" or "3"
 * under "incar_mode_choose_trigger". Picking a row goes through startTrigger: it starts
 * InCarTriggerService with the numeric index, saves the string, redraws the check marks and
 * reconfigures footer button 2. For the bluetooth and magnet choices, that button opens their
 * setup screens through FooterClickListener. onResume tells the service the app is in the
 * foreground and caches whether bluetooth is on, and FooterClickListener uses that flag to choose
 * between the device chooser and an enable request. The device picked in the chooser comes back in
 * onActivityResult, which stores it and asks the service to reset its bluetooth loops.
 */
package me.fenvoza.library.triggers;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.simplephone.library.R;

public class SelectInCarTrigger extends MainPhoneActivity {

	private Button btnGreen, btnYellow, btnBlue, btnRed, btnHelp;
	private ImageButton btnprefsGreen, btnprefsYellow, btnprefsBlue, btnprefsRed;

	private HeaderBar header;
	private Footer footer;

	private SharedPreferences defaultSharedPreferences;
	/**
	 * A single editor is created here and reused by every startTrigger call.
	 */
	private SharedPreferences.Editor editor;
	private boolean bluetoothEnabled = false;
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_settings);

		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = defaultSharedPreferences.edit();

		showHelp = defaultSharedPreferences.getBoolean("show_help", true);

		setViews();

		// This must run after setViews because it uses btnHelp. Integer.parseInt throws if the
		// stored value is not a number, and the "-1" default applies when nothing is stored yet.
		setIncarPreferencesDisplayed(Integer.parseInt(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1")));

		adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindDrawables(findViewById(R.id.activity_layout_four_button_settings_root));
	}

	private void setViews() {
		btnGreen = (Button) findViewById(R.id.layout_four_button_settings_0);
		btnYellow = (Button) findViewById(R.id.layout_four_button_settings_1);
		btnBlue = (Button) findViewById(R.id.layout_four_button_settings_2);
		btnRed = (Button) findViewById(R.id.layout_four_button_settings_3);
		btnGreen.setText(getString(R.string.prefs_choose_incar_trigger_none));
		btnYellow.setText(getString(R.string.prefs_choose_incar_trigger_bluetooth));
		btnBlue.setText(getString(R.string.prefs_choose_incar_trigger_nfc));
		btnRed.setText(getString(R.string.prefs_choose_incar_trigger_magnet));

		btnprefsGreen = (ImageButton) findViewById(R.id.layout_four_button_settings_0_ib);
		btnprefsYellow = (ImageButton) findViewById(R.id.layout_four_button_settings_1_ib);
		btnprefsBlue = (ImageButton) findViewById(R.id.layout_four_button_settings_2_ib);
		btnprefsRed = (ImageButton) findViewById(R.id.layout_four_button_settings_3_ib);
		

		// One listener instance serves all eight row buttons and tells them apart by view id.
		View.OnClickListener buttonListener = new ClickListener(this);

		btnGreen.setOnClickListener(buttonListener);
		btnYellow.setOnClickListener(buttonListener);
		btnBlue.setOnClickListener(buttonListener);
		btnRed.setOnClickListener(buttonListener);
		
		btnprefsGreen.setOnClickListener(buttonListener);
		btnprefsYellow.setOnClickListener(buttonListener);
		btnprefsBlue.setOnClickListener(buttonListener);
		btnprefsRed.setOnClickListener(buttonListener);

		header = new HeaderBar(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setBackgroundColor(getResources().getColor(R.color.sc_dark_blue));
		header.setTitleRes(R.string.settings);

		footer = new Footer(this);
		footer.setLineInvisible(0);
		footer.updateHelpListener(false);
		// Footer button 2 starts hidden, and setIncarPreferencesDisplayed shows it and gives it a
		// FooterClickListener only for the bluetooth and magnet choices.
		btnHelp = footer.getButton(2);
		btnHelp.setVisibility(View.INVISIBLE);
		footer.getButton(2).setOnClickListener(buttonListener);

		footer.getButton(2).setOnLongClickListener(
				PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_showhelp, showHelp));

		setCheckedUnchecked();
	}
	
	/**
	 * The selected row's image button gets a green background with check_yes and the other three
	 * get red with check_no. A stored value other than the four known strings leaves all four
	 * images as they were.
	 */
	private void setCheckedUnchecked(){
		// incar_mode_choose_trigger
		if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("-1")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_green);
			btnprefsGreen.setImageResource(R.drawable.check_yes);
			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);
			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);
			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
		}else if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("1")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);
			btnprefsYellow.setBackgroundResource(R.drawable.btn_green);
			btnprefsYellow.setImageResource(R.drawable.check_yes);
			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);
			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
		}else if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("2")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);
			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);
			btnprefsBlue.setBackgroundResource(R.drawable.btn_green);
			btnprefsBlue.setImageResource(R.drawable.check_yes);
			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
		}else if(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("3")){
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);
			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);
			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);
			btnprefsRed.setBackgroundResource(R.drawable.btn_green);
			btnprefsRed.setImageResource(R.drawable.check_yes);
		}
	}

	private void startTrigger(String currentlySelectedTrigger) {
		// build the trigger service intent
		Intent startTriggerService = new Intent(this, InCarTriggerService.class);

		// Callers pass only "-1", "1", "2" or "3", so the parse yields -1 to 3.
		int indexOfCurrentTrigger = Integer.parseInt(currentlySelectedTrigger);

		startTriggerService.putExtra(getApplicationContext().getPackageName()+".EXTRA_CURRENTLY_SELECTED_TRIGGER", indexOfCurrentTrigger);
		// Every trigger change also asks the service to reset its bluetooth loops.
		startTriggerService.putExtra(getApplicationContext().getPackageName()+".EXTRA_RESET_BLUETOOTH_LOOPS", true);
		// start service
		startService(startTriggerService);
		
		// commit() writes synchronously, so setCheckedUnchecked on the next line reads the new
		// value. For example, "2" is stored and the blue image button is marked.
		editor.putString("incar_mode_choose_trigger", currentlySelectedTrigger).commit();
		setCheckedUnchecked();
		setIncarPreferencesDisplayed(indexOfCurrentTrigger);
	}
	
	private void setIncarPreferencesDisplayed(int indexOfCurrentTrigger)
	{
		// Only the bluetooth and magnet constants show the footer button. Any other index hides it
		// and leaves the footer listener untouched.
		switch (indexOfCurrentTrigger) {
		case TriggerConstants.SOURCE_TYPE_BLUETOOTH: // bluetooth
			btnHelp.setVisibility(View.VISIBLE);
			btnHelp.setText("BT");
			
			// A new listener replaces the previous one each time. "BT" is both the visible label
			// and the key FooterClickListener checks.
			FooterClickListener fcl = new FooterClickListener(this, "BT");
			
			btnHelp.setOnClickListener(fcl);
			break;
		
		case TriggerConstants.SOURCE_TYPE_MAGNETS: // magnet
			btnHelp.setVisibility(View.VISIBLE);
			btnHelp.setText(getString(R.string.prefs_choose_incar_trigger_magnet));
			
			// The "magnet" key makes FooterClickListener open the threshold screen instead of the
			// bluetooth chooser.
			fcl = new FooterClickListener(this, "magnet");
			
			btnHelp.setOnClickListener(fcl);
			break;
			
		default: // nfc or none
			btnHelp.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the bluetooth chooser's request code is handled, and results for any other request
		// code are ignored.
		switch (requestCode) {
		case TriggerConstants.ACTIVITY_RESULT_CODE_BT:
			// result from BluetoothTrigger: store the chosen device and reset the bluetooth loops
			if (resultCode == RESULT_OK) {
				// Result keys are built as the package name followed by the TriggerConstants
				// suffix.
				String deviceName = data.getStringExtra(getApplicationContext().getPackageName()+TriggerConstants.EXTRA_DEVICE_NAME);
				String deviceAddress = data.getStringExtra(getApplicationContext().getPackageName()+TriggerConstants.EXTRA_DEVICE_ADDRESS);

				defaultSharedPreferences.edit().putString("incar_mode_bluetooth_chooser_name", deviceName).commit();
				defaultSharedPreferences.edit().putString("incar_mode_bluetooth_chooser", deviceAddress).commit();

				// After a new device is stored, this broadcast asks the trigger service to reset
				// its bluetooth loops.
				Intent commandBluetoothService = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
				commandBluetoothService.putExtra(getApplicationContext().getPackageName()+".EXTRA_RESET_BLUETOOTH_LOOPS", true);
				sendBroadcast(commandBluetoothService);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// tell the services we're in the app
		Intent commandService = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		// This is the same EXTRA_IN_APP key that NfcSilentDetector's receiver reads from its
		// status reply.
		commandService.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true);
		sendBroadcast(commandService);

		// get the bluetooth status
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without bluetooth, and in that case
		// bluetoothEnabled keeps its previous value, which starts as false.
		if (bluetoothAdapter != null)
		{
			bluetoothEnabled = bluetoothAdapter.isEnabled();
		}
	}
	
	/**
	 * Handles footer button 2 for the bluetooth or magnet setup, chosen by sourceType, and acts
	 * only on the footer_btn_2 id while the activity is still referenced.
	 */
	private static class FooterClickListener implements View.OnClickListener {
		
		private WeakReference<SelectInCarTrigger> sict;
		private String sourceType = "";

		public FooterClickListener(SelectInCarTrigger sict, String sourceType) {
			this.sict = new WeakReference<SelectInCarTrigger>(sict);
			this.sourceType = sourceType;
		}

		@Override
		public void onClick(View v) {
			if (sict.get() != null)
			{
				SelectInCarTrigger activity = sict.get();
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				if (v.getId() == R.id.footer_btn_2) {
					
					if (sourceType.equals("BT"))
					{
						// bluetoothEnabled is the value cached at the last onResume. Because
						// onResume runs again when the enable dialog closes, the next tap after
						// enabling opens the device chooser.
						if(activity.bluetoothEnabled){
							activity.startActivityForResult(new Intent(activity.getApplicationContext(), BluetoothTrigger.class),
									TriggerConstants.ACTIVITY_RESULT_CODE_BT);
						} else {
							BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							if (bluetoothAdapter != null)
							{
								if (!bluetoothAdapter.isEnabled())
								{
								  Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								  // The enable request is sent only when the adapter exists and is
								  // really off, which also covers a cached flag that is out of
								  // date.
								  activity.startActivityForResult(enableBtIntent, 2);
								}	
							}
						}
					} else if (sourceType.equals("magnet"))
					{
						activity.startActivity(new Intent(activity.getApplicationContext(), SetMagnetTreshold.class));
					}				
				} 
			}
		}
	}

	/**
	 * Maps each row's text button and image button to the same trigger. For example, the third
	 * row's buttons both call startTrigger("2").
	 */
	private static class ClickListener implements View.OnClickListener
	{
		private WeakReference<SelectInCarTrigger> sict;

		public ClickListener(SelectInCarTrigger sict)
		{
			this.sict = new WeakReference<SelectInCarTrigger>(sict);
		}

		@Override
		public void onClick(View v) {
			if (sict.get() != null)
			{
				SelectInCarTrigger activity = sict.get();
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				if (v.getId() == R.id.layout_four_button_settings_0){
					activity.startTrigger("-1");
					activity.setIncarPreferencesDisplayed(-1);
				} else if (v.getId() == R.id.layout_four_button_settings_0_ib){
					activity.startTrigger("-1");
					activity.setIncarPreferencesDisplayed(-1);
				}else if (v.getId() == R.id.layout_four_button_settings_1){
					activity.startTrigger("1");
					activity.setIncarPreferencesDisplayed(1);
				} else if (v.getId() == R.id.layout_four_button_settings_1_ib){
					activity.startTrigger("1");
					activity.setIncarPreferencesDisplayed(1);
				}else if (v.getId() == R.id.layout_four_button_settings_2){
					activity.startTrigger("2");
					activity.setIncarPreferencesDisplayed(2);
				} else if (v.getId() == R.id.layout_four_button_settings_2_ib){
					activity.startTrigger("2");
					activity.setIncarPreferencesDisplayed(2);
				}else if (v.getId() == R.id.layout_four_button_settings_3){
					activity.startTrigger("3");
					activity.setIncarPreferencesDisplayed(3); 
				} else if (v.getId() == R.id.layout_four_button_settings_3_ib){
					activity.startTrigger("3");
					activity.setIncarPreferencesDisplayed(3); 
				}
			}
			
		}}

}
