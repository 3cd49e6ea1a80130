/*
 * Runs the home screen of a simplified phone: a page of four launcher buttons drawn from a saved
 * app list, a status bar with battery, signal, Wi-Fi, Bluetooth and ringer-profile icons, and a
 * one-line notification area that can show carer contacts instead. onCreate finds the views and
 * creates the listeners and receivers; onResume reloads contacts and the app list, registers the
 * receivers once, checks missed calls and unread texts, and draws the page through showAppPage.
 * Notifications pass through showMessage, which keeps persistent entries in messageQueue and
 * schedules MessageTimeout on a shared executor so that showNextMessage later moves on. The nested
 * receivers and runnables reach the activity through WeakReference and call its private methods,
 * switching to the UI thread with runOnUiThread wherever they run on executor threads.
 */
package me.fenvoza.simplephone.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selralio.android.sensemp.weather.Weather;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.fenvoza.library.communication.MessageReceiver;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.GPSMessageService;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.core.LibConstants;
import me.fenvoza.library.core.SmsAbstractReceiver;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.MyApplication;
import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.library.gui.SenseViewGraphHR;
import me.fenvoza.library.gui.SenseViewGraphPeers;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.library.gui.Splash;
import me.fenvoza.simplephone.sense.SenseDbReader;
import me.fenvoza.simplephone.util.InstallationId;
import si.torvenia.launcher.resources.R;

/**
 * Extends the four-button main activity; createCustomToast, adjustTextSizes, unbindDrawables,
 * goHomeMethod and isPaused are not declared here, so they come from that superclass.
 */
@SuppressLint({ "DefaultLocale", "NewApi" })
public class HomeLauncher
		extends
			me.fenvoza.simplephone.fourbutton.MainPhoneActivity
{
	private WeakReference<Context> contextRef;

	private PhoneSignalListener phoneStateListener;

	private ImageView batteryIcon;
	private TextView operatorText;
	private TextView infoText;
	private ImageView profileIcon;
	private ImageView wifiIcon;
	private ImageView	bluetoothIcon;

	private TelephonyManager telephony;

	private LocationManager					locationManager;
	private LinearLayout					weatherLayout;
	private Weather							weather;
	private Weather[]						buttonWeathers;
	// blinkState holds the direction of the background transition that BackgroundBlinker toggles.
	// blinkRunning stops setBlinking from starting a second blink loop. batteryCharging is kept so
	// that onWindowFocusChanged can start or stop the charge animation later.
	private boolean	dataLoaded			= false, blinkState = false, blinkRunning = false,
			batteryCharging = false;
	// hasWindowFocus decides whether the charge animation may start. blinkToggle alternates the
	// battery and signal icons in IconBlinkTimer. callActive is set only on off-hook, so the
	// end-call message appears once, when the state returns to idle. receiversRegistered pairs the
	// registration in onResume with the unregistration in onDestroy. weatherShown is true while
	// the current page has a weather slot.
	private boolean	hasWindowFocus		= false, blinkToggle = false, callActive = false,
			receiversRegistered = false, weatherShown = false;
	// One view for each of the first four contacts; index i shows fourBtnContacts.get(i), and only
	// when that contact is a carer.
	private TextView[] carerViews;
	private LinearLayout carersLayout;
	// Four slots; the list entry at index i is drawn in slot i % 4.
	private LauncherButtonHolder[] launcherButtons;
	private LinearLayout buttonRoot;
	private LinearLayout appsLayout;
	private Button appsButton;
	private ImageView											signal;
	private AnimationDrawable									batteryAnim;

	// Counts down 3 s and then restarts itself in onFinish, so once started it swaps the battery
	// and signal icons every 3 s until it is cancelled.
	private IconBlinkTimer	blinkTimer;
	private SmsAbstractReceiver							smsReceiver;
	private SmsStatusReceiver								smsSentReceiver;
	private SmsStatusReceiver								smsDeliveredReceiver;
	// Filled in onCreate only when all permissions are granted, otherwise left empty, and reloaded
	// on each onResume so that contact edits made in other screens show up here.
	private ArrayList<Contact>			fourBtnContacts;

	// Used only by BackgroundBlinker, so setBlinking(false) can clear every callback on it without
	// touching other work.
	private Handler									handler;
	private BackgroundBlinker						backgroundBlinker;
	private SensorManager									sensorManager;
	private SensorEventListener				sensorListener;
	private AudioManager								audioManager;

	// Matches the four button slots. onActivityResult also uses it: a list longer than this turns
	// on the paging row.
	private static final int						MAINLENGTH		= 4;

	private MessageReceiver						messageReceiver;

	// The current launcher entries: the saved apps, with a call entry inserted at index 0 and an
	// add-app entry appended. It is rebuilt on every onResume.
	private ArrayList<LauncherAppData>		list;

	private boolean								appsShown		= false;
	private LinearLayout	statusBarRoot;
	// The entry now shown in infoText; showNetworkOperator sets it back to null when the operator
	// or carers return.
	private NotificationEntry					currentMessage;
	// Each shown message stays for 15 000 ms (15 s) before MessageTimeout lets showNextMessage
	// replace it.
	private static final int						MSG_TIMEOUT		= 15000;
	// Request codes for SosLocationActivity; onActivityResult picks its branch by these values.
	private static final int						SOS_REQUEST		= 150;
	private static final int						LOCATE_REQUEST	= 350;

	private MessageTimeout						messageTimeout;
	private ScheduledFuture<?>					messageTimeoutFuture;
	// Holds only persistent entries whose type was set to something other than TYPE_DEFAULT.
	// addMessage replaces an entry of the same type, so the queue holds at most one entry per
	// type.
	private ArrayList<NotificationEntry>			messageQueue;
	private LinearLayout							operatorLayout;
	private BatteryReceiver						batteryReceiver;
	private NetworkChangeReceiver						networkReceiver;
	private WifiStateReceiver	wifiReceiver;
	private BluetoothStateReceiver	bluetoothReceiver;
	// The Wi-Fi icon is refreshed every 2 * 1000 = 2000 ms while Wi-Fi is enabled.
	private static final int						WIFI_CHECK_INTERVAL	= 2 * 1000;
	private WifiUpdateTask						wifiUpdater;
	// Four core threads run the Wi-Fi polling and the message timeouts off the UI thread; both
	// tasks switch back to the UI thread before they touch views.
	private ScheduledThreadPoolExecutor			scheduler;
	private ScheduledFuture<?>					wifiUpdateFuture;
	private SharedPreferences						prefs;

	// Index of the first list entry on the shown page. Paging adds 4 or wraps to 0, and the
	// onResume clamp subtracts 4, so starting from 0 it stays a multiple of 4. It is saved across
	// recreation in onSaveInstanceState.
	private int											appListIndex	= 0;

	private String									logTag			= "SimplePhoneLAUNCHER2";

	// Created and first posted 30 s after each onResume; onPause removes it from uiHandler and
	// sets it to null.
	private StepCounterPoller					stepPoller;
	private Handler									uiHandler		= new Handler();
	private boolean								showHelp		= true;
	private boolean								displayButtonText			= true;
	// Set when a launcher button toggles Wi-Fi; WifiStateReceiver shows one toast on the next
	// enabled broadcast and clears the flag. onPause also clears it.
	private boolean								wifiToastPending = false;
	private boolean	bluetoothToastPending = false;
	// Passed to PermissionsActivity both for the check and, as an extra, for the request screen.
	private ArrayList<String>						requiredPermissions	= new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		// The list is a field, so each new activity instance starts with it empty and fills it
		// here.
		requiredPermissions.add( "permission_draw_over_apps" );
		requiredPermissions.add( Manifest.permission.CAMERA );
		requiredPermissions.add( Manifest.permission.READ_CONTACTS );
		requiredPermissions.add( Manifest.permission.ACCESS_FINE_LOCATION );
		requiredPermissions.add( Manifest.permission.READ_PHONE_STATE );
		requiredPermissions.add( Manifest.permission.SEND_SMS );
		requiredPermissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		
		// finish() only marks the activity to close, so the setup below still runs; the contact
		// reads further down are guarded by the same permission check.
		if( !PermissionsActivity.allPermissionsEnabled( this ,  requiredPermissions ) )
		{
			Intent intent = new Intent( this , PermissionsActivity.class );
			intent.putExtra( "permission_list" , requiredPermissions );
			startActivity( intent );
			finish();
		}
		
		setContentView( R.layout.activity_layout_launcher );	
		addMenuKeyFlag();
		
		// The restart path in onResume sets this extra after clearing preferences, so the user is
		// told why the settings were reset.
		Intent intent = getIntent();
		if( intent != null )
			if( intent.getBooleanExtra( "ForceResetExtra" , false ) )
			{
				createCustomToast( R.string.reset_settings_because_upgrade , Toast.LENGTH_LONG );
			}
		
		InstallationId.getInstallationId( this );
		
		contextRef = new WeakReference<>( getApplicationContext() );
		
		// Migration runs only with all permissions granted; the toast appears only when
		// migrateContactsToDb reports that it changed something.
		if( PermissionsActivity.allPermissionsEnabled( this ,  requiredPermissions ) )
		if( me.fenvoza.simplephone.fourbutton.PhoneDataHelper.migrateContactsToDb( this ) )
			Toast.makeText(this, "Contacts updated", Toast.LENGTH_LONG).show();
		
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

		// Empty hook that subclasses may override. It is called before any views or other fields
		// below are set, so an override can rely only on prefs.
		onPreferencesLoaded( prefs );

		scheduler = new ScheduledThreadPoolExecutor( 4 );

		profileIcon = (ImageView)findViewById( R.id.layout_launcher_iv_profile );
		
		bluetoothIcon = (ImageView)findViewById(R.id.layout_launcher_iv_bt );
		wifiIcon = (ImageView)findViewById(R.id.layout_launcher_iv_wifi );
		buttonRoot = (LinearLayout)findViewById(R.id.layout_launcher_ll_button_root );

		handler = new Handler();
		backgroundBlinker = new BackgroundBlinker( this );

		// Without permissions the list stays empty, so no carer names are shown and the locate
		// button reports that no contacts are defined.
		if( PermissionsActivity.allPermissionsEnabled( this ,  requiredPermissions ) )
			fourBtnContacts = me.fenvoza.simplephone.fourbutton.PhoneDataHelper.getContacts(getApplicationContext(),true,true);
		else
			fourBtnContacts = new ArrayList<Contact>();	

		carerViews = new TextView[MAINLENGTH];
		for( int i = 0 ; i < carerViews.length ; i++ )
		{
			// The ids are looked up by name, layout_launcher_tv_carer_0 through _3, so the layout
			// must define all four; a missing name gives id 0 and a null view.
			carerViews[i] = (TextView)findViewById( getResources().getIdentifier( "layout_launcher_tv_carer_" + i , "id" , getPackageName() ) );
			carerViews[i].setVisibility( View.INVISIBLE );
			carerViews[i].setSelected( true );

			// A slot is shown only when a contact exists at the same index and is a carer; the
			// icon is green when the contact is active and red otherwise, and an incoming
			// "active"/"inactive" text toggles that flag.
			if( i < fourBtnContacts.size() && fourBtnContacts.get( i ).isCarer() )
			{
				carerViews[i].setVisibility( View.VISIBLE );
				carerViews[i].setText( fourBtnContacts.get( i ).getName() );

				if( fourBtnContacts.get( i ).isActive() )
					carerViews[i].setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable( R.drawable.green_on ) , null , null , null );
				else
					carerViews[i].setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable( R.drawable.red_off ) , null , null , null );
			}
		}
		carersLayout = (LinearLayout)findViewById( R.id.layout_launcher_ll_carers );

		operatorLayout = (LinearLayout)findViewById( R.id.layout_launcher_ll_operater );

		statusBarRoot = (LinearLayout)findViewById( R.id.layout_launcher_ll_statusbar_root );

		infoText = (TextView)findViewById( R.id.layout_launcher_tv_info );
		// Two lines with the ellipsis at the end; isInfoEllipsized checks the last line to see
		// whether the text was cut.
		infoText.setEllipsize( TextUtils.TruncateAt.END );
		infoText.setMaxLines( 2 );
		// Runs after each layout pass. If the shown message was cut and has no tap action yet, it
		// gets OpenExitScreen and the status bar opens the full text. showMessage makes the same
		// check right after setText, when the new layout may not exist yet, and this listener
		// covers that case.
		infoText.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout() {
				NotificationEntry curEntry = currentMessage;

				if( curEntry != null )
				{
					if( curEntry.callback == null && isInfoEllipsized() )
					{
						curEntry.callback = new OpenExitScreen( HomeLauncher.this );
						statusBarRoot.setOnClickListener( null );
						statusBarRoot.setOnClickListener( new RunnableClickListener( curEntry.callback ) );
					}
				}
			}
		} );
		// Stays hidden until a message arrives or the carers mode below makes it visible.
		infoText.setVisibility( View.GONE );

		messageTimeout = new MessageTimeout( this );
		messageQueue = new ArrayList<NotificationEntry>();

		wifiUpdater = new WifiUpdateTask( this );

		weatherLayout = (LinearLayout)findViewById( R.id.layout_launcher_ll_weather );

		appsLayout = (LinearLayout)findViewById( R.id.layout_launcher_ll_apps );

		appsButton = (Button)findViewById( R.id.layout_launcher_btn_apps );
		appsButton.setSelected( true );
		// Pages through the list four at a time and wraps. Example with 10 entries: the index goes
		// 0, then 4, then 8, then back to 0, because 8 + 4 = 12 is not below 10. On the wrap the
		// label goes back to "apps"; showAppPage sets "home" when the last page is shown.
		appsButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
				if( appListIndex + launcherButtons.length < list.size() )
				{
					appListIndex = appListIndex + launcherButtons.length;
				}
				else
				{
					appListIndex = 0;
					Button b = (Button)v;
					b.setText( R.string.apps );
				}
				clearWeatherButtons();
				showAppPage( appListIndex );
			}
		} );

		// Must run before any call to showAppPage or clearWeatherButtons, because both index
		// launcherButtons and buttonWeathers.
		initLauncherButtons();

		weatherLayout.setVisibility( View.GONE );
		locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		// Restores the page; onResume steps it back one page if the list has since become shorter.
		if( savedInstanceState != null )
			appListIndex = savedInstanceState.getInt( "Launcher2.setAppListIndex" );

		telephony = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );

		audioManager = (AudioManager)getSystemService( AUDIO_SERVICE );
		sensorManager = (SensorManager)getSystemService( SENSOR_SERVICE );
		// Registered for the proximity sensor, but its callbacks are empty; onDestroy unregisters
		// it.
		sensorListener = new NoopSensorListener( this );
		sensorManager.registerListener( sensorListener , sensorManager.getDefaultSensor( Sensor.TYPE_PROXIMITY ) ,
				SensorManager.SENSOR_DELAY_NORMAL );

		String operator = telephony.getNetworkOperatorName();
		operatorText = (TextView)findViewById( R.id.layout_launcher_tv_operater );

		// An empty or null operator name shows the "no network" text.
		if( operator != null && !operator.equals( "" ) )
			operatorText.setText( operator );
		else
			operatorText.setText( R.string.no_network );

		signal = (ImageView)findViewById( R.id.layout_launcher_iv_signal );
		batteryIcon = (ImageView)findViewById( R.id.layout_launcher_iv_battery );
		// Shown while charging; it is started only when the window has focus, see
		// onWindowFocusChanged.
		batteryAnim = (AnimationDrawable)getResources().getDrawable( R.drawable.batteryfill_anim );

		phoneStateListener = new PhoneSignalListener( this );
		// Both call state and signal strength go to one listener; onDestroy stops it with
		// LISTEN_NONE.
		telephony.listen( phoneStateListener , PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );

		blinkTimer = new IconBlinkTimer( 3000 , 1000 );

		// Two instances of one class: true handles the sent report and false the delivery report.
		// onResume registers them under separate actions.
		smsSentReceiver = new SmsStatusReceiver( this , true );
		smsDeliveredReceiver = new SmsStatusReceiver( this , false );
		smsReceiver = new SmsReceiver( this );
		batteryReceiver = new BatteryReceiver( this );
		networkReceiver = new NetworkChangeReceiver( this );
		wifiReceiver = new WifiStateReceiver( this );		
		bluetoothReceiver = new BluetoothStateReceiver(this);
		messageReceiver = new MessageReceiver( this );

		findViewById( R.id.layout_launcher_tv_clock ).setTag( R.id.textsizes_exclude , new Object() );
		findViewById( R.id.layout_launcher_tv_date ).setTag( R.id.textsizes_exclude , new Object() );

		// The preference defaults to true: the operator row shows and the info line and carers
		// hide. When it is off, the info line and the carer names show instead.
		if( prefs.getBoolean( getString( R.string.preference_key_settings_show_network_operator ) , true ) )
		{
			operatorLayout.setVisibility( View.VISIBLE );
			infoText.setVisibility( View.GONE );
			carersLayout.setVisibility( View.GONE );
		}
		else
		{
			infoText.setVisibility( View.VISIBLE );
			operatorLayout.setVisibility( View.GONE );
			carersLayout.setVisibility( View.VISIBLE );
			showCarers();
		}
	}

	// Reads FLAG_NEEDS_MENU_KEY by reflection so the code still runs where the field is absent. It
	// applies only on devices without a hardware menu key; a missing field is ignored silently and
	// an access failure is only logged.
	private void addMenuKeyFlag() {
		if( !ViewConfiguration.get( this ).hasPermanentMenuKey() )
		{
			try
			{
				getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
			}
			catch(NoSuchFieldException nfe)
			{ } // field not available on this platform
			catch (IllegalAccessException e) {
				Log.w("SimplePhone", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
			}
		}
	}

	// Maps slot 0 to 3 onto the green, yellow, blue and red button style attributes of the current
	// theme; for example slot 2 gives btnblue. Any other number gets the placeholder style.
	public int getThemeButtonStyle(int btnNum)
	{
		if( btnNum == 0 )
		{
			return SetTheme.getAttributeID( getTheme() , R.attr.btngreen );
		}
		else if( btnNum == 1 )
		{
			return SetTheme.getAttributeID( getTheme() , R.attr.btnyellow );
		}
		else if( btnNum == 2 )
		{
			return SetTheme.getAttributeID( getTheme() , R.attr.btnblue );
		}
		else if( btnNum == 3 )
		{

			return SetTheme.getAttributeID( getTheme() , R.attr.btnred );
		}

		return SetTheme.getAttributeID( getTheme() , R.attr.btnplaceholder );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// onPause sets the poller to null, so each resume makes a new one; its first run comes 30
		// s after the resume.
		if(stepPoller == null)
			stepPoller = new StepCounterPoller( this, uiHandler );
		
		if(uiHandler != null)
			uiHandler.postDelayed( stepPoller, 30000 );
		
		adjustTextSizes( findViewById( R.id.layout_launcher_root ) );
		// Reads the profile, which follows the system ringer mode when the stored one disagrees,
		// and applies it again, so the icon matches mode changes made outside the launcher.
		setRingerProfile( getRingerProfile() );
		updateWifiIcon();
		updateBluetoothIcon();

		// the advanced mode preference may still be stored as a string
		try
		{
			// getBoolean throws ClassCastException when the value is stored as a string. The
			// handler below then replaces "1" with true and "0" with false; any other string is
			// only removed, so later reads fall back to the default true.
			// migrateAdvancedModeSetting holds the same logic.
			prefs.getBoolean( getString( R.string.preference_key_settings_advanced_mode ) , true );
		}
		catch( ClassCastException e )
		{
			String temp = prefs.getString(
					getString( R.string.preference_key_settings_advanced_mode ) , "1" );

			Log.e( "exception" , "it works " + temp );
			prefs.edit().remove( getString( R.string.preference_key_settings_advanced_mode ) ).commit();
			if( temp.equals( "1" ) )
				prefs.edit().putBoolean( getString( R.string.preference_key_settings_advanced_mode ) , true ).commit();
			else if( temp.equals( "0" ) )
				prefs.edit().putBoolean( getString( R.string.preference_key_settings_advanced_mode ) , false ).commit();
		}

		// One-time step, guarded by the FirstTime_Third flag: it clears the separate launcher-apps
		// preference file, turns on the external-apps toggle and then sets the flag to false so
		// this never repeats.
		if( prefs.getBoolean( "me.fenvoza.simplephone.library.LoadApps.FirstTime_Third" , true ) )
		{
			SharedPreferences.Editor editor = getSharedPreferences( "me.fenvoza.simplephone.preferences.LauncherSetApps" , Context.MODE_PRIVATE ).edit();
			editor.clear();
			editor.commit();
			prefs.edit().putBoolean( "me.fenvoza.simplephone.library.LoadApps.FirstTime_Third" , false ).commit();
			prefs.edit().putBoolean( "toggle_install_external_apps" , true ).commit();
		}

		fourBtnContacts = me.fenvoza.simplephone.fourbutton.PhoneDataHelper.getContacts(getApplicationContext(),true,true);
		
		// The operator or carer row comes back only when no message is being shown, so a message
		// is not hidden early.
		if( currentMessage == null )
		{
			showNetworkOperator();
		}

		// Receivers are registered once and stay registered through pauses until onDestroy. Both
		// wifiReceiver and networkReceiver listen for WIFI_STATE_CHANGED_ACTION.
		if( !receiversRegistered )
		{
			receiversRegistered = true;
			registerReceiver( smsSentReceiver , new IntentFilter( "me.fenvoza.simplephone.library.SmsMessage.SENT" ) );
			registerReceiver( smsDeliveredReceiver , new IntentFilter( "me.fenvoza.simplephone.library.SmsMessage.DELIVERED" ) );
			registerReceiver( smsReceiver , new IntentFilter( "android.provider.Telephony.SMS_RECEIVED" ) );
			registerReceiver( batteryReceiver , new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
			registerReceiver( wifiReceiver , new IntentFilter( WifiManager.WIFI_STATE_CHANGED_ACTION ) );
			registerReceiver(bluetoothReceiver, new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED ) );
			IntentFilter messagingIf = new IntentFilter( "me.fenvoza.simplephone.library.messaging.receiver" );
			messagingIf.addAction( "me.fenvoza.simplephone.library.messaging.status.receiver" );
			registerReceiver( messageReceiver, messagingIf );
			IntentFilter networkIf = new IntentFilter();
			networkIf.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
			networkIf.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
			registerReceiver( networkReceiver, networkIf );
		}

		// With no ready SIM a top-priority "no SIM" message is shown and the missed-call check is
		// skipped; unread texts are checked in either case.
		if( telephony.getSimState() != TelephonyManager.SIM_STATE_READY )
		{
			showMessageResource( R.string.no_sim , NotificationEntry.PRIORITY_MAX , null );
		}
		else
		{
			checkMissedCalls();
		}

		checkUnreadTexts();

		me.fenvoza.simplephone.fourbutton.PhoneDataHelper.setDefaultLauncherApps( this );

		// The temperature setting is compared with the value recorded at the last resume; when
		// they differ the new value is recorded and goHomeMethod runs.
		boolean displayTemp = prefs.getBoolean( getString( R.string.preference_key_settings_temperature ) , true );
		if( displayTemp != prefs.getBoolean( "temperature_on_off_check" , true ) )
		{
			prefs.edit().putBoolean( "temperature_on_off_check" , displayTemp ).commit();

			goHomeMethod();
		}

		// The saved apps plus two fixed entries; for example 3 saved apps give 5 entries, and so
		// two pages when paging is on.
		list = me.fenvoza.simplephone.fourbutton.PhoneDataHelper.loadSavedLauncherApps( this );

		list.add( 0 , new LauncherAppData( R.string.call , "" , R.drawable.call_launcher , R.string.btn_help_call , "Launcher2.call" , getPackageName() ) );

		list.add( new LauncherAppData( R.string.add_app , "" , 0 , R.string.help_change_or_add_app , "Launcher2.add_app" , getPackageName() ) );

		// Steps back a single page when the index now lies past the end; for example index 8 with
		// 7 entries becomes 4. An index two or more pages past the end stays out of range.
		if( appListIndex >= list.size() )
			appListIndex = appListIndex - launcherButtons.length;

		clearWeatherButtons();
		showHelp = prefs.getBoolean("show_help", true);

		try
		{
			// A saved entry that refers to a resource that no longer exists throws
			// Resources.NotFoundException here. Recovery clears all default preferences, has
			// AlarmManager start Splash with ForceResetExtra 100 ms later and ends the process
			// with System.exit(0).
			showAppPage( appListIndex);
		}
		catch( Resources.NotFoundException e )
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.clear();
			edit.commit();

			// restart app
			Context context = getApplicationContext();
			Intent mStartActivity = new Intent( context , Splash.class );
			mStartActivity.putExtra( "ForceResetExtra" , true );
			int mPendingIntentId = 123456;
			PendingIntent mPendingIntent = PendingIntent.getActivity( context , mPendingIntentId , mStartActivity , PendingIntent.FLAG_CANCEL_CURRENT );
			AlarmManager mgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
			mgr.set( AlarmManager.RTC , System.currentTimeMillis() + 100 , mPendingIntent );
			System.exit( 0 );
		}
		
		Log.d("SimplePhone", "1 ");
		// With the external-apps toggle off only the first page is used and the weather and apps
		// rows are hidden. With it on, the apps row is shown unless a slot on the page is the
		// applications entry.
		if( !prefs.getBoolean( "toggle_install_external_apps" , false ) )
		{
			Log.d("SimplePhone", "2 ");
			weatherLayout.setVisibility( View.GONE );
			appsLayout.setVisibility( View.GONE );
			if( appListIndex != 0 )
				appListIndex = 0;
		}
		else
		{
			Log.d("SimplePhone", "3 ");
			if( !appsShown )
			{
				Log.d("SimplePhone", "4 ");
				appsLayout.setVisibility( View.VISIBLE );
				weatherLayout.setVisibility( View.GONE );
			}
		}

		// The header Weather is rebuilt and network location is asked for only when the page has
		// no weather slot; locationListener fills the header in when a fix arrives.
		if( weather != null )
			weather.clearWeather();

		if( !weatherShown )
		{
			weather = new Weather( weatherLayout , this);
			// Updates are asked for only if the device lists a network provider. A minimum time
			// and distance of 0 deliver every update, and onPause removes them.
			if( LocationManager.NETWORK_PROVIDER != null )
				if( locationManager.getAllProviders().contains( LocationManager.NETWORK_PROVIDER ) )
					locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER , 0 , 0 , locationListener );
		}

		startDeviceServices();
		
		// Read after showAppPage has run, so updateButtonLabels applies the current setting over
		// the labels that showAppPage just set.
		displayButtonText = prefs.getBoolean(getString(R.string.preference_key_settings_show_text_launcher_btns), true);
		Log.d("SimplePhone", "mainButtonsDisplayText: " + displayButtonText);
		updateButtonLabels();
	}

	/**
	 * Connect to field services, use IPC to pass over all 
	 * necessary intent extras. Field services are identified
	 * by having certain package names
	 */
	
	private void startDeviceServices()
	{		
		// Launch other phone services
		for (Iterator<LauncherAppData> iterator = list.iterator(); iterator.hasNext();)
		{
			// Each list entry whose package matches one of four sensor-service packages starts
			// that external service by explicit class name. The intent carries the device address
			// stored in preferences and extras choosing which data to record. The button titles
			// are then refreshed with updateStepCounters. This runs on every resume, so the
			// services receive a new start intent each time.
			LauncherAppData app = iterator.next();
			
			if (app.packageName.equalsIgnoreCase( "si.torvenia.senseview.serviceblebeacons" ))
			{
				// The beacon branch also sends an analytics event labelled with the stored device
				// address before it starts the service.
				String macAddress = prefs.getString( "me.fenvoza.simplephone.library.sensors.peers_mac", "00:00:00:00:00:00" );

				// Report the peers device and start the service
				((MyApplication) getApplication()).getTracker( MyApplication.TrackerName.APP_TRACKER ).send(
						 new HitBuilders.EventBuilder()
						.setCategory( getString(  R.string.analytics_peers_category ) )
						.setAction( getString(  R.string.analytics_peers_action ) )
						.setLabel( macAddress ).build() );

				Intent  serviceIntent = new Intent();
				serviceIntent.setClassName( "si.torvenia.senseview.serviceblebeacons" ,
						"si.torvenia.senseview.serviceblebeacons.SenseViewServiceBLEBeacons" );

				serviceIntent.putExtra( "si.torvenia.senseview.MACAddressExtraAPR", macAddress);

				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupDB", true );
				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupTXT", false );
				serviceIntent.putExtra( "si.torvenia.senseview.FileDirExtra", "SeniorsPhone" );
				serviceIntent.putExtra( "si.torvenia.senseview.DataBCNAPRPA", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataBCNAPRTS", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataBCNAPRFD", true );
				startService( serviceIntent );						
				
				// The beacon titles are refreshed here only when the entry's title text equals the
				// peers_steps string.
				if (getResources().getString( app.btnTitle ).equalsIgnoreCase( getResources().getString( R.string.peers_steps ) ))
					updateStepCounters();				
			}
			else if( app.packageName.equalsIgnoreCase( "si.torvenia.senseview.servicebleheartrate" ) )
			{
				// Heart-rate branch: same pattern, with its own address key and a single data
				// extra.
				String macAddress = prefs.getString( "me.fenvoza.simplephone.library.sensors.lehr_mac", "00:00:00:00:00:00" );

				// Start service
				Intent  serviceIntent = new Intent();
				serviceIntent.setClassName( "si.torvenia.senseview.servicebleheartrate" ,
						"si.torvenia.senseview.servicebleheartrate.SenseViewServiceBLESensorHeartRate" );

				serviceIntent.putExtra( "si.torvenia.senseview.MACAddressExtra", macAddress );

				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupDB", true );
				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupTXT", false );
				serviceIntent.putExtra( "si.torvenia.senseview.FileDirExtra", "SeniorsPhone" );
				serviceIntent.putExtra( "si.torvenia.senseview.DataLEHHRMHR", true );

				startService( serviceIntent );

				updateStepCounters();				
			}													
			else if( app.packageName.equalsIgnoreCase( "si.torvenia.senseview.servicemytech" ) )
			{
				// The remaining two branches differ only in package, service class, address key
				// and the set of data extras turned on.
				String macAddress = prefs.getString( "me.fenvoza.simplephone.library.sensors.mytech_mac", "00:00:00:00:00:00" );

				// Start service
				Intent  serviceIntent = new Intent();
				serviceIntent.setClassName( "si.torvenia.senseview.servicemytech" ,
						"si.torvenia.senseview.servicemytech.SenseViewServiceMytech" );

				serviceIntent.putExtra( "si.torvenia.senseview.MACAddressExtra", macAddress );

				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupDB", true );
				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupTXT", false );
				serviceIntent.putExtra( "si.torvenia.senseview.FileDirExtra", "SeniorsPhone" );
				serviceIntent.putExtra( "si.torvenia.senseview.DataMYTDIA", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataMYTSYS", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataMYTHRA", true );				

				startService( serviceIntent );

				updateStepCounters();				
			}
			else if( app.packageName.equalsIgnoreCase( "si.torvenia.senseview.servicezephyr" ) )
			{
				String macAddress = prefs.getString( "me.fenvoza.simplephone.library.sensors.bh3_mac", "00:00:00:00:00:00" );

				// Start service
				Intent  serviceIntent = new Intent();
				serviceIntent.setClassName( "si.torvenia.senseview.servicezephyr" ,
						"si.torvenia.senseview.servicezephyr.SenseViewServiceZephyrBioHarness" );

				serviceIntent.putExtra( "si.torvenia.senseview.MACAddressExtra", macAddress );

				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupDB", true );
				serviceIntent.putExtra( "si.torvenia.senseview.ConnectServiceSetupTXT", false );
				serviceIntent.putExtra( "si.torvenia.senseview.FileDirExtra", "SeniorsPhone" );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPGPAHR", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPGPARR", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPGPAST", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPGPAPO", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPGPAAC", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPGPABS", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPGPAOK", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPECG", true );
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPACCX", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPACCY", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPACCZ", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPACCA", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPACCPM", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPRTR", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPRTRA", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPRTRAD", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPPSDPDT", true );				
				serviceIntent.putExtra( "si.torvenia.senseview.DataZEPPSDPET", true );				

				startService( serviceIntent );

				updateStepCounters();				
			}
		}
	}

	// With text on, titles are made visible only on enabled buttons, so a disabled
	// "Launcher2.none" slot stays blank. With text off, every title is hidden except one whose
	// text equals the add-app string, so that slot keeps its label.
	private void updateButtonLabels()
	{
		if (displayButtonText)
		{
			for (LauncherButtonHolder holder : launcherButtons) 
			{
				if (holder.getButton().isEnabled())
					holder.getTitleView().setVisibility( View.VISIBLE );
			}
		}
		else
		{
			for (LauncherButtonHolder holder : launcherButtons)
			{
				if (!holder.getTitleView().getText().toString().equals( getString(R.string.add_app) ))
					holder.getTitleView().setVisibility( View.INVISIBLE );
			}	
		}
	}

	// Only onLocationChanged does anything; the provider callbacks are empty.
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider , int status , Bundle extras)
		{

		}

		@Override
		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onProviderDisabled(String provider)
		{

		}

		@Override
		public void onLocationChanged(Location location)
		{
			if( weather != null )
			{
				// The coordinates are stored as strings under WethLat and WethLong before the
				// current weather is requested.
				prefs.edit().putString( "WethLat" , "" + location.getLatitude() ).commit();
				prefs.edit().putString( "WethLong" , "" + location.getLongitude() ).commit();
				weather.setLocation( location.getLatitude() , location.getLongitude() );
				weather.retrieveCurrentWeather();

				// The net result of the visibility steps: with the external-apps toggle off, the
				// weather row shows and the apps row hides. With it on and no applications slot on
				// the page, the apps row shows and weather hides. With it on and an applications
				// slot present, weather shows and the apps row hides.
				weatherLayout.setVisibility( View.VISIBLE );
				if( !weatherShown )
				{
					weatherLayout.setVisibility( View.VISIBLE );
					if( !appsShown )
						appsLayout.setVisibility( View.VISIBLE );
				}
				appsLayout.setVisibility( View.GONE );
				updateWeatherButtons();
				if( (prefs.getBoolean( "toggle_install_external_apps" , false )) )
				{
					if( !appsShown )
					{
						appsLayout.setVisibility( View.VISIBLE );
						weatherLayout.setVisibility( View.GONE );
					}
					else
						if( appsShown )
						{
							if( !weatherShown )
								weatherLayout.setVisibility( View.VISIBLE );
						}
				}
			}
		}

	};

	@Override
	protected void onPause()
	{
		super.onPause();

		// Location updates and the step poller stop while paused. The toast flags are cleared so a
		// later state change does not toast. The broadcast receivers stay registered.
		locationManager.removeUpdates( locationListener );
		if(uiHandler != null)
			uiHandler.removeCallbacks(stepPoller);
		stepPoller = null;
		wifiToastPending = false;
		bluetoothToastPending = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.e( "SimplePhone" , "ON DESTROY" );

		launcherButtons = null;

		telephony.listen( phoneStateListener , PhoneStateListener.LISTEN_NONE );

		sensorManager.unregisterListener( sensorListener );
		sensorListener = null;

		// Receivers are unregistered only if onResume registered them, because unregistering a
		// receiver that was never registered throws.
		if( receiversRegistered )
		{
			receiversRegistered = false;
			unregisterReceiver( smsSentReceiver );
			unregisterReceiver( smsDeliveredReceiver );
			unregisterReceiver( smsReceiver );
			unregisterReceiver( batteryReceiver );
			unregisterReceiver( networkReceiver );
			unregisterReceiver( wifiReceiver );
			unregisterReceiver(bluetoothReceiver);
			messageReceiver.cancelOnlineStatusRequests();
			unregisterReceiver( messageReceiver );
			smsSentReceiver = null;
			smsDeliveredReceiver = null;
			smsReceiver = null;
			batteryReceiver = null;
			networkReceiver = null;
			wifiReceiver = null;
			bluetoothReceiver = null;
			messageReceiver = null;

		}

		batteryAnim = null;

		unbindDrawables( findViewById( R.id.layout_launcher_root ) );

		// Stops the 2 s Wi-Fi polling; cancel(false) lets a run already in progress finish.
		if( wifiUpdateFuture != null )
		{
			Log.d( "SimplePhone" , "canceling wifi icon update" );
			wifiUpdateFuture.cancel( false );
			wifiUpdateFuture = null;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState( outState );
		// onCreate reads this key back to restore the page.
		outState.putInt( "Launcher2.setAppListIndex" , appListIndex );
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged( hasFocus );
		hasWindowFocus = hasFocus;
		// updateBatteryLevel only sets the drawable when there is no focus; the animation starts
		// here once focus arrives and stops when charging has ended.
		if( hasWindowFocus )
		{
			if( batteryCharging )
			{
				batteryIcon.setImageDrawable( batteryAnim );
				batteryAnim.start();
			}
			else
			{
				batteryAnim.stop();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode , int resultCode , Intent data)
	{
		super.onActivityResult( requestCode , resultCode , data );

		// SOS and locate results follow the same scheme: closed means cancelled, search-again
		// reads the caller number stored under .sosLocationPhoneNum and starts GPSMessageService
		// with "SOS" or "Location" (unless it is already running), then clears that number. Locate
		// also has a no-location result. Any other result shows the sent message.
		String caller = "";
		if( requestCode == SOS_REQUEST )
		{
			if( resultCode == LibConstants.SOS_DIALOG_CLOSED )
			{
				showMessageResource( R.string.sos_canceled , NotificationEntry.PRIORITY_MAX , null );
			}
			else if( resultCode == LibConstants.SOS_DIALOG_FINISHED_SEARCH_AGAIN )
			{
				// get the number of the person that called sos
				caller = prefs.getString( ".sosLocationPhoneNum" , "" );
				if( !me.fenvoza.simplephone.fourbutton.PhoneDataHelper.isServiceRunning( this , "me.fenvoza.library.core.GPSMessageService" ) )
				{
					Intent gpsService = new Intent( this , GPSMessageService.class );
					gpsService.putExtra( "PhoneNum" , caller );
					gpsService.putExtra( "Message" , "SOS" );
					startService( gpsService );
				}
				prefs.edit().putString( ".sosLocationPhoneNum" , "" ).commit();
			}
			else
				showMessageResource( R.string.sos_msg_send , NotificationEntry.PRIORITY_MAX , null );
		}
		else if( requestCode == LOCATE_REQUEST )
		{
			if( resultCode == LibConstants.LOCATION_DIALOG_CLOSED )
			{
				showMessageResource( R.string.location_canceled , NotificationEntry.PRIORITY_MAX , null );
			}
			else if( resultCode == LibConstants.LOCATION_DIALOG_FINISHED_NO_LOCATION )
			{
				showMessageResource( R.string.no_location , NotificationEntry.PRIORITY_MAX , null );
			}
			else if( resultCode == LibConstants.LOCATION_DIALOG_FINISHED_SEARCH_AGAIN )
			{
				// get the number of the person that called sos
				caller = prefs.getString( ".sosLocationPhoneNum" , "" );
				if( !me.fenvoza.simplephone.fourbutton.PhoneDataHelper.isServiceRunning( this , "me.fenvoza.library.core.GPSMessageService" ) )
				{
					Intent gpsService = new Intent( this , GPSMessageService.class );
					gpsService.putExtra( "PhoneNum" , caller );
					gpsService.putExtra( "Message" , "Location" );
					startService( gpsService );
				}
				prefs.edit().putString( ".sosLocationPhoneNum" , "" ).commit();
			}
			else
				showMessageResource( R.string.loc_send , NotificationEntry.PRIORITY_MAX , null );
		}
		else if( requestCode == 100 && resultCode == 101 )
		{
			// Request 100 with result 101 comes from AppSelectionActivity started by the add-app
			// button. The chosen app is inserted at that button's list index. Choosing the beacon
			// app with the peers title first removes an SOS entry through removeSosButton and then
			// lowers the index by one.
			int index = data.getIntExtra( "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX" , -1 );
			LauncherAppData selectedApp = data.getParcelableExtra( "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP" );

			if( selectedApp.packageName.startsWith( "si.torvenia.senseview.serviceblebeacons" ) )
			{
				if(getResources().getString( selectedApp.btnTitle ).equalsIgnoreCase( getResources().getString( R.string.peers ) ))
				{
					removeSosButton();					
					index = index - 1;
				}
			}

			list.add( index , selectedApp );
			me.fenvoza.simplephone.fourbutton.PhoneDataHelper.saveLauncherApps( this , list );
			clearWeatherButtons();
			// With more than four entries the external-apps toggle is turned on, so the paging row
			// can appear.
			if( list.size() > MAINLENGTH )
				prefs.edit().putBoolean( "toggle_install_external_apps" , true ).commit();

			showAppPage( appListIndex );
		}
	}
	// With Wi-Fi enabled, the RSSI is mapped to level 0, 1 or 2, shown as wifi_signal_1 to _3, and
	// the 2 s polling starts if it is not already running. Any other state, including enabling and
	// disabling, shows wifi_signal_0 and cancels the polling. Callers use the UI thread;
	// WifiUpdateTask switches to it first.
	private void updateWifiIcon()
	{
		WifiManager wifiMan = (WifiManager)getSystemService( Context.WIFI_SERVICE );
		int wifiState = wifiMan.getWifiState();
		if( (wifiState == WifiManager.WIFI_STATE_ENABLED) )
		{
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			int newRssi = wifiInfo.getRssi();
			int iconLevel = WifiManager.calculateSignalLevel( newRssi , 3 );

			switch( iconLevel )
			{
				case 0:
					wifiIcon.setImageResource( R.drawable.wifi_signal_1 );
					break;
				case 1:
					wifiIcon.setImageResource( R.drawable.wifi_signal_2 );
					break;
				case 2:
					wifiIcon.setImageResource( R.drawable.wifi_signal_3 );
					break;
			}

			if( wifiUpdateFuture == null )
			{
				// An initial delay of 0 runs the first refresh at once; keeping the future means
				// only one polling task exists.
				wifiUpdateFuture = scheduler.scheduleAtFixedRate( wifiUpdater , 0 , WIFI_CHECK_INTERVAL , TimeUnit.MILLISECONDS );
			}
		}
		else
		{
			wifiIcon.setImageResource( R.drawable.wifi_signal_0 );
			if( wifiUpdateFuture != null )
			{
				Log.d( "SimplePhone" , "canceling wifi icon update" );
				wifiUpdateFuture.cancel( false );
				wifiUpdateFuture = null;
			}
		}
	}
	
	private void updateBluetoothIcon()
	{		
		if (BluetoothAdapter.getDefaultAdapter().isEnabled())
			bluetoothIcon.setImageResource( R.drawable.bluetooth_on );
		else
			bluetoothIcon.setImageResource( R.drawable.bluetooth_off );
	}

	// Removes the first entry whose title text reads "SOS" in any case and shows a toast. A title
	// of 0 is skipped because it names no resource. The method returns right after list.remove, so
	// the iterator is never used after the list changes.
	private void removeSosButton()
	{
		int i = 0;
		for (Iterator<LauncherAppData> iterator = list.iterator(); iterator.hasNext();)
		{
			LauncherAppData app = iterator.next();

			if (app.btnTitle != 0 && getResources().getString( app.btnTitle ).equalsIgnoreCase( "SOS" ))
			{
				list.remove( i );

				createCustomToast( getResources().getString( R.string.peers_replaces_sos_message ) , Toast.LENGTH_LONG );

				return;
			}
			i = i + 1;
		}		
	}

	private void checkMissedCalls()
	{
		String[] projection = { CallLog.Calls.TYPE , CallLog.Calls.NUMBER , CallLog.Calls.DATE ,
				CallLog.Calls.NEW };
		// Asks for new missed calls, newest first. Only the first row is used, so one notice
		// covers all of them.
		Cursor calls = getContentResolver().query( CallLog.Calls.CONTENT_URI , projection ,
				CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "=1" , null ,
				CallLog.Calls.DATE + " DESC" );

		if( calls != null )
		{
			int count = calls.getCount();
			calls.moveToFirst();

			if( count > 0 )
			{
				String type = calls.getString( calls.getColumnIndex( CallLog.Calls.TYPE ) );
				String number = calls.getString( calls.getColumnIndex( CallLog.Calls.NUMBER ) );
				String date = calls.getString( calls.getColumnIndex( CallLog.Calls.DATE ) );
				String isNew = calls.getString( calls.getColumnIndex( CallLog.Calls.NEW ) );
				// The DATE column holds epoch milliseconds, read as text and parsed to a long.
				Date callDate = new Date( Long.parseLong( date ) );

				if( Integer.parseInt( type ) == CallLog.Calls.MISSED_TYPE && Integer.parseInt( isNew ) == 1 )
				{
					// The notice reads the missed-call text, the caller's display name in upper
					// case and the time in the pattern day.month.year hour:minute. It is
					// persistent, of type TYPE_MISSED_CALL, and a tap opens CallDiary.
					SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy HH:mm" , Locale.getDefault() );
					String text = getString( R.string.missed_call ) + " "
							+ me.fenvoza.simplephone.fourbutton.PhoneDataHelper.getContactDisplayName( this , number , true ).toUpperCase()
							+ " " + getString( R.string.missed_call_at ) + " " + df.format( callDate );
					NotificationEntry notice = new NotificationEntry( text , NotificationEntry.PRIORITY_NORMAL ,
							new MissedCallsOpener( new WeakReference<HomeLauncher>( this ) , CallDiary.class ) , true );
					notice.setType( NotificationEntry.TYPE_MISSED_CALL );
					showMessage( notice );
				}
			}
			else
			{
				// When there are no new missed calls, an old missed-call notice is dropped from
				// the queue, and the display moves on only if one was actually removed.
				if( removeMessageByType( NotificationEntry.TYPE_MISSED_CALL ) )
					showNextMessage();
			}

			calls.close();

		}
	}

	private void checkUnreadTexts()
	{
		// Rows in the inbox with read=0 count as unread; any such row queues a persistent
		// unread-text notice that opens MessagesRead, and none removes a queued one.
		Cursor cursor = getContentResolver().query( ReadMessagesTab.inboxUri , null , "read=0" , null , null );

		if( cursor.getCount() > 0 )
		{
			MissedCallsOpener opener = new MissedCallsOpener( new WeakReference<HomeLauncher>( this ) ,
					MessagesRead.class );
			NotificationEntry text = new NotificationEntry( getString( R.string.unread_texts ) , NotificationEntry.PRIORITY_NORMAL ,
					opener , true );
			text.setType( NotificationEntry.TYPE_UNREAD_SMS );
			showMessage( text );
		}
		else
		{
			if( removeMessageByType( NotificationEntry.TYPE_UNREAD_SMS ) )
				showNextMessage();
		}

		cursor.close();
	}

	// hide carers
	private void hideCarers()
	{
		// GONE frees the row's space for infoText, which showMessage shows after calling this.
		for( int i = 0 ; i < carerViews.length ; i++ )
		{
			carerViews[i].setVisibility( View.GONE );
		}
	}

	// show carers
	private void showCarers()
	{
		for( int i = 0 ; i < carerViews.length ; i++ )
		{
			// INVISIBLE is the baseline, so slots of contacts who are not carers keep their place
			// in the row.
			carerViews[i].setVisibility( View.INVISIBLE );

			if( fourBtnContacts.size() > 0 )
			{
				if( i < fourBtnContacts.size() && fourBtnContacts.get( i ).isCarer() )
				{
					carerViews[i].setVisibility( View.VISIBLE );
					carerViews[i].setText( fourBtnContacts.get( i ).getName() );

					if( fourBtnContacts.get( i ).isActive() )
						carerViews[i].setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable( R.drawable.green_on ) , null , null , null );
					else
						carerViews[i].setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable( R.drawable.red_off ) , null , null , null );
				}
			}

		}
	}

	// A persistent entry is queued first whether or not it is shown. It is shown only when nothing
	// is shown yet or its priority is at least the current one's. Example: a low-battery HIGH (2)
	// message is showing and an SMS arrives as NORMAL (1); the SMS is only queued. Showing cancels
	// the pending timeout, hides the operator row and starts a new 15 s timeout.
	private void showMessage(NotificationEntry notice)
	{
		if( notice.persistent )
		{
			addMessage( notice );
		}
		if( currentMessage == null ? true : currentMessage.priority <= notice.priority )
		{
			currentMessage = notice;
			if( messageTimeoutFuture != null )
				messageTimeoutFuture.cancel( false );
			operatorLayout.setVisibility( View.GONE );

			if( (infoText.getVisibility() == View.INVISIBLE) || (infoText.getVisibility() == View.GONE) )
			{
				hideCarers();

				infoText.setVisibility( View.VISIBLE );

			}

			infoText.setText( notice.text.toString().toUpperCase() );
			// This check may still see the previous layout; the global layout listener set in
			// onCreate repeats it after the new text is laid out.
			if( isInfoEllipsized() && notice.callback == null )
			{
				notice.callback = new OpenExitScreen( this );
			}

			// Cleared first so that a message without a callback leaves the bar without an action,
			// instead of keeping the previous message's action.
			statusBarRoot.setOnClickListener( null );
			if( notice.callback != null )
			{
				statusBarRoot.setOnClickListener( new RunnableClickListener( notice.callback ) );
			}

			messageTimeoutFuture = scheduler.schedule( messageTimeout , MSG_TIMEOUT , TimeUnit.MILLISECONDS );
		}
	}

	private void showMessageResource(int resourceID , int priority , Runnable callback)
	{
		// Entries built here are not persistent, so they are never queued and their type stays 0;
		// after their timeout they are replaced by the queue head or by the operator row.
		showMessage( new NotificationEntry( getString( resourceID ) , priority , callback , false ) );
	}

	private void showMessageText(CharSequence text , int priority , Runnable callback)
	{
		showMessage( new NotificationEntry( text , priority , callback , false ) );
	}

	private void showNetworkOperator()
	{
		// The message state is cleared only when the info line is visible; otherwise
		// currentMessage is left as it is.
		if( infoText.getVisibility() == View.VISIBLE )
		{
			infoText.setText( "" );
			infoText.setVisibility( View.GONE );
			currentMessage = null;
			statusBarRoot.setOnClickListener( null );
		}

		if( !prefs.getBoolean( getString( R.string.preference_key_settings_show_network_operator ) , true ) )
		{
			carersLayout.setVisibility( View.VISIBLE );
			operatorLayout.setVisibility( View.GONE );
			showCarers();
		}
		else
		{
			carersLayout.setVisibility( View.GONE );
			operatorLayout.setVisibility( View.VISIBLE );
		}

	}

	private void addMessage(NotificationEntry notice)
	{
		boolean add = true;

		// Persistent entries start as TYPE_DEFAULT (500) and are queued only after setType gives
		// them another type. A same-type entry at i is removed, the new one appended, and the
		// entry now at i set to NORMAL. Example: queue [missed, sms] plus a new missed gives [sms,
		// missed'], with sms set to NORMAL.
		if( notice.type != NotificationEntry.TYPE_DEFAULT )
		{
			for( int i = 0 ; i < messageQueue.size() ; i++ )
			{
				Log.e( "calls" , messageQueue.get( i ).type + " pers" );
				if( notice.type == messageQueue.get( i ).type )
				{
					messageQueue.remove( i );
					messageQueue.add( messageQueue.size() , notice );
					messageQueue.get( i ).priority = NotificationEntry.PRIORITY_NORMAL;
					add = false;
					break;
				}
			}
			if( add )
			messageQueue.add( notice );
		}
	}

	// Removes only the first entry of that type and reports whether it found one; callers move to
	// the next message only on true.
	private boolean removeMessageByType(int type)
	{
		boolean found = false;
		for( int i = 0 ; i < messageQueue.size() ; i++ )
		{
			if( messageQueue.get( i ).type == type )
			{
				messageQueue.remove( i );
				found = true;
				break;
			}
		}

		return found;
	}

	private void initLauncherButtons()
	{
		// The four slots are looked up by the names layout_launcher_button_i, _iv and _tv for i
		// from 0 to 3.
		launcherButtons = new LauncherButtonHolder[4];
		buttonWeathers = new Weather[MAINLENGTH];

		for( int i = 0 ; i < launcherButtons.length ; i++ )
		{
			Button btn = (Button)findViewById( getResources().getIdentifier(
					"layout_launcher_button_" + i , "id" , getPackageName() ) );
			btn.setSelected( true );

			ImageView iv = (ImageView)findViewById( getResources().getIdentifier(
					"layout_launcher_button_" + i + "_iv" , "id" , getPackageName() ) );

			TextView tv = (TextView)findViewById( getResources().getIdentifier(
					"layout_launcher_button_" + i + "_tv" , "id" , getPackageName() ) );

			launcherButtons[i] = new LauncherButtonHolder( btn , iv , tv );
		}
	}

	private void clearWeatherButtons()
	{
		// Drops each slot's weather view and resets the holder; callers run this before
		// showAppPage so no old weather stays on a slot that now holds another app.
		for( int i = 0 ; i < launcherButtons.length ; i++ )
		{
			if( buttonWeathers[i] != null )
			{
				buttonWeathers[i].clearWeather();
				buttonWeathers[i] = null;
			}
			launcherButtons[i].reset();

		}
	}

	private void initWeatherButton(int pos)
	{
		// The weather host is looked up with the prefix launcher_button_, not the
		// layout_launcher_button_ used for the button views; the holder is cleared to the slot's
		// theme background and the title reads "weather".
		int id = getResources().getIdentifier( "launcher_button_" + pos , "id" , getPackageName() );
		RelativeLayout rl = (RelativeLayout)findViewById( id );

		buttonWeathers[pos] = new Weather( this,  rl);

		launcherButtons[pos].clearWithBackground( getThemeButtonStyle( pos ) );
		
		TextView tv = (TextView)findViewById( getResources().getIdentifier(
				"layout_launcher_button_" + pos + "_tv" , "id" , getPackageName() ) );
		
		tv.setText( R.string.weather );
		tv.setVisibility( View.VISIBLE );


	}

	private void updateWeatherButtons()
	{
		if( launcherButtons == null || list == null  )
			return;
		
		// Walks only the shown page. For example, at index 4 with 6 entries, i runs over 4 and 5
		// and fills slots 0 and 1. A weather slot gets a weather view only when data is already
		// stored under SSPWeatherLastData.
		for( int i = appListIndex ; (i < (appListIndex + launcherButtons.length)) && (i < list.size()) ; i++ )
		{
			int pos = i % launcherButtons.length;
			LauncherAppData app = list.get( i );

			if( app.intentAction.equals( "me.fenvoza.weather.START" ) )
			{
				String weatherJSON = prefs.getString( "SSPWeatherLastData" , "" );
				if( !weatherJSON.equals( "" ) ) // only when weather data has been stored
				{
					if( buttonWeathers[pos] != null )
					{
						buttonWeathers[pos].clearWeather();
						buttonWeathers[pos] = null;
					}
					launcherButtons[pos].reset();

					launcherButtons[pos].getButton().setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
					launcherButtons[pos].setLabel( "" );
					
					initWeatherButton( pos );
				}

			}
		}
	}

	private void showAppPage(int offset)
	{
		Button appButton = null;
		// Both flags are recomputed from the entries on this page; onResume and the location and
		// network callbacks read them afterwards.
		weatherShown = false;
		appsShown = false;

		int i = offset;
		for( ; (i < (offset + launcherButtons.length)) && (i < list.size()) ; i++ )
		{
			// With offset a multiple of 4, pos equals i - offset, so list.get(offset + pos) below
			// is the same entry as list.get(i).
			int pos = i % launcherButtons.length;
			LauncherAppData app = list.get( i );
			launcherButtons[pos].getButton().setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );

			if( !app.intentAction.equals( "EMPTY" ) )
			{
				// approved external application: show its own icon
				if( app.intentAction.startsWith( "Launcher2.outer_approved_app" ) )
				{
					// The action reads "Launcher2.outer_approved_app:<package>"; the part after
					// the colon is used to find the app's icon.
					String[] components = app.intentAction.split( ":" );
					launcherButtons[pos].setAppWithDrawable( app, getThemeButtonStyle( pos ) , me.fenvoza.simplephone.library.FourButtonSettingsActivity.findAppIcon( app.titleString , components[1] , getPackageManager(), getApplicationContext() ) );
				}
				else if( app.intentAction.equals( "me.fenvoza.weather.START" ) )
				{
					weatherShown = true;
					updateWeatherButtons();

					String weatherJSON = prefs.getString( "SSPWeatherLastData" , "" );
					// Before any weather data is stored, the slot shows "no data" in the centre,
					// or nothing when button text is off.
					if( weatherJSON.equals( "" ) ) // no weather data stored yet
					{
						launcherButtons[pos].getButton().setGravity( Gravity.CENTER );
						if (displayButtonText)
							launcherButtons[pos].setLabelResource( R.string.no_data );
						else
							launcherButtons[pos].setLabelResource( 0 );
					}
				}
				else if( app.intentAction.equals( "Launcher2.applications" ) )
				{
					appsShown = true;
					launcherButtons[pos].bindApp( list.get(offset+pos), getThemeButtonStyle( pos ) );
					appButton = launcherButtons[pos].getButton();
				}
				else if ( app.intentAction.equals("Launcher2.none") )
				{
					// A "Launcher2.none" slot is blanked and disabled; it still receives the click
					// and long-click listeners below.
					launcherButtons[pos].getImageView().setImageResource( 0 );
					launcherButtons[pos].getButton().setEnabled( false );
					launcherButtons[pos].getButton().setText( null );
					launcherButtons[pos].getTitleView().setText( null );
				}
				else
				{
					launcherButtons[pos].bindApp( list.get(offset+pos) , getThemeButtonStyle( pos ) );
				}
				// Every entry except EMPTY gets a click handler bound to its list index and entry,
				// and a long-click that shows its help text when showHelp is on.
				launcherButtons[pos].setClickListener( new LauncherButtonClick( this , i , list.get( i ) ) );
				launcherButtons[pos].setLongClickListener( me.fenvoza.simplephone.fourbutton.PhoneDataHelper.createHelpLongClickListener( this , list.get( i ).getBtnHelp() , showHelp ) );
			}
			else
			{
				launcherButtons[pos].reset();
			}
		}
		Log.d("SimplePhone", "soffset+mainlength: " + (offset + launcherButtons.length) + ", list.size(): " + list.size() + " " + appsShown);
		// i equals the list size only when this page reaches the end of the list; the slots after
		// the last entry are reset. Example: 6 entries at offset 4 end with i = 6, pos 2, so slots
		// 2 and 3 are reset. With more than four entries the paging buttons then read "home",
		// because the next press wraps to 0.
		if( i == list.size() )
		{
			int pos = i % launcherButtons.length;
			if( pos != 0 )
				for( int j = 0 ; j < launcherButtons.length - pos ; j++ )
				{
					launcherButtons[pos + j].reset();
				}

			if( list.size() > MAINLENGTH )
			{
				if( appButton != null )
				appButton.setText( R.string.home );
				appsButton.setText( R.string.home );
			}
		}
		else
		{
			appsButton.setText( R.string.apps );
			if( appButton != null )
				appButton.setText( R.string.apps );
		}

		updateButtonLabels();
	}

	// Runs on a scheduler thread every 2 s and switches to the UI thread for updateWifiIcon; the
	// weak reference keeps the scheduled task from holding the activity alive.
	private static class WifiUpdateTask
			implements Runnable
	{
		private final WeakReference<HomeLauncher>	activity;

		public WifiUpdateTask(final HomeLauncher activity)
		{
			this.activity = new WeakReference<HomeLauncher>( activity );
		}

		public void run()
		{
			final HomeLauncher a = activity.get();

			if( a != null )
			{
				a.runOnUiThread( new Runnable()
				{
					public void run()
					{
						a.updateWifiIcon();
					}
				} );
			}
		}
	}

	// Used as the tap action for missed calls, unread texts and received texts. A tap drops a
	// queued received-text notice (not a missed-call one), moves the display on, and opens the
	// target with missedCalls set and the status extra "sms".
	private static class MissedCallsOpener
			implements Runnable
	{
		private WeakReference<HomeLauncher>	activity;
		private Class<?>									targetClass;

		public MissedCallsOpener(WeakReference<HomeLauncher> activity , Class<?> targetClass)
		{
			this.activity = activity;
			this.targetClass = targetClass;
		}

		public void run()
		{
			HomeLauncher a = activity.get();

			if( a != null )
			{
				if( a.removeMessageByType( NotificationEntry.TYPE_RECEIVED_SMS ) )
					a.showNextMessage();

				Intent i = new Intent( a.getApplicationContext() , targetClass );
				i.putExtra( "missedCalls" , true );
				i.putExtra( ReadMessagesTab.statusExtra , "sms" );
				a.startActivity( i );
			}
		}
	}

	private static class OpenExitScreen
			implements Runnable
	{
		private WeakReference<HomeLauncher>	activity;

		public OpenExitScreen(HomeLauncher activity)
		{
			this.activity = new WeakReference<HomeLauncher>( activity );
		}

		public void run()
		{
			HomeLauncher a = activity.get();

			if( a != null )
			{
				// The full text is read from infoText when the tap happens, so the screen shows
				// whatever message is displayed at that moment.
				Intent i = new Intent( a , ExitScreen.class );
				i.putExtra( ExitScreen.EXTRA_ACTIVITY_TYPE , ExitScreen.TYPE_DISPLAY_FULL );
				i.putExtra( ExitScreen.EXTRA_COUNTDOWN_TEXT , a.infoText.getText().toString() );
				a.startActivity( i );
			}
		}

	}

	// Runs on a scheduler thread 15 s after a message is shown and switches to the UI thread,
	// because showNextMessage changes views.
	private static class MessageTimeout
			implements Runnable
	{
		private final WeakReference<HomeLauncher>	activity;

		public MessageTimeout(HomeLauncher a)
		{
			activity = new WeakReference<HomeLauncher>( a );
		}

		public void run()
		{
			HomeLauncher a = activity.get();

			if( a != null )
			{
				a
						.runOnUiThread( new HomeLauncher.ShowNextMessage( activity ) );
			}
		}
	}

	private static class ShowNextMessage
			implements Runnable
	{

		private WeakReference<HomeLauncher>	activity;

		public ShowNextMessage(WeakReference<HomeLauncher> activity)
		{
			this.activity = activity;
		}

		public void run()
		{
			HomeLauncher a = activity.get();

			if( a != null )
			{
				a.showNextMessage();
			}
		}
	}

	private void showNextMessage()
	{
		// NotificationEntry does not override equals, so this compares identity. When the shown
		// entry is not the queue head it is lowered to LOW and the head is shown, which always
		// passes showMessage's priority check. If the head is already shown, or nothing is shown,
		// nothing changes and no new timeout is set. An empty queue brings back the operator or
		// carers.
		if( messageQueue.size() > 0 )
		{
			if( currentMessage != null )
			{
				if( !currentMessage.equals( messageQueue.get( 0 ) ) )
				{
					currentMessage.priority = NotificationEntry.PRIORITY_LOW;
					showMessage( messageQueue.get( 0 ) );
				}
			}
		}
		else if( messageQueue.size() <= 0 )
		{
			showNetworkOperator();
		}
	}

	// hook called once the preferences are loaded
	protected void onPreferencesLoaded(SharedPreferences preferences)
	{}

	private boolean isInfoEllipsized()
	{
		boolean ellipsized = false;
		// No layout yet means the text was not laid out and counts as not cut; with maxLines 2 and
		// an end ellipsis, a cut shows on the last line.
		Layout layout = infoText.getLayout();
		if( layout != null )
		{
			int lineCount = layout.getLineCount();
			if( lineCount > 0 )
			{
				lineCount--;
				if( layout.getEllipsisCount( lineCount ) > 0 )
					ellipsized = true;
			}
		}
		return ellipsized;
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so Back never leaves the launcher; it opens the menu instead.
		Log.d( "SimplePhone" , "onBackPressed Launcher2" );
		// back opens the menu instead of leaving the launcher
        openMenuSecure();

	}

	private class StepCounterPoller implements Runnable
	{
		private WeakReference<HomeLauncher>	activity;
		private Handler uiHandler;

		public StepCounterPoller(HomeLauncher mActivity, Handler handler) 
		{
			this.activity = new WeakReference<HomeLauncher>(mActivity);
			this.uiHandler = handler;
		}

		@Override
		public void run() 
		{
			// Every 30 s: beacon entries whose title is not "peers", and heart-rate entries,
			// refresh the button titles. Several matching entries refresh them several times in
			// one pass. It reposts itself only while the activity is still reachable; onPause
			// removes it.
			if(activity.get() != null)
			{
				ArrayList<LauncherAppData> list = activity.get().list;

				Log.i(logTag, "checking database for step counter");

				for (Iterator<LauncherAppData> iterator = list.iterator(); iterator.hasNext();) 
				{
					LauncherAppData app = iterator.next();

					if (app.packageName.equalsIgnoreCase( "si.torvenia.senseview.serviceblebeacons" ) && !getResources().getString( app.btnTitle ).equalsIgnoreCase( "peers" ))
						activity.get().updateStepCounters();
					else if( app.packageName.equalsIgnoreCase( "si.torvenia.senseview.servicebleheartrate" ))
						activity.get().updateStepCounters();
				}		

				uiHandler.postDelayed( this, 30000 );
			}
		}

	}

	private void updateStepCounters() 
	{
		// Each slot bound to app data gets its title rebuilt as a label plus the newest stored
		// value. The graph query comes from preferences, with a default from resources. Steps are
		// cast to int, so 1234.0 shows as 1234, while the other two sensor values are appended as
		// doubles, for example 72.5. Heart rate comes from getLastHeartRate.
		for (LauncherButtonHolder holder : launcherButtons) 
		{
			if (holder == null || holder.getLauncherAppData() == null)
				continue;

			if (holder.getLauncherAppData().packageName.equalsIgnoreCase( "si.torvenia.senseview.serviceblebeacons" ) &&
					getResources().getString( holder.getLauncherAppData().btnTitle ).equalsIgnoreCase( "peers steps" ))
			{	
				String peersStepsQuery = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
						getString( R.string.preference_key_current_activepers_graph ),
						getString( R.string.preference_default_activepers_graph ) );

				double steps = SenseDbReader.getLatestValue(peersStepsQuery);		

				// Update steps count
				holder.getLauncherAppData().titleString = getResources().getString( R.string.steps_lable ) + (int)steps;

				holder.getTitleView().setText( holder.getLauncherAppData().titleString );
			}
			else if( holder.getLauncherAppData().packageName.equalsIgnoreCase( "si.torvenia.senseview.servicebleheartrate" ) )
			{	    		
				int heartRate = SenseDbReader.getLastHeartRate();

				// Update heart rate
				holder.getLauncherAppData().titleString = getResources().getString( R.string.le_hr_lable ) + heartRate;

				holder.getTitleView().setText( holder.getLauncherAppData().titleString );
			}			
			else if( holder.getLauncherAppData().packageName.equalsIgnoreCase( "si.torvenia.senseview.servicezephyr" ) )
			{	    		
				String graphQuery = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
						getString( R.string.preference_key_current_bh3_graph ),
						getString( R.string.preference_default_bh3_graph ) );

				double value = SenseDbReader.getLatestValue(graphQuery);		

				// Update displayed value
				holder.getLauncherAppData().titleString = getResources().getString( R.string.bh3_lable ) + value;

				holder.getTitleView().setText( holder.getLauncherAppData().titleString );
			}	
			else if( holder.getLauncherAppData().packageName.equalsIgnoreCase( "si.torvenia.senseview.servicemytech" ) )
			{	    		
				String graphQuery = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
						getString( R.string.preference_key_current_mytech_graph ),
						getString( R.string.preference_default_mytech_graph ) );

				double value = SenseDbReader.getLatestValue(graphQuery);		

				// Update displayed value
				holder.getLauncherAppData().titleString = getResources().getString( R.string.mytech_lable ) + value;

				holder.getTitleView().setText( holder.getLauncherAppData().titleString );
			}			
		}		
	}
	
	// Called from the text button just before the advanced-mode flag is read, so a value left as a
	// string is converted first.
	private void migrateAdvancedModeSetting()
	{
		// the advanced mode preference may still be stored as a string
		try
		{
			prefs.getBoolean( getString( R.string.preference_key_settings_advanced_mode ) , true );
		}
		catch( ClassCastException e )
		{
			String temp = prefs.getString(
					getString( R.string.preference_key_settings_advanced_mode ) , "1" );

			Log.e( "exception" , "it works " + temp );
			prefs.edit().remove( getString( R.string.preference_key_settings_advanced_mode ) ).commit();
			if( temp.equals( "1" ) )
				prefs.edit().putBoolean( getString( R.string.preference_key_settings_advanced_mode ) , true ).commit();
			else if( temp.equals( "0" ) )
				prefs.edit().putBoolean( getString( R.string.preference_key_settings_advanced_mode ) , false ).commit();
		}		
	}

	private void openScreen( boolean isPhone , Class<?> targetClass)
	{
		// Advanced mode off with isPhone opens CallOrRecipientActivity whatever targetClass is.
		// Every other case opens targetClass, adding IsFromPhoneBtn only for a phone call.
		if( !prefs.getBoolean( getString( R.string.preference_key_settings_advanced_mode ) , true ) )
		{
			if( isPhone )
			{
				Intent phone = new Intent( getApplicationContext() , CallOrRecipientActivity.class );
				phone.putExtra( "me.fenvoza.simplephone.library.IsFromPhoneBtn" , true );
				startActivity( phone );
			}
			else
			{
				Intent text = new Intent( getApplicationContext() , targetClass );
				if( isPhone )
					text.putExtra( "me.fenvoza.simplephone.library.IsFromPhoneBtn" , isPhone );
				startActivity( text );
			}
		}
		else
		{
			Intent intent = new Intent( getApplicationContext() , targetClass );
			if( isPhone )
				intent.putExtra( "me.fenvoza.simplephone.library.IsFromPhoneBtn" , isPhone );
			startActivity( intent );
		}		
	}
	
	private class LauncherButtonClick implements View.OnClickListener
	{
		/**
		 * Holds the list index and entry from the moment the page was drawn, so the index passed
		 * to add-app is the position that onActivityResult inserts at.
		 */
		private WeakReference<HomeLauncher> activity;
		private int position = -1;
		private LauncherAppData appData;
		
		public LauncherButtonClick(HomeLauncher mActivity, int pos, LauncherAppData app) 
		{
			this.activity = new WeakReference<HomeLauncher>(mActivity);
			this.position = pos;
			appData = app;
		}
		
		@Override
		public void onClick(View v) 
		{
			HomeLauncher a = activity.get();
			if( a != null )
			{
				v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );

				if( appData.intentAction.equals( "Launcher2.call" ) )
				{
					a.openScreen( true , CallOrRecipientActivity.class );
				}
				else if( appData.intentAction.equals( "Launcher2.text" ) )
				{
					a.migrateAdvancedModeSetting();
					
					// Advanced mode, which defaults to true, opens AdvancedMessageActivity;
					// otherwise SimpleMessagesActivity.
					if( a.prefs.getBoolean( getString( R.string.preference_key_settings_advanced_mode ) , true ) )
					{
						a.openScreen( false , AdvancedMessageActivity.class );
					}
					else
					{
						a.openScreen( false , SimpleMessagesActivity.class );
					}
				}
				else if( appData.intentAction.equals( "Launcher2.locate" ) )
				{
					// Locate needs at least one contact in fourBtnContacts, while SOS below asks
					// for carer contacts only.
					if( a.fourBtnContacts.size() > 0 )
					{
						Intent i = new Intent( a.getApplicationContext() , SosLocationActivity.class );
						i.putExtra( ExitScreen.EXTRA_COUNTDOWN_TEXT , "Location" );
						a.startActivityForResult( i , LOCATE_REQUEST );
					}
					else
						a.createCustomToast( R.string.no_contacts_defined , Toast.LENGTH_LONG );
				}
				else if( appData.intentAction.equals( "Launcher2.sos" ) )
				{
					// SOS goes to the carers only
					if( me.fenvoza.simplephone.fourbutton.PhoneDataHelper.getContacts( a , true , false ).size() > 0 )
					{
						Intent i = new Intent( a.getApplicationContext() , SosLocationActivity.class );

						i.putExtra( ExitScreen.EXTRA_COUNTDOWN_TEXT , "SOS" );
						a.startActivityForResult( i , SOS_REQUEST );
					}
					else
						a.createCustomToast( R.string.no_contacts_defined , Toast.LENGTH_LONG );
				}
				else if( appData.intentAction.startsWith( "Launcher2.selectedCall" ) )
				{
					// The action reads "Launcher2.selectedCall:<number>". The call is placed with
					// the raw number; only the copy stored under custom_caller_outgoing_phone_num
					// is formatted, since formatting runs after the URI is built.
					String[] components = appData.intentAction.split( ":" );
					Intent t = new Intent( Intent.ACTION_CALL );
					t.setData( Uri.parse( "tel:" + components[1] ) );
					components[1] = PhoneNumberUtils.formatNumber( components[1] );
					a.prefs.edit().putString( "custom_caller_outgoing_phone_num" , components[1] ).commit();
					a.startActivity( t );
				}
				else if( appData.intentAction.equals( "Launcher2.add_app" ) )
				{
					// Sends this button's list index so that the chosen app is inserted in its
					// place, see request 100 in onActivityResult.
					Intent i = new Intent( a , AppSelectionActivity.class );
					i.putExtra( "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX" , position );
					a.startActivityForResult( i , 100 );
				}
				else if( appData.intentAction.startsWith( "Launcher2.outer_approved_app" ) )
				{
					String[] components = appData.intentAction.split( ":" );
					// A package with no launch intent gives null, which shows the not-installed
					// toast instead of starting anything.
					Intent launch = getPackageManager().getLaunchIntentForPackage( components[1] );
					if( launch != null )
						a.startActivity( launch );
					else
						a.createCustomToast( "APP NOT INSTALLED!" , Toast.LENGTH_SHORT );
				}
				else if( appData.intentAction.equals( "Launcher2.applications" ) )
				{
					// The same paging as the apps button; v is this slot's own Button, which gets
					// the "apps" label on the wrap.
					if( appListIndex + launcherButtons.length < list.size() )
					{
						appListIndex = appListIndex + launcherButtons.length;
					}
					else
					{
						appListIndex = 0;
						Button b = (Button)v;
						b.setText( R.string.apps );
					}
					clearWeatherButtons();

					showAppPage( appListIndex );
				}
				else if( appData.intentAction.startsWith( "si.torvenia.senseview.serviceblebeacons.START" ) )
				{
					if(getResources().getString( appData.btnTitle ).equalsIgnoreCase( "peers" ))
					{
						if( a.fourBtnContacts.size() > 0 )
						{
							Intent i = new Intent( a.getApplicationContext() , SosLocationActivity.class );

							i.putExtra( ExitScreen.EXTRA_COUNTDOWN_TEXT , "SOS" );
							// The peers button shares SosLocationActivity and SOS_REQUEST with SOS.
							a.startActivityForResult( i , SOS_REQUEST );
						}
						else
							a.createCustomToast( R.string.no_contacts_defined , Toast.LENGTH_LONG );	
					}
					else
					{
						Intent intent = new Intent(a.getApplicationContext(), SenseViewGraphPeers.class);
						a.startActivity(intent);
					}					
				}
				else if( appData.intentAction.startsWith( "si.torvenia.senseview.servicebleheartrate.START" ) )
				{
					Intent intent = new Intent(a.getApplicationContext(), SenseViewGraphHR.class);
					a.startActivity(intent);
				}				
				else if( appData.intentAction.startsWith( "Launcher2.profile" ) )
				{
					// Cycles normal 0, vibrate 1, silent 2, then back; for example from 2, 2 + 1 =
					// 3 is not below 3, so it returns to 0.
					int profile = getRingerProfile();

					if( (profile + 1) >= 3 )
						profile = 0;
					else
						profile++;

					setRingerProfile( profile );
				}
				else if( appData.intentAction.startsWith( "Launcher2.wifi" ) )
				{
					WifiManager wifiManager = (WifiManager)getSystemService( Context.WIFI_SERVICE );
					// The flag is set whether Wi-Fi is being turned on or off, but only an enabled
					// broadcast shows the toast and clears it.
					boolean success = wifiManager.setWifiEnabled( wifiManager.isWifiEnabled() == false );
					if( success )
					{
						updateWifiIcon();
						wifiToastPending = true;
					}
				}	
				else if( appData.intentAction.startsWith("Launcher2.bluetooth") )
				{
					BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();	
					
					if (btAdapter.isEnabled()) 
					{       
						// Turning Bluetooth off clears the flag and turning it on sets it, so only
						// a state-on broadcast after enabling shows the toast.
						btAdapter.disable();
						bluetoothToastPending = false;
					}
					else
					{
						btAdapter.enable();
						bluetoothToastPending = true;
					}					
				}
				else
				{
					try
					{
						// Any other action is sent as an implicit intent; with no handler the
						// not-installed toast appears.
						a.startActivity( new Intent( appData.intentAction ) );
					}
					catch( ActivityNotFoundException ex )
					{
						ex.printStackTrace();
						a.createCustomToast( "APP NOT INSTALLED!" , Toast.LENGTH_SHORT );
					}
				}
			}
		}		
	}
	
	private static class NoopSensorListener
			implements SensorEventListener
	{

		public NoopSensorListener(HomeLauncher a)
		{}

		public void onSensorChanged(SensorEvent event)
		{

		}

		public void onAccuracyChanged(Sensor sensor , int accuracy)
		{

		}
	}

	private static class SmsStatusReceiver
			extends
				BroadcastReceiver
	{
		private boolean								sent;
		private WeakReference<HomeLauncher>	activity;

		public SmsStatusReceiver(HomeLauncher activity , boolean sent)
		{
			this.activity = new WeakReference<HomeLauncher>( activity );
			this.sent = sent;
		}

		@Override
		public void onReceive(Context context , Intent intent)
		{
			HomeLauncher a = activity.get();
			if( a != null )
			{
				if( sent )
				{
					// The result code is the one set for the sent or delivery broadcast; RESULT_OK
					// means success, anything else a failure, each shown at top priority.
					if( getResultCode() == Activity.RESULT_OK )
						a.showMessageResource( R.string.sms_sent , NotificationEntry.PRIORITY_MAX , null );
					else
						a.showMessageResource( R.string.sms_not_sent , NotificationEntry.PRIORITY_MAX , null );
				}
				else
				{
					if( getResultCode() == Activity.RESULT_OK )
						a.showMessageResource( R.string.sms_delivered , NotificationEntry.PRIORITY_MAX , null );
					else
						a.showMessageResource( R.string.sms_not_delivered , NotificationEntry.PRIORITY_MAX , null );
				}
			}
		}
	}

	private class BluetoothStateReceiver extends BroadcastReceiver
	{
		private WeakReference<HomeLauncher> activity;
		public BluetoothStateReceiver(HomeLauncher act)
		{
			activity = new WeakReference<HomeLauncher>( act );
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			HomeLauncher a = activity.get();
			
			if( a != null )
			{
				// An inner class, so it reads bluetoothToastPending and calls createCustomToast on
				// the enclosing activity directly; the icon is refreshed on every state broadcast.
				int bluetoothState = intent.getIntExtra(
		                    BluetoothAdapter.EXTRA_STATE, -1);
		            
		            if (bluetoothState == BluetoothAdapter.STATE_ON && bluetoothToastPending) 
		            {
		            	createCustomToast( R.string.bluetooth_enabled , Toast.LENGTH_SHORT );
		            	bluetoothToastPending = false;
		            }
		            updateBluetoothIcon();
			}
		}
		
	}
	
	private class WifiStateReceiver extends BroadcastReceiver
	{

		private WeakReference<HomeLauncher>	activity;

		public WifiStateReceiver(HomeLauncher a)
		{
			activity = new WeakReference<HomeLauncher>( a );
		}

		@Override
		public void onReceive(Context arg0 , Intent intent)
		{
			HomeLauncher a = activity.get();
			if( a != null )
			{
				int wifiState = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE , -1 );
				// A broadcast without the state extra gives -1 and is ignored; any real state
				// refreshes the icon.
				if( wifiState != -1 )
				{
					a.updateWifiIcon();
					if(wifiState == WifiManager.WIFI_STATE_ENABLED && wifiToastPending)
					{
						a.createCustomToast( R.string.wifi_enabled , Toast.LENGTH_SHORT );
						wifiToastPending = false;
					}
				}
			}

		}
	}

	private static class BatteryReceiver
			extends
				BroadcastReceiver
	{
		private WeakReference<HomeLauncher>	activity;

		public BatteryReceiver(HomeLauncher a)
		{
			activity = new WeakReference<HomeLauncher>( a );
		}

		@Override
		public void onReceive(Context arg0 , Intent intent)
		{
			HomeLauncher a = activity.get();
			if( a != null )
			{
				a.handleBatteryChanged( intent );
			}
		}
	}

	private void handleBatteryChanged(Intent intent)
	{
		int status = intent.getIntExtra( BatteryManager.EXTRA_STATUS , -1 );
		int scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE , -1 );
		int batteryLevel = intent.getIntExtra( BatteryManager.EXTRA_LEVEL , -1 );

		// Level divided by scale; for example 45 of 100 gives 0.45. Only BATTERY_STATUS_CHARGING
		// counts as charging.
		float batteryLevelF = (float)batteryLevel / scale;

		boolean isCharging = false;

		switch( status )
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
				isCharging = true;
				break;
		}

		updateBatteryLevel( batteryLevelF , isCharging );
	}

	private void updateBatteryLevel(float batteryLevelF , boolean isCharging)
	{
		// Icon thresholds: below 0.2 shows bat_0, below 0.4 bat_1, below 0.6 bat_2, below 0.8
		// bat_3, otherwise bat_4. While charging only the animation is shown, and the blinking
		// state is left as it is.
		boolean isLow = false;

		batteryCharging = isCharging;
		if( batteryCharging )
		{
			batteryIcon.setImageDrawable( batteryAnim );
			if( hasWindowFocus )
				batteryAnim.start();
		}
		else
		{
			if( batteryAnim != null )
				batteryAnim.stop();

			if( batteryLevelF < 0.2f )
			{
				isLow = true;

				// At 5% or less the background blinks as well, and that blinking stops on the
				// first reading at or above 20%.
				if( batteryLevelF <= 0.05f )
				{
					setBlinking( true );
				}

				batteryIcon.setImageResource( R.drawable.bat_0 );

				// No decimal places; for example 0.15 gives "15", and the text becomes the
				// low-battery string followed by "(15%)". It is sent again with each battery
				// broadcast while the level stays low.
				String batteryPercentage = String.format( "%.0f" , (batteryLevelF * 100.0) );

				showMessageText( getString( R.string.low_bat ) + " (" + batteryPercentage + "%" + ")" , NotificationEntry.PRIORITY_HIGH , null );
			}
			else if( batteryLevelF < 0.4f )
			{
				batteryIcon.setImageResource( R.drawable.bat_1 );
			}
			else if( batteryLevelF < 0.6f )
			{
				batteryIcon.setImageResource( R.drawable.bat_2 );
			}
			else if( batteryLevelF < 0.8f )
			{
				batteryIcon.setImageResource( R.drawable.bat_3 );
			}
			else
			{
				batteryIcon.setImageResource( R.drawable.bat_4 );
			}

			if( !isLow && blinkRunning )
			{
				setBlinking( false );
			}
		}
	}

	private void setBlinking(boolean blink)
	{
		// Starts the loop only once; stopping removes every pending callback from handler and
		// resets the background transition to its start.
		if( blink && !blinkRunning )
		{
			blinkRunning = true;
			backgroundBlinker.run();
		}
		else if( !blink )
		{
			blinkRunning = false;
			handler.removeCallbacksAndMessages( null );
			((TransitionDrawable)buttonRoot.getBackground()).resetTransition();
			blinkState = false;
		}
	}

	private static class SmsReceiver
			extends
				SmsAbstractReceiver
	{
		private String							smsText;
		private WeakReference<HomeLauncher>	activity;

		public SmsReceiver(HomeLauncher a)
		{
			this.activity = new WeakReference<HomeLauncher>( a );
		}

		@Override
		public boolean parseTextMessages(SmsMessage[] messages)
		{
			HomeLauncher a = activity.get();

			boolean execute = false;

			if( a != null )
			{
				// Returns the flag that decides whether execute runs. The bodies of all parts are
				// joined into one text. A part reading "active" or "inactive" from a contact's
				// number updates that contact, saves it and refreshes the carers; each part sets
				// the flag, so the last part decides. Example: a matched "active" then any other
				// part gives true.
				execute = true;
				// the parts of a long text arrive together: the shown text joins their bodies
				String body = "";

				for( SmsMessage msg : messages )
				{
					Log.i( "SimplePhone" , "msg num: " + msg.getOriginatingAddress() + ", body: " + msg.getMessageBody() );
					body += msg.getMessageBody();
					// Rebuilt on each part with the joined body so far, so the final text uses the
					// last part's sender.
					smsText = a.getString( R.string.sms_from )
							+ me.fenvoza.simplephone.fourbutton.PhoneDataHelper.getContactDisplayName( getOnReceiveContext() , msg.getOriginatingAddress() , true )
							+ "\n" + body;

					if( msg.getMessageBody().toLowerCase().equals( "active" ) || msg.getMessageBody().toLowerCase().equals( "inactive" ) )
					{
						Log.i( "SimplePhone" , "msg body contains active or inactive" );
						for( Contact c : a.fourBtnContacts )
						{
							if( PhoneNumberUtils.compare( c.getNumber() , msg.getOriginatingAddress() ) )
							{
								if( msg.getMessageBody().toLowerCase().equals( "active" ) )
									c.setActive( true );
								else if( msg.getMessageBody().toLowerCase().equals( "inactive" ) )
									c.setActive( false );
								me.fenvoza.simplephone.fourbutton.PhoneDataHelper.saveContact( a , c );

								a.showCarers();
								Log.i( "SimplePhone" , "execute = false" );
								execute = false;
							}
						}
					}
					else
					{
						Log.i( "SimplePhone" , "execute = true" );
						execute = true;
					}
				}
				Log.i( "SimplePhone" , "return: " + execute );
			}
			else
				Log.i( "SimplePhone" , "execute = false" );

			return execute;
		}

		@Override
		public void execute()
		{
			Log.i( "SimplePhone" , "running execute()..." );
			HomeLauncher a = activity.get();

			if( a != null )
			{
				// The received text becomes a persistent TYPE_RECEIVED_SMS notice; tapping it
				// opens MessagesRead and drops the notice.
				NotificationEntry text = new NotificationEntry( smsText , NotificationEntry.PRIORITY_NORMAL , new MissedCallsOpener(
						activity , MessagesRead.class ) , true );
				text.setType( NotificationEntry.TYPE_RECEIVED_SMS );
				a.showMessage( text );
			}
		}
	}

	private class IconBlinkTimer
			extends
				CountDownTimer
	{

		public IconBlinkTimer(long millisInFuture , long countDownInterval)
		{
			super( millisInFuture , countDownInterval );
		}

		@Override
		public void onFinish()
		{
			if( blinkToggle )
			{
				// The icons alternate on each finish, and start() restarts the countdown; only
				// cancel() in the signal listener ends the loop.
				batteryIcon.setVisibility( View.GONE );
				signal.setVisibility( View.VISIBLE );
				blinkToggle = false;
			}
			else
			{
				batteryIcon.setVisibility( View.VISIBLE );
				signal.setVisibility( View.GONE );
				blinkToggle = true;
			}
			this.start();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{

		}
	}

	private static class PhoneSignalListener
			extends
				PhoneStateListener
	{
		private WeakReference<HomeLauncher>	activity;

		public PhoneSignalListener(HomeLauncher a)
		{
			this.activity = new WeakReference<HomeLauncher>( a );
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			HomeLauncher a = activity.get();

			if( a != null )
			{
				// Only GSM readings change anything. A strength of 0 or 99 means no network: the
				// signal icon alternates, the background blinks and a HIGH message appears. 1 to 4
				// is weak, for example 3: the icons alternate and the operator name is shown. 5
				// and above stops both timers and shows the battery icon.
				if( signalStrength.isGsm() )
				{
					int signalSize = signalStrength.getGsmSignalStrength();
					// getGsmSignalStrength returns 0–31, or 99 when unknown. In that case the
					// value is parsed from the space-separated text of SignalStrength.toString(),
					// or taken from getLevel() where that string has another layout.
					if( signalSize == 99 )
					// unknown strength: read it from the string form
					{
						try
						{
							String[] parts = signalStrength.toString().split( " " );
							signalSize = Integer.parseInt( parts[9].substring( 1 ) );
						}
						catch( RuntimeException e )
						{
							// another layout of the string form: the platform's level 0-4, spread
							// over the ranges below (0 none, 4 weak, 8 and above normal)
							signalSize = signalStrength.getLevel() * 4;
						}
					}

					if( signalSize == 0 || signalSize == 99 )
					{
						a.signal.setImageResource( R.drawable.sig1 );
						// start() on a running CountDownTimer restarts it, so a steady stream of
						// weak readings keeps pushing back the next icon swap.
						a.blinkTimer.start();
						a.setBlinking( true );
						a.showMessageText( a.getString( R.string.signal ) , NotificationEntry.PRIORITY_HIGH , null );
						a.operatorText.setText( R.string.no_network );
					}
					else if( signalSize > 0 && signalSize < 5 )
					{
						a.signal.setImageResource( R.drawable.sig2 );
						a.blinkTimer.start();
						String operator = a.telephony.getNetworkOperatorName();
						if( operator != null && !operator.equals( "" ) )
						{
							a.operatorText.setText( operator );

						}
					}
					else
					{
						a.blinkTimer.cancel();
						a.setBlinking( false );
						a.batteryIcon.setVisibility( View.VISIBLE );
						a.signal.setVisibility( View.GONE );
						String operator = a.telephony.getNetworkOperatorName();
						if( operator != null && !operator.equals( "" ) )
						{
							a.operatorText.setText( operator );
						}
					}
				}
			}
		}

		@Override
		public void onCallStateChanged(int state , String incomingNumber)
		{
			HomeLauncher a = activity.get();

			if( a != null )
			{
				switch( state )
				{
					case TelephonyManager.CALL_STATE_RINGING:
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// Ringing and off-hook both turn on the speakerphone at full call volume
						// when the preference is on; its key is the package name followed by the
						// setting key. callActive is set only off-hook, so a call that only rang
						// shows no end-call message.
						if( state == TelephonyManager.CALL_STATE_OFFHOOK )
							a.callActive = true;
						if( a.prefs.getBoolean( a.getPackageName() + a.getString( R.string.preference_key_settings_speakerphone ) ,
								true ) )
						{
							a.audioManager.setSpeakerphoneOn( true );

							a.audioManager.setStreamVolume(
									AudioManager.STREAM_VOICE_CALL ,
									a.audioManager.getStreamMaxVolume( AudioManager.STREAM_VOICE_CALL ) , 0 );
						}

						break;

					case TelephonyManager.CALL_STATE_IDLE:
						if( a.callActive )
						{
							a.callActive = false;
							a.showMessageResource( R.string.end_call , NotificationEntry.PRIORITY_MAX , null );
						}
						break;
				}
			}
		}
	}

	private static class RunnableClickListener
			implements
				View.OnClickListener
	{
		private Runnable	action;

		public RunnableClickListener(Runnable action)
		{
			this.action = action;
		}

		public void onClick(View v)
		{
			// A listener made with a null action throws on click; showMessage and the layout
			// listener create one only with a non-null callback.
			action.run();
		}
	}

	private static class BackgroundBlinker
			implements
				Runnable
	{
		private WeakReference<HomeLauncher>	activity;

		public BackgroundBlinker(HomeLauncher a)
		{
			this.activity = new WeakReference<HomeLauncher>( a );
		}

		public void run()
		{
			HomeLauncher a = activity.get();

			if( a != null )
			{
				// Each run reverses the background transition over 1000 ms and reposts itself 1000
				// ms later, so the background fades back and forth until setBlinking(false)
				// removes the callbacks.
				TransitionDrawable transition = (TransitionDrawable)a.buttonRoot.getBackground();

				if( a.blinkState == false )
				{
					a.blinkState = true;
					transition.startTransition( 1000 );
				}
				else
				{
					a.blinkState = false;
					transition.reverseTransition( 1000 );
				}

				a.handler.postDelayed( a.backgroundBlinker , 1000 );
			}
		}
	}

	// Ordered by priority from LOW 0 to MAX 3. Only persistent entries get a type: they start as
	// TYPE_DEFAULT and setType changes it, while non-persistent entries keep 0 and setType ignores
	// them.
	private static class NotificationEntry
	{
		public int		priority;
		public CharSequence	text;
		public Runnable	callback;
		public boolean	persistent;
		public int type;

		public static final int	PRIORITY_LOW		= 0;
		public static final int	PRIORITY_NORMAL		= 1;
		public static final int	PRIORITY_HIGH		= 2;
		public static final int	PRIORITY_MAX		= 3;

		public static final int	TYPE_DEFAULT		= 500;
		public static final int	TYPE_RECEIVED_SMS	= 501;
		public static final int	TYPE_MISSED_CALL	= 502;
		public static final int TYPE_UNREAD_SMS = 503;

		public NotificationEntry(CharSequence text , int priority , Runnable callback , boolean persistent)
		{
			this.text = text;
			this.priority = priority;
			this.callback = callback;
			this.persistent = persistent;

			if( persistent )
				this.type = TYPE_DEFAULT;
		}

		public void setType(int type)
		{
			if( persistent )
				this.type = type;
		}

		@Override
		public String toString() {
			return "priority " + priority + " persistent " + persistent + " type " + type;
		}
	}

	private static class NetworkChangeReceiver
			extends
				BroadcastReceiver
	{
		private WeakReference<HomeLauncher>	activity;

		public NetworkChangeReceiver(HomeLauncher a)
		{
			this.activity = new WeakReference<HomeLauncher>( a );
		}

		@Override
		public void onReceive(Context arg0 , Intent intent)
		{
			HomeLauncher a = activity.get();
			Log.d( "Launcher2.NetworkReceiver" , "received something!" );
			if( intent != null )
			{
				Log.d( "Launcher2.NetworkReceiver" , "intent action: " + intent.getAction() );
			}
			if( a != null )
			{
				if( a.weather != null )
					a.weather.clearWeather();

				// A connectivity or Wi-Fi change rebuilds the header weather and, while not
				// paused, asks for network location again, but only when the page has no weather
				// slot.
				if( !a.weatherShown )
				{
					a.weather = new Weather( a.weatherLayout , a );
					// onResume asks again, and onPause removes them, so a paused home asks for none
					if( !a.isPaused && LocationManager.NETWORK_PROVIDER != null && a.locationListener != null )
					{
						a.locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER , 0 , 0 , a.locationListener );
					}
				}
			}
		}
	}

	private int getRingerProfile()
	{
		int profile = prefs.getInt( getString( R.string.preference_key_current_profile ) , -1 );

		AudioManager audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );

		// The stored profile is used only when it matches the system ringer mode; otherwise the
		// mode decides. Example: stored 0 while the phone is set to vibrate returns 1. An unknown
		// mode with nothing stored returns -1.
		boolean checkRingMode = ((profile == 2 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				|| (profile == 1 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				|| (profile == 0 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) ;

		if( profile == -1 || !checkRingMode )
		{
			switch( audioManager.getRingerMode() )
			{
				case AudioManager.RINGER_MODE_SILENT:
					profile = 2;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					profile = 1;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					profile = 0;
					break;
			}
		}

		return profile;
	}

	private void setRingerProfile(int profile)
	{
		// Every value is stored, but only 0, 1 and 2 change the icon and the ringer mode; -1 is
		// stored and nothing else happens.
		prefs.edit().putInt( getString( R.string.preference_key_current_profile ) , profile ).commit();

		AudioManager audiomanager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );

		switch( profile )
		{
			case 0: // normal
				profileIcon.setImageResource( R.drawable.profile_pic_speaker );
				audiomanager.setRingerMode( AudioManager.RINGER_MODE_NORMAL );
				break;
			case 1: // vibrate
				profileIcon.setImageResource( R.drawable.profile_pic_vibrate );
				audiomanager.setRingerMode( AudioManager.RINGER_MODE_VIBRATE );
				break;
			case 2: // silent
				profileIcon.setImageResource( R.drawable.profile_pic_mute );
				audiomanager.setRingerMode( AudioManager.RINGER_MODE_SILENT );
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event)
	{
		switch( keyCode )
		{
			// Volume keys are consumed on the home screen, so they change no volume here.
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			case KeyEvent.KEYCODE_MENU:
				return openMenuSecure();
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	private boolean openMenuSecure()
	{
        // With password protection on, the password screen opens in input-only mode; otherwise the
        // menu opens directly. Both actions are the package name plus a suffix, and both are
        // started with REQUEST_EXIT_APPLICATION and the exit_btn extra.
        if( prefs.getBoolean( "password_protection_on_off" , false ) )
        {
                Intent intent = new Intent( getApplicationContext().getPackageName() + ".PasswordInputActivity" );
                intent.putExtra( "me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT" , true );
                intent.putExtra( "exit_btn" , true );
                startActivityForResult( intent , LibConstants.REQUEST_EXIT_APPLICATION );

                Log.e("menu","finish launcher");
        }
        else
        {
                Intent intent = new Intent( getApplicationContext().getPackageName() + ".Menu" );
                intent.putExtra( "exit_btn" , true );
                startActivityForResult( intent , LibConstants.REQUEST_EXIT_APPLICATION );
        }
        return true;
	}

}
