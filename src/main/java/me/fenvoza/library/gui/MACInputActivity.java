/*
 * Lets the user enter or pick a Bluetooth device address for one of several sensor types, chosen
 * by the integer extra mac_input_mode. The address is stored in the default shared preferences
 * under one key per type. onCreate fills the field from the stored value, then sets up either the
 * system soft keyboard with a footer OK button or the in-app SmsKeyboard with a done key,
 * depending on a preference. For modes 0 and 1 it also starts a Bluetooth low energy scan, and a
 * found device's address is written into the field, which stops the scan. The OK button and the
 * done key both save the field, log an analytics event for mode 0 if allowed, broadcast a
 * stop-services command and finish.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import me.fenvoza.simplephone.fourbutton.SmsKeyboard;
import si.torvenia.simplephone.library.R;

/**
 * The NewApi lint check is suppressed class-wide; each LE scan call is instead guarded at runtime
 * by an SDK_INT check against Jelly Bean MR2.
 */
@SuppressLint("NewApi")
public class MACInputActivity extends MainPhoneActivity
{

    private SmsKeyboard keyboard;
    private TextView macText;
    private EditText etMac;

    private SharedPreferences defaultSharedPrefs;
    private HeaderBar header;
    /**
     * Sensor type from the mac_input_mode extra. Values 0 to 4 each pick a preference key, and any
     * other value falls back to the mode 0 key. Only modes 0 and 1 start the LE scan.
     */
    private int mode;
    /**
     * Read from show_help, default true, and passed to each help long-click listener on the in-app
     * keyboard.
     */
    private boolean showHelp = true;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_mac);
        // A missing mac_input_mode key gives mode 0.
        mode = getIntent().getExtras().getInt("mac_input_mode", 0);
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        showHelp = defaultSharedPrefs.getBoolean("show_help", true);

        header = new HeaderBar(findViewById(R.id.header_root));
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setTitle(getResources().getString(R.string.mac_input_header).toUpperCase(Locale.getDefault()));

        macText = ((TextView) findViewById(R.id.tv_mac_title));
        etMac = ((EditText) findViewById(R.id.et_enter_mac));

		// The same mode-to-key mapping appears in KeyboardDoneClickListener and saveMac; all three
		// must match, or the value saved would differ from the one loaded here.
		String id = "me.fenvoza.simplephone.library.sensors.peers_mac";
		switch (mode) 
		{
		case 0:
			id = "me.fenvoza.simplephone.library.sensors.peers_mac";
			break;
		case 1:
			id = "me.fenvoza.simplephone.library.sensors.lehr_mac";
			break;
		case 2:
			id = "me.fenvoza.simplephone.library.sensors.bh3_mac";
			break;
		case 3:
			id = "me.fenvoza.simplephone.library.sensors.mytech_mac";
			break;
		case 4:
			id = "me.fenvoza.simplephone.library.sensors.glucose_mac";
			break;

		default:
			break;
		}

        // Starts empty when nothing has been stored yet for this sensor.
        etMac.setText(defaultSharedPrefs.getString(id, ""));
        // The preference defaults to false, so the in-app keyboard is used unless the flag was
        // set.
        if (defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", false))
        {
            // raw keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            ((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);
            // The footer is shown only in this branch, and it shares the screen with the message
            // area by layout weight.
            LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);
            LinearLayout smsBody = (LinearLayout) findViewById(R.id.smsbody);
            LinearLayout.LayoutParams parms;
            LinearLayout.LayoutParams parmsTop;

            // Landscape splits the width (zero width plus weight) and portrait splits the height;
            // weights 1 and 2 give the body two thirds of the space and the footer one third.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                parmsTop = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
            }
            else
            {
                parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
                parmsTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f);
            }
            footer.setLayoutParams(parms);
            smsBody.setLayoutParams(parmsTop);

            // Footer button index 2 becomes the OK button that saves the address.
            Footer foot = new Footer(this);
            foot.setLineInvisible(0);

            Button okBtn = foot.getButton(2);
            okBtn.setText(R.string.ok);

            // saveMac is a field initializer, which runs when the object is constructed, so it is
            // already set when onCreate runs.
            okBtn.setOnClickListener(saveMac);

        }
        else
        {// keyboard
            // The keyboard is bound to the address field by view id; savedInstanceState is null on
            // a first launch.
            keyboard = new SmsKeyboard(this, R.id.et_enter_mac);
            keyboard.init();
            keyboard.setDoneListener(new KeyboardDoneClickListener(MACInputActivity.this));
            keyboard.setCounterEnabled(true);
            keyboard.restoreState(savedInstanceState);

            // Row 2 holds the control keys. Column 3 is a special image key, recoloured green with
            // a check mark to act as the commit key.
            SmsKeyboard.KeyButton[][] buttons = keyboard.getKeys();

            ((SmsKeyboard.SpecialKey) buttons[2][3]).imageButton.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
            ((SmsKeyboard.SpecialKey) buttons[2][3]).imageButton.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));

            // A long press on each control key opens its help through PhoneDataHelper, with
            // showHelp passed along.
            buttons[2][0].button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_next,	showHelp));
            buttons[2][1].button.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_switch, showHelp));
             ((SmsKeyboard.SpecialKey)buttons[2][2]).imageButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,R.string.btn_help_sms_keyboard_space, showHelp));
             ((SmsKeyboard.SpecialKey)buttons[2][3]).imageButton.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(this,R.string.btn_help_mac_keyboard_commit, showHelp));
        }

        adjustTextSizes(findViewById(R.id.create_mac_root));

        // Below API 18 the LE scan API is absent, so for modes 0 and 1 the screen shows a toast
        // and closes without saving anything.
        if(mode == 0 || mode == 1)
        {
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	        	findLEDevice();
	        else
	        {	        	
		    	Toast.makeText(this, "API level to low for Bluetooth low energy", Toast.LENGTH_SHORT).show();
		    	finish();
	        }
        }
        
    }

	@SuppressLint("NewApi")
	private void findLEDevice() 
	{
		// With the LE feature, the adapter comes from BluetoothManager; otherwise the default
		// adapter is used.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
	    {
	        final BluetoothManager bluetoothManager =
	                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        mBtAdapter = bluetoothManager.getAdapter();
	    } 
	    else 
	    {
	        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	    }
		// The callback is kept in a field so that onDestroy and UiRunnable can stop this same
		// scan.
		mLeScanCallback =
	            new BluetoothAdapter.LeScanCallback() 
	    {

	        @Override
	        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) 
	        {
	        	// LE scan callbacks may arrive off the UI thread, so the address is handed to
	        	// UiRunnable, which touches the view on the UI thread.
	        	runOnUiThread(new UiRunnable(device.getAddress()));

	        }
	    };
	    
	    // Without Bluetooth there is no adapter: the address is typed by hand.
	    if (mBtAdapter != null)
	    	mBtAdapter.startLeScan(mLeScanCallback);
	}

    /**
     * Static with a weak reference so that the keyboard holding this listener does not keep the
     * activity alive; if the activity is gone, the click does nothing.
     */
    private static class KeyboardDoneClickListener implements SmsKeyboard.DoneListener
    {
        private WeakReference<MACInputActivity> activityRef;

        public KeyboardDoneClickListener(MACInputActivity activity)
        {
            activityRef = new WeakReference<MACInputActivity>(activity);
        }

        @Override
        public void onDoneClick()
        {
            MACInputActivity activity = activityRef.get();
            if (activity != null)
            {
                Log.d("SimplePhone", "onDone click");
                SharedPreferences.Editor ed = activity.defaultSharedPrefs.edit();
        		String id = "me.fenvoza.simplephone.library.sensors.peers_mac";
        		switch (activity.mode) 
        		{
        		case 0:
        			id = "me.fenvoza.simplephone.library.sensors.peers_mac";
        			break;
        		case 1:
        			id = "me.fenvoza.simplephone.library.sensors.lehr_mac";
        			break;
        		case 2:
        			id = "me.fenvoza.simplephone.library.sensors.bh3_mac";
        			break;
        		case 3:
        			id = "me.fenvoza.simplephone.library.sensors.mytech_mac";
        			break;
    			case 4:
    				id = "me.fenvoza.simplephone.library.sensors.glucose_mac";
    				break;

    			default:
    				break;
        		}
                ed.putString(id, activity.etMac.getText().toString());
                // commit writes synchronously, so the address is stored before the broadcast and
                // finish below.
                ed.commit();

                
				try 
				{
					// Analytics defaults to on, and only mode 0 is logged, with the entered
					// address as the label. Any exception from the tracker is caught, so saving
					// and closing still happen.
					boolean analytics = activity.defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.allow_google_analytics", true);
					if(analytics && activity.mode == 0)
					{
						((MyApplication) activity.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER)
				        .send(new HitBuilders.EventBuilder()
			            .setCategory(activity.getString(R.string.analytics_peers_category))
			            .setAction(activity.getString(R.string.analytics_peers_action))
			            .setLabel(activity.etMac.getText().toString())
			            .build());
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
                
                // Sent only after the commit, so the new address is already stored when the stop
                // command goes out.
                Intent intent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
        		intent.putExtra("si.torvenia.senseview.ConnectServiceCommandType","si.torvenia.senseview.CommandStopServices");
        		activity.sendBroadcast(intent);
        		
                activity.finish();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // keyboard is null when the system keyboard is used, so the counter is re-enabled only for
        // the in-app keyboard.
        if (keyboard != null) keyboard.setCounterEnabled(true);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops only a scan that can have run: the callback exists once findLEDevice ran, and the
        // adapter is non-null only if Bluetooth exists.
        if(mLeScanCallback != null && mBtAdapter !=null)
	    {
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
		    	mBtAdapter.stopLeScan(mLeScanCallback);
			}
	    }
        unbindDrawables(findViewById(R.id.create_mac_root));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the in-app keyboard has state to save; the title text is kept under the key macText
        // with it.
        if (keyboard != null)
        {
            // saveState returns the bundle to use, which replaces outState before the superclass
            // adds its own state.
            outState = keyboard.saveState(outState);
            outState.putString("macText", macText.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        // The menu key is consumed here; every other key goes to the default handling.
        case KeyEvent.KEYCODE_MENU:
            // do nothing
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Used by the OK button in system-keyboard mode. It follows the same steps as
	 * KeyboardDoneClickListener but reads the activity fields directly.
	 */
	private View.OnClickListener saveMac = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			Log.d("SimplePhone", "onDone click 2.0");
			SharedPreferences.Editor ed = defaultSharedPrefs.edit();
			String id = "me.fenvoza.simplephone.library.sensors.peers_mac";
			switch (mode) 
			{
			case 0:
				id = "me.fenvoza.simplephone.library.sensors.peers_mac";
				break;
			case 1:
				id = "me.fenvoza.simplephone.library.sensors.lehr_mac";
				break;
			case 2:
				id = "me.fenvoza.simplephone.library.sensors.bh3_mac";
				break;
			case 3:
				id = "me.fenvoza.simplephone.library.sensors.mytech_mac";
				break;
			case 4:
				id = "me.fenvoza.simplephone.library.sensors.glucose_mac";
				break;

			default:
				break;
			}
            ed.putString(id, etMac.getText().toString());
            ed.commit();
			
			try
			{
				boolean analytics = defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.allow_google_analytics", true);
				if(analytics && mode == 0)
				{
					((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER)
			        .send(new HitBuilders.EventBuilder()
		            .setCategory(getString(R.string.analytics_peers_category))
		            .setAction(getString(R.string.analytics_peers_action))
		            .setLabel(etMac.getText().toString())
		            .build());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			Intent intent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
    		intent.putExtra("si.torvenia.senseview.ConnectServiceCommandType","si.torvenia.senseview.CommandStopServices");
    		sendBroadcast(intent);
            
			finish();
		}
	};

	private BluetoothAdapter mBtAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    
	/**
	 * A non-static inner class, so it can reach etMac and the scan fields without a reference
	 * field.
	 */
	private class UiRunnable implements Runnable
	{
		private String deviceAddress;
		
		public UiRunnable(String deviceAddress)
		{
			this.deviceAddress = deviceAddress;
		}
		
		@Override
		public void run()
		{
			// Each run overwrites the field with the scanned address, and then the scan is stopped
			// so no further devices are found.
			etMac.setText("" + deviceAddress);
			if(mLeScanCallback != null && mBtAdapter !=null)
			{
		    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
			    	mBtAdapter.stopLeScan(mLeScanCallback);
				}
			}			
		}
		
	}

}
