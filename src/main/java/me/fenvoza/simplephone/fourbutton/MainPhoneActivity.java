/*
 * Base activity whose lifecycle callbacks drive app-wide behaviour: analytics reporting,
 * broadcasts telling a trigger service whether the user is inside the app, an inactivity countdown
 * that returns to the launcher, a receiver that shows toasts on request, and a loop that keeps the
 * status bar collapsed while the window lacks focus. Menu and back keys lead to a menu that may be
 * password protected, and the menu's result can close a whole chain of screens. It also starts
 * external sensor collection services and a data transfer service, optionally after registering a
 * session with a server. Static helpers handle text sizing, drawable cleanup and reading files.
 * Most settings come from default SharedPreferences kept in a static field that every instance
 * shares.
 */
package me.fenvoza.simplephone.fourbutton;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import me.fenvoza.library.communication.AsyncSslCall;
import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.LibConstants;
import me.fenvoza.library.gui.MyApplication;
import me.fenvoza.library.gui.SetTheme;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.torvenia.senseview.library.SenseViewServiceAndroid;
import si.torvenia.simplephone.library.R;

/**
 * Subclasses inherit all of this lifecycle handling; several checks use
 * getClass().getSimpleName(), so a runtime subclass named HomeLauncher is handled differently from
 * the rest.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPhoneActivity extends Activity {
	/**
	 * Created lazily in collapseNow and then reused, so every collapse attempt is posted to the
	 * same handler.
	 */
	Handler collapseNotificationHandler;

	/**
	 * currentFocus mirrors the last onWindowFocusChanged value; isPaused is true from the end of
	 * onPause until the end of onResume. The collapse loop keeps going only while both are false.
	 */
	protected boolean currentFocus, isPaused;
	
	/**
	 * Base URL to which the registration path is appended in startMeasurementsForItaly.
	 */
	public String sensordataServer = "https://s1.server.example/";
	public String rabbitServer;
	
	private MessageAPI editSettingsAPI;
	
    public static AudioManager audioManager;
    /**
     * Static, so one preferences object is shared by every instance and by the static helpers;
     * onCreate assigns it, and adjustTextSizes fills it itself when it is still null.
     */
    private static SharedPreferences default_preferences;
    /**
     * Public static handles that this class only reads; enableAdvancedSetup and
     * setSettingsBackToPrevious skip a device when its handle is null.
     */
    public static BluetoothAdapter mBluetoothAdapter;
    public static WifiManager wifiManager;
    
    private OrientationEventListener orientationListener;
    /**
     * Both hold Configuration.ORIENTATION_* values; previousOrientation records the orientation
     * reached when orientationChanged was raised, so the listener can clear the flag once the
     * device turns away from it.
     */
    private int previousOrientation = 0;
    private int currentOrientation = 0;
    /**
     * Raised by the orientation listener on the first real rotation; cleared on rotating back, on
     * a configuration change and in onPause.
     */
    protected boolean orientationChanged = false;
    public long lastInteractionTime = 0;
    /**
     * True from the moment this activity starts another screen or finishes; reset to false in
     * onResume.
     */
    protected boolean navigatingThroughApp = false;

	/**
	 * Overwritten in onCreate from a preference; gates tracker creation and the activity-start
	 * report.
	 */
	private boolean analytics = true;

	/** XML location on external storage */
	public String xmlLocation = "/testExport/";
	public String unlockedXML = "";
	public long unlockXMLTime = -1;
	
	private static final String TAG = "SimplePhoneActivity";
	private static final int CANCEL_MONITORING_TIME = 30000;
	private static final int THRESHOLD = 30;

	private Handler cancelMonitoringHandler = new Handler();
	private Runnable cancelMonitoringRunnable;
    private ToastReceiver toastReceiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned on every onCreate, so the static field always refers to the application's
		// default preferences before any other lifecycle method reads it.
		default_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// onCreate runs once per instance, so the relative folder is prefixed exactly once, giving
		// the external storage root followed by /testExport/.
		xmlLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + xmlLocation;
		
		/* disable sending data if user choose so */
		analytics = default_preferences.getBoolean("me.fenvoza.simplephonelibrary.allow_google_analytics", true);
		// Only the tracker is requested here; the actual reporting happens in onStart under the
		// same flag.
		if(analytics){
			// Get tracker.
			((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		}
		
		/* set theme settings every time you activity launches. This way you will update theme settings
		 * if it is changed during application use and you will make sure that for new activity current theme settings applies  
		 */
		SetTheme.getAllAttrs(getResources(), getPackageName());
		
        // Maps raw degrees to portrait or landscape and raises orientationChanged on the first
        // real rotation. Readings outside both ranges, including -1 when the device lies flat,
        // leave currentOrientation unchanged. Example starting in portrait: 90 degrees gives
        // landscape, which differs from a non-zero last value, so the flag is set and
        // previousOrientation becomes landscape. Turning back to 0 gives portrait, which differs
        // from previousOrientation, so the flag is cleared.
        orientationListener = new OrientationEventListener(getApplicationContext(),SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
            	int lastCurrentOrientation = currentOrientation;
            	
                if (isLandscape(orientation)) {
                    currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
                }else if (isPortrait(orientation)) {
                	currentOrientation = Configuration.ORIENTATION_PORTRAIT;
                }
                
                /** value of 0 for orientation == default value where onOrientationChanged wasn't called
                 * and we are in default orientation */
                if(lastCurrentOrientation != currentOrientation && lastCurrentOrientation != 0 && !orientationChanged){
                	orientationChanged = true;
                	previousOrientation = currentOrientation;
                }

                // Runs after the block above, so on the reading that raised the flag
                // previousOrientation equals currentOrientation and the flag survives; only a
                // later reading of the other orientation clears it.
                if(previousOrientation != currentOrientation && orientationChanged)
                	orientationChanged = false;

            }
        };
        
        // Seeds the listener's starting value from the current configuration; the listener is only
        // enabled in onResume, so no reading arrives before this.
        currentOrientation = getResources().getConfiguration().orientation;
		
		// Keeps the soft keyboard hidden whenever this window takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Activity visible to user
		if(analytics){
			// Paired with reportActivityStop in onStop.
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}
	
	@Override
	protected void onResume() {
		// Cleared each time the screen returns to the foreground; startActivity,
		// startActivityForResult and finish set it again.
		navigatingThroughApp = false;
		
		super.onResume();
		
		// Both preference values default to true when nothing has been stored.
		PhoneDataHelper.updateCarerMode(this, default_preferences.getBoolean("me.fenvoza.simplephonesoundontouch_on_off", true));
		PhoneDataHelper.updateContactMode(this, default_preferences.getBoolean("me.fenvoza.simplephonevibrateontouch_on_off", true));
		
		/** Tell to inCarService that we are in app */
		broadcastStillInApp(getApplicationContext());
		
        /** Detect orientation change*/
        orientationListener.enable();
        
        /** Restart the disconnect timer */
    	if(this.getPackageName().startsWith("me.fenvoza.simplephone") && !this.getClass().getSimpleName().equals("HomeLauncher")){
    		// getPackageName and getClass are evaluated on the running subclass, so neither a
    		// HomeLauncher subclass nor a package outside the prefix ever gets an inactivity
    		// countdown.
    		resetDisconnectTimer();
    	}
    	
    	/** advanced setup is only run in application mode 1 */
    	int appType = default_preferences.getInt("toggle_application_mode", -1);
    	// An unset preference reads as -1, so advanced setup runs only when mode 1 was explicitly
    	// stored.
    	if(appType == 1)
    		enableAdvancedSetup();
		// The collapse loop checks this flag before every retry.
		isPaused = false;

        // A new receiver is created and registered on every resume and unregistered in onPause, so
        // toasts are only shown while the screen is in the foreground.
        toastReceiver = new ToastReceiver(this);
        registerReceiver(toastReceiver, new IntentFilter("me.fenvoza.simplephone.library.createCustomToastBroadcast"));
    }
    
	/**
	 * Builds the stop-all-services runnable at most once; later calls keep the existing instance.
	 * The runnable broadcasts the same stop command that onActivityResult sends on exit.
	 */
	private void setupCancelMonitoringRunnable() {
		if (cancelMonitoringRunnable == null) {
			cancelMonitoringRunnable = new Runnable() {
				
				@Override
				public void run() {
					Intent disableBTBeaconsIntent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
					disableBTBeaconsIntent.putExtra("si.torvenia.senseview.ConnectServiceCommandType","si.torvenia.senseview.CommandStopServices");
					Log.i(TAG, "stopping all SenseView services!!!!!!!!");
					getApplicationContext().sendBroadcast(disableBTBeaconsIntent);
	
				}
			};
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
        // Unregister broadcast listener
        if (toastReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered; catching it lets
            // onPause still reach the out-of-app broadcast and the orientation cleanup.
            try {
                unregisterReceiver(toastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    	if(editSettingsAPI != null){
    		try {
    			editSettingsAPI.unregister();
    			// Cleared only after a successful unregister; if unregister throws, the field
    			// keeps its reference and the next onPause tries again.
    			editSettingsAPI = null;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
		/** Tell to inCarService that we are out of app */
		broadcastOutOfApp(getApplicationContext());
		
		// A rotation seen before pausing does not carry over to the next resume, and the listener
		// delivers no readings until onResume enables it again.
		orientationChanged = false;
		orientationListener.disable();
		isPaused = true;
	}
	
	@Override
	public void finish() {
		// Set before super.finish, so the flag already reads true while the activity is shutting
		// down.
		navigatingThroughApp = true;
		super.finish();
	}
	
	/**
	 * Reads line by line and rejoins the lines with "\n", so "a\r\nb" becomes "a\nb\n": line
	 * endings are normalised, non-empty input always ends with a newline, and an empty stream
	 * yields "". The reader uses the platform default charset, and closing it also closes the
	 * given stream.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder out = new StringBuilder();

		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line).append("\n");
		}
		reader.close();

		return out.toString();
	}

	/**
	 * Returns the whole file through convertStreamToString; a missing file makes the
	 * FileInputStream constructor throw FileNotFoundException, which reaches the caller as an
	 * IOException.
	 */
	static public String getStringFromFile(String filePath) throws IOException {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		//Make sure you close all streams.
		fin.close();
		return ret;
	}

	/**
	 * Registers a measurement session once, then starts the sensor services with it. A stored id
	 * of -1 means there is no session yet. Registration is tried only when the rabbit preference
	 * is on and both credentials are stored; otherwise -1 is passed on to the services. The id is
	 * kept as an int preference and widened to long.
	 */
	private long startMeasurementsForItaly(String[] sensorList) {
		long sessionId = default_preferences.getInt(getString(R.string.preference_key_sensordata_session_id), -1);
		boolean useRabbit = default_preferences.getBoolean(getString(R.string.preference_key_use_rabbit), false);

		Log.i(TAG, "sarting measuring");
		if (sessionId == -1) {


			String rabbitUsername = default_preferences.getString("me.fenvoza.simplephone.library.rabbit.username", null);
			String rabbitPassword = default_preferences.getString("me.fenvoza.simplephone.library.rabbit.password", null);

			if (useRabbit && rabbitPassword != null && rabbitUsername != null) {
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
				postParameters.add(new BasicNameValuePair("username", rabbitUsername));
				postParameters.add(new BasicNameValuePair("password", rabbitPassword));
				postParameters.add(new BasicNameValuePair("database", "sensordata"));

				String rootCertName = "iotool_io.crt";
				String bksKeyStoreName = "iotool_ioTrustStorePKCS12";
				String bksKeyStorePass = "<keystore-password>";

				AsyncSslCall regJob = new AsyncSslCall(bksKeyStorePass, rootCertName, bksKeyStoreName, sensordataServer + "android/register.php", postParameters, getApplicationContext());

				try {
					// execute().get() waits for the network task to finish, so this method
					// continues only after registration has completed or failed.
					String ret = (String) regJob.execute().get();

					// A reply such as "success:42" is split on the colon and 42 becomes the
					// session id; a null or other reply leaves sessionId at -1.
					if (ret != null && ret.startsWith("success")) {
						int registeredSessionId = Integer.parseInt(ret.split(":")[1]);

						SharedPreferences.Editor editor = default_preferences.edit();
						editor.putInt(getString(R.string.preference_key_sensordata_session_id), registeredSessionId);
						// commit writes synchronously, so the id is persisted before the services
						// start and later calls skip registration.
						editor.commit();
						sessionId = registeredSessionId;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}

		}

		startSensViewServicesForSensors(sensorList, sessionId);

		return sessionId;
	}


	/**
	 * Sorts each sensor name into a per-device list by its @ suffix, then starts one collection
	 * service per non-empty list. Each service gets one boolean extra per sensor, keyed by the
	 * fixed prefix plus the full name; for example, "HR@ZephyrBioHarness" goes to the BioHarness
	 * list and switches on that key. Names without a known suffix are only logged, but the whole
	 * array still goes to the data transfer service. That service is started every time, even when
	 * no list got an entry.
	 */
	private void startSensViewServicesForSensors(String[] mSensorList, long sessionId) {
		LinkedList<String> bhSensorList = new LinkedList<String>();
		LinkedList<String> bpSensorList = new LinkedList<String>();
		LinkedList<String> peersSensorList = new LinkedList<String>();
		LinkedList<String> mghSensorList = new LinkedList<String>();
		LinkedList<String> androidSensorList = new LinkedList<String>();

		for (String sensor : mSensorList) {
			Log.i(TAG, "adding sensor:"+sensor);
			if (sensor.endsWith("@MyGlucoHealth")) {

				Log.i(TAG, "adding MGH sensor:"+sensor);
				mghSensorList.add("si.torvenia.senseview.Data"+sensor);
			} else if (sensor.endsWith("@MytechBloodPressure")) {

				Log.i(TAG, "adding MYT sensor:"+sensor);
				bpSensorList.add("si.torvenia.senseview.Data"+sensor);
			} else if (sensor.endsWith("@ZephyrBioHarness")) {

				Log.i(TAG, "adding ZEP sensor:"+sensor);
				bhSensorList.add("si.torvenia.senseview.Data"+sensor);
			} else if (sensor.endsWith("@ActivePERS")) {

				Log.i(TAG, "adding BCN sensor:"+sensor);
				peersSensorList.add("si.torvenia.senseview.Data"+sensor);
			} else if (sensor.endsWith("@Android")) {

				Log.i(TAG, "adding AND sensor:"+sensor);
				androidSensorList.add("si.torvenia.senseview.Data"+sensor);
			} else {

				Log.i(TAG, "misfit sensor:"+sensor);
			}
		}

		// Each device service gets the address stored for its device, or the default string when
		// none is stored.
		String glucoseMAC = default_preferences.getString("me.fenvoza.simplephone.library.sensors.glucose_mac", "00:00:00:00:00:00");
		String mytechMAC = default_preferences.getString("me.fenvoza.simplephone.library.sensors.mytech_mac", "00:00:00:00:00:00");
		String bh3MAC= default_preferences.getString("me.fenvoza.simplephone.library.sensors.bh3_mac", "00:00:00:00:00:00");
		String apersMAC = default_preferences.getString("me.fenvoza.simplephone.library.sensors.peers_mac", "00:00:00:00:00:00");

    	// start SenseView Services:
    	// MyGlucoHealth Service:
    	if (mghSensorList != null && !mghSensorList.isEmpty()) {
	    	Intent startSenseViewCommand = new Intent();
	    	startSenseViewCommand.setClassName("si.torvenia.senseview.servicemyglucohealth","si.torvenia.senseview.servicemyglucohealth.SenseViewServiceMyGlucoHealth");
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.MACAddressExtra", glucoseMAC);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.FileDirExtra","SeniorsPhone");
	    	for (String collectorIntent : mghSensorList) {
	        	startSenseViewCommand.putExtra(collectorIntent, true);
	    	}
	    	startService(startSenseViewCommand);
    	}
    	if (bpSensorList != null && !bpSensorList.isEmpty()) {
	    	Intent startSenseViewCommand = new Intent();
	    	startSenseViewCommand.setClassName("si.torvenia.senseview.servicemytech","si.torvenia.senseview.servicemytech.SenseViewServiceMytech");
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.MACAddressExtra", mytechMAC);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.FileDirExtra","SeniorsPhone");
	    	for (String collectorIntent : bpSensorList) {
	        	startSenseViewCommand.putExtra(collectorIntent, true);
	    	}
	    	startService(startSenseViewCommand);
    	}
    	if (bhSensorList != null && !bhSensorList.isEmpty()) {
	    	Intent startSenseViewCommand = new Intent();
	    	startSenseViewCommand.setClassName("si.torvenia.senseview.servicezephyr","si.torvenia.senseview.servicezephyr.SenseViewServiceZephyrBioHarness");
	    	Log.w(TAG, "bh3 mac:"+bh3MAC);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.MACAddressExtra", bh3MAC);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.FileDirExtra","SeniorsPhone");
	    	for (String collectorIntent : bhSensorList) {
	    		startSenseViewCommand.putExtra(collectorIntent, true);
	    	}
	    	Log.v(TAG, "starting bh3 service");
	    	startService(startSenseViewCommand);
    	}
    	if (peersSensorList != null && !peersSensorList.isEmpty()) {
	    	Intent startSenseViewCommand = new Intent();
	    	// This service receives its address under a different extra key from the other device
	    	// services.
	    	startSenseViewCommand.setClassName("si.torvenia.senseview.serviceblebeacons","si.torvenia.senseview.serviceblebeacons.SenseViewServiceBLEBeacons");
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.MACAddressExtraAPR", apersMAC);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.FileDirExtra","SeniorsPhone");
	    	for (String collectorIntent : peersSensorList) {
	        	startSenseViewCommand.putExtra(collectorIntent, true);
	    	}
	    	startService(startSenseViewCommand);
    	}
    	if(androidSensorList != null && !androidSensorList.isEmpty()) {
	    	Log.v(TAG, "starting android service");
	    	// Unlike the others, this service is addressed by a class in this app rather than by
	    	// package and class name, and it gets fixed microphone settings as strings.
	    	Intent startSenseViewCommand = new Intent(this, SenseViewServiceAndroid.class);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.WifiMac", "00:00:00:00:00:00");
			startSenseViewCommand.putExtra("si.torvenia.senseview.BTMac", "00:00:00:00:00:00");
			startSenseViewCommand.putExtra("si.torvenia.senseview.MicThreshold", "5");
			startSenseViewCommand.putExtra("si.torvenia.senseview.MicInactivity", "30");
			startSenseViewCommand.putExtra("si.torvenia.senseview.MicAudioCodec", "0");
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
	    	startSenseViewCommand.putExtra("si.torvenia.senseview.FileDirExtra","SeniorsPhone");
	    	for (String collectorIntent : androidSensorList) {
	    		startSenseViewCommand.putExtra(collectorIntent, true);
	    	}
	    	startService(startSenseViewCommand);
    	}
    	// SenseView Data Transfer Service:
    	Intent startSenseViewCommand = new Intent();
    	startSenseViewCommand.setClassName("si.torvenia.senseview.servicedatatransfer","si.torvenia.senseview.servicedatatransfer.SenseViewServiceSendData");

    	startSenseViewCommand.putExtra("si.torvenia.senseview.FileDirExtra","SeniorsPhone");
    	// get Android BT MAC as unique device ID for server:
    	startSenseViewCommand.putExtra("si.torvenia.senseview.MACAddressExtra", BluetoothAdapter.getDefaultAdapter().getAddress());
    	startSenseViewCommand.putExtra("si.torvenia.senseview.SendListExtra", mSensorList);
    	startSenseViewCommand.putExtra("si.torvenia.senseview.DatabaseExtra", "sensordata");
    	// This is -1 when no session was registered.
    	startSenseViewCommand.putExtra("si.torvenia.senseview.SessionExtra", sessionId);
		startSenseViewCommand.putExtra("si.torvenia.senseview.SendIntervalExtra", 10);
		startSenseViewCommand.putExtra("si.torvenia.senseview.ZephyrMac", bh3MAC);
		startSenseViewCommand.putExtra("si.torvenia.senseview.MytechMac", mytechMAC);
    	startSenseViewCommand.putExtra("ServerUrl", "https://s1.server.example/android/");
    	startSenseViewCommand.putExtra("si.torvenia.senseview.SSLPass", "<ssl-password>");
    	startSenseViewCommand.putExtra("si.torvenia.senseview.UseSSL", true);

    	startService(startSenseViewCommand);
	}


	@Override
	public void startActivity(Intent intent) {
		// Every launch of another screen from here marks in-app navigation before delegating;
		// openMenu and openMenuSecure go through these overrides too.
		navigatingThroughApp = true;
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		navigatingThroughApp = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the menu request is handled; other request codes fall through with no action.
		switch (requestCode) {
		case LibConstants.REQUEST_EXIT_APPLICATION:
			Log.d(TAG, "LibConstants.REQUEST_EXIT_APPLICATION");
			// On exit, RESULT_APP_EXIT is passed on to this activity's own caller before
			// finishing. A caller that started this screen with the same request code therefore
			// closes too, sending the stop broadcast again.
			if(resultCode == LibConstants.RESULT_APP_EXIT){
                Log.d(TAG, "resultCode == LibConstants.RESULT_APP_EXIT");
				setResult(LibConstants.RESULT_APP_EXIT);
				Log.w(TAG, "Stopping senseView services");
				/** stop senseView */
				Intent disableBTBeaconsIntent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
				disableBTBeaconsIntent.putExtra("si.torvenia.senseview.ConnectServiceCommandType","si.torvenia.senseview.CommandStopServices");

				sendBroadcast(disableBTBeaconsIntent);
				finish();
			} else if (resultCode == LibConstants.BACK_FROM_MENU){
				finish();
			}
			break;
		}
	}
	
	/**
	 * Check if the device is held in landscape orientation.
	 */
	private boolean isLandscape(int orientation) {
	    // Landscape covers 60 to 120 and 240 to 300 degrees inclusive. Together with isPortrait
	    // this leaves gaps: for example, 45 or 180 degrees match neither, so the last
	    // classification is kept.
	    return (orientation >= (0+60) && orientation <= (90+30))
	            || (orientation >= (180+60) && orientation <= (270+30));
	}
	
	/**
	 * Check if the device is held in portrait orientation.
	 */
	private boolean isPortrait(int orientation) {
	    // Portrait covers 330 to 360 and 0 to 30 degrees; upside-down portrait around 180 is not
	    // counted as portrait.
	    return (orientation >= (270+60) && orientation <= 360)
	            || (orientation >= 0 && orientation <= (0+30));
	}
	
	/**
	 * Static so any component with a Context can send it. onResume sends true through this method,
	 * and onPause sends false through broadcastOutOfApp with the same action.
	 */
	public static void broadcastStillInApp(Context context){
		Intent intent = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		intent.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true);
		context.sendBroadcast(intent);
	}
	
	public static void broadcastOutOfApp(Context context){
		Intent intent = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		intent.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * Use this method to create nice toast
	 */
	public void createCustomToast(CharSequence toastText, int duration){
		// Inflates the shared toast layout, sets the text at size 30 in scaled pixels and centres
		// the toast vertically. The resource-id overload below differs only in keeping the default
		// toast gravity.
		LayoutInflater inflater = getLayoutInflater();

		// The root is looked up in this activity's content; when it is absent, findViewById
		// returns null and the layout is inflated without a parent.
		View layout = inflater.inflate(R.layout.simple_phone_toast, (ViewGroup) findViewById(R.id.simple_phone_toast_root));
		
		TextView toastTextView = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
		toastTextView.setTextSize(30);
		toastTextView.setText(toastText);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}
    
	/**
	 * Use this method to create nice toast from String resources
	 */
	public void createCustomToast(int toastText, int duration){
		// Same as the CharSequence version, except that the text comes from a string resource and
		// no gravity is set.
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.simple_phone_toast, (ViewGroup) findViewById(R.id.simple_phone_toast_root));
		
		TextView toastTextView = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
		toastTextView.setTextSize(30);
		toastTextView.setText(toastText);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}
	
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only for configuration changes the activity declares it handles; the orientation
        // flag is cleared whenever one arrives.
        orientationChanged = false;
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Volume keys are consumed so they never reach the default handling, and the menu key
    	// opens the menu; all other keys go to the superclass.
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			return true;
    		case KeyEvent.KEYCODE_VOLUME_DOWN: 
    			return true;
    		case KeyEvent.KEYCODE_MENU:
    			return openMenuSecure(); 
    	}
    	
    	return super.onKeyDown(keyCode, event);
	}
	
	/**
	 *  Open menu with password secure 
	 **/
    private boolean openMenuSecure() {
    	// With protection on, the password screen is opened through an action built from the
    	// package name, and the menu itself is not opened here. Either way the method returns
    	// true, so the triggering key press counts as handled.
    	if(default_preferences.getBoolean("password_protection_on_off", false) == true){
    		/** open PasswordInputActivity with extra */
    		Intent passInputIntent = new Intent(getApplicationContext().getPackageName() + ".PasswordInputActivity");
    		passInputIntent.putExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", true);
    		startActivity(passInputIntent);
    	}else{
    		openMenu();
    	}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}
	private void openMenu() {
		// The result comes back in onActivityResult under REQUEST_EXIT_APPLICATION, where the exit
		// or back-from-menu codes close this screen.
		startActivityForResult(new Intent(getApplicationContext().getPackageName() + ".Menu"), LibConstants.REQUEST_EXIT_APPLICATION);
	}
	
	
	
	/**
	 * Resets the timer completely
	 * @notice Application is still alive and only disconnect is reset
	 */
	public void resetDisconnectTimer(){
	    // Removing the pending callback first keeps a single countdown. Each call restarts the
	    // full DISCONNECT_TIMEOUT delay: a touch after 90 s of a 120 s timeout moves the return
	    // home to 120 s after that touch.
	    disconnectHandler.removeCallbacks(disconnectCallback);
	    disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
	}
	
	/**
	 * Stop callback - call before lock
	 */
	public void stopDisconnectTimer(){
	    // Called from onStop, so a screen that is no longer visible never jumps home.
	    disconnectHandler.removeCallbacks(disconnectCallback);
	}
	
    /**
     * Time without user interaction after which the activity goes back home.
     */
    public static long DISCONNECT_TIMEOUT = 120000; // 2min 
      
    /**
     * The callback consumes plain messages, but a Handler runs runnables posted with postDelayed
     * directly without passing them to the callback, so disconnectCallback still runs.
     */
    private Handler disconnectHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return true;
        }
    });

   /**
    * When the countdown ends, the public static timeout is restored to two minutes, so a value
    * changed elsewhere holds only until a countdown completes; then the screen returns to the
    * launcher.
    */
   private Runnable disconnectCallback = new Runnable() {
       @Override
       public void run() {
    	   DISCONNECT_TIMEOUT = 120000l; //2min
           goHomeMethod();
       }
   };
   
   /**
    * Every touch or key press restarts the countdown, under the same package and class check as
    * onResume.
    */
   @Override
       public void onUserInteraction(){
   			/** Restart counter for closing activity (finish) if not in Launcher Activity*/
   			if(this.getPackageName().startsWith("me.fenvoza.simplephone") && !this.getClass().getSimpleName().equals("HomeLauncher"))
   				resetDisconnectTimer();
       }
    
    @Override
    public void onStop(){
    	super.onStop();
    	// Cancelling here means the countdown runs only while the screen is visible; onResume
    	// starts it again.
    	if(this.getPackageName().startsWith("me.fenvoza.simplephone") && !this.getClass().getSimpleName().equals("HomeLauncher"))
    		stopDisconnectTimer();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    

    public void goHomeMethod(){
		// finish runs first and marks navigation. The launcher is then started through an action
		// built from the package name, with flags that clear the activities above it.
		finish();
		/** go back to launcher */
		Intent intent = new Intent(getApplicationContext().getPackageName() + ".START");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		        |Intent.FLAG_ACTIVITY_CLEAR_TASK 
		        |Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
    }
    
    /**
     * Walks the tree depth first, detaching each background drawable's callback so drawables no
     * longer point back to their views, then empties each ViewGroup after its children are done.
     * AdapterView subclasses throw UnsupportedOperationException from removeAllViews; the
     * exception is caught, and their children have already been visited. A null view does nothing.
     */
    public static void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                try {
                	((ViewGroup) view).removeAllViews();
                } catch (UnsupportedOperationException e) {
        			e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Uses R.id.textsizes_exclude as the tag key, so any TextView that carries a tag under that
     * key keeps its current size.
     */
    public static void adjustTextSizes(View view){
    	adjustTextSizes(view, R.id.textsizes_exclude);
    }

    /**
     * Recursively sets every untagged TextView, including buttons and edit fields, to 30 dp when
     * the big/small font preference is on and to 22 dp otherwise; the preference default comes
     * from a boolean resource. TextViews are never descended into, and views that are neither
     * TextView nor ViewGroup are left alone.
     */
    public static void adjustTextSizes(View view, int viewTag){
    	if (view != null) {
            if ((view instanceof TextView) && (view.getTag(viewTag) == null)) {
				// The static field may still be null when this runs before any onCreate, so it is
				// filled from the view's context.
				if(default_preferences == null){
					default_preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
				}
				
				boolean usesStandardButtons = default_preferences.getBoolean("use_big_small_font",
						view.getContext().getResources().getBoolean(R.bool.preference_default_use_big_small_font));
				if(usesStandardButtons)
            		((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				else
	            	((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            }else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                	adjustTextSizes(((ViewGroup) view).getChildAt(i), viewTag);
                }
            }
        }
    }
    
    /**
     * Method enables advanced setup
     * Highest volume
     * Set WiFi off
     * Set bluetooth on 
     * Keep screen on
     */
    public void enableAdvancedSetup(){
    	
		// Enabled unless the preference is explicitly false. Music volume goes to its maximum
		// without showing the volume UI, Bluetooth is switched on and Wi-Fi off, but only when all
		// three handles are set; keep-screen-on is applied regardless.
		if(default_preferences.getBoolean("incar_advanced_setup_on_off", true) == true){
			/** Advanced  setup*/

			if(audioManager != null && mBluetoothAdapter != null && wifiManager != null){
				/** Highest volume values */

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0 );

	            /** Turn Bluetooth ON */
	            if (mBluetoothAdapter != null)
				    if (!mBluetoothAdapter.isEnabled())
					    mBluetoothAdapter.enable();

				/** Turn Wifi OFF*/
				if(wifiManager != null)
					if(wifiManager.isWifiEnabled())
						wifiManager.setWifiEnabled(false);
			}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
    }
    
    
    /**
     * Set settings back to previous stage 
     */
    public void setSettingsBackToPrevious(){
    	// Music volume is restored from the stored value, or set to 0 if none was stored.
    	if(audioManager != null)
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, default_preferences.getInt("volume", 0), 0);
    	
    	// A missing btEnabled value reads as false, so Bluetooth is switched off in that case.
    	if(mBluetoothAdapter !=null){
    		if(default_preferences.getBoolean("btEnabled", false))
    			mBluetoothAdapter.enable();
    		else
    			mBluetoothAdapter.disable();
    	}
    	
    	// Wi-Fi is only ever switched on here; when the stored value is false or absent, nothing
    	// changes.
    	if(wifiManager != null && default_preferences.getBoolean("wifiEnabled", false))
			wifiManager.setWifiEnabled(default_preferences.getBoolean("wifiEnabled",false));
    	
    }

    @Override
    public void onBackPressed() {
    	// Back never closes the screen directly; it takes the same protected menu path as the menu
    	// key.
    	Log.d("SimplePhone","onBackPressed SimplePhoneActivity");
		openMenuSecure();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Stored before collapseNow runs, because the delayed loop reads this field on every pass.
        currentFocus=hasFocus;
        if (!hasFocus) {
            collapseNow();
        }
    }

    /**
     * shows the notification as collapsed if status bar is expandable
     */
    public void collapseNow() {
        // Works through reflection on the status bar service: after 300 ms it calls the collapse
        // method, then repeats every 100 ms while the window still lacks focus and the activity is
        // not paused. If the class or method cannot be found, the attempt is dropped without
        // retrying.
        if (collapseNotificationHandler == null)
            collapseNotificationHandler=new Handler();
        // Nothing is scheduled when the activity is paused or focus has already returned.
        if (!currentFocus && !isPaused) {
            collapseNotificationHandler.postDelayed(new Runnable()
            {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    Object statusBarService=getSystemService("statusbar");
                    Class statusbarManager = null;
                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e1) {
                        e1.printStackTrace();
                        return;
                    }
                    Method collapseMethod = null;
                    try {
                    	// JELLY_BEAN is API 16; newer releases name the method collapsePanels,
                    	// older ones collapse.
                    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                            collapseMethod = statusbarManager.getMethod("collapsePanels");
                    	else
                            collapseMethod = statusbarManager.getMethod("collapse");
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        return;
                    }
                    // setAccessible lets the reflective call go through even when the method is
                    // not public.
                    collapseMethod.setAccessible(true);
                    try {
                        collapseMethod.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    // Reposts itself until focus returns or onPause sets isPaused, so a panel that
                    // is pulled down again is closed on the next pass.
                    if (!currentFocus && !isPaused)
                            collapseNotificationHandler.postDelayed(this, 100);

                }
            },300);
        }
    }

    /**
     * Listens for the custom toast broadcast registered in onResume and shows its text extra as a
     * short toast through the activity, which it holds only through a WeakReference.
     */
    public class ToastReceiver extends BroadcastReceiver {
        private WeakReference<MainPhoneActivity> activity;

        public ToastReceiver(MainPhoneActivity activity) {
            this.activity = new WeakReference<MainPhoneActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null text, which the toast shows as empty.
            String data = intent.getStringExtra("me.fenvoza.simplephone.library.toastTextExtra");
            activity.get().createCustomToast(
                    data
                    , Toast.LENGTH_SHORT);

        }
    }

}
