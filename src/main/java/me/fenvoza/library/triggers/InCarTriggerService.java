/*
 * Runs as a sticky foreground service that watches one chosen trigger source and turns the shared
 * preference "incar_is_incar_mode" on or off. The sources are the magnetic field sensor, a saved
 * Bluetooth device, or a plain NFC flag. On entry it launches the app's START activity, and on a
 * lost signal it later opens the home launcher. Both onStartCommand and the ServiceCommandReceiver
 * broadcast set currentTrigger and call startProperTriggerLoop, which stops the other sources and
 * starts the chosen one; an unknown trigger shuts the service down. The sensor listener and the
 * Bluetooth receivers share the preferences, inApp and the out-of-car handler: a lost signal posts
 * a delayed exit that a regained signal cancels. onStartCommand must run first, because it loads
 * sharedPrefs and builds the handlers these callbacks use.
 */
package me.fenvoza.library.triggers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import me.fenvoza.library.core.LibConstants;
import si.torvenia.simplephone.library.R;

@SuppressLint("FloatMath")
public class InCarTriggerService extends Service {
    private SensorEventListener sensorEventListener;
    private SensorManager sensorManager;
    private Sensor sensorMagneticField;
    /**
     * Set before the listener is registered and cleared by magnetTriggerStop, so repeated
     * magnetTriggerStart calls register only once.
     */
    private boolean sensorListenerRegistered = false;
    private Notification serviceNotification;
    /**
     * Makes the one-time setup in onStartCommand run once; stopService clears it.
     */
    private boolean serviceRunning = false;
    /**
     * While true, no trigger launches the START activity, although readings are still published
     * and exits still scheduled.
     */
    private boolean inApp = false;
    private Handler outOfCarHandler;
    private Runnable outOfCarRunnable;
    private BluetoothAdapter btAdapter;
    private BluetoothDeviceFoundReceiver btDeviceFoundReceiver;
    private ServiceCommandReceiver commandReceiver;
    private SharedPreferences sharedPrefs;
    /**
     * -1 means not yet loaded; the first onStartCommand reads it from preferences. Any value that
     * matches no source constant makes startProperTriggerLoop stop the service.
     */
    private int currentTrigger = -1;

    private Handler btDisabledHandler;
    private Runnable btDisabledRunnable;
    public static final int BT_DISABLED_RETRY_DELAY_MILLIS = 10000;
    /**
     * Used both as the exit delay after a lost signal and as the pause between discovery rounds in
     * scan mode.
     */
    public static final int OUT_OF_CAR_EXIT_DELAY_MILLIS = 5000;

    private boolean btDeviceFoundReceiverRegistered = false;
    private boolean btAutoConnectReceiverRegistered = false;
    private BluetoothAutomaticConnectReceiver btAutoConnectReceiver;

    /**
     * Covers one discovery round: set when the saved device is seen and reset when the round
     * finishes.
     */
    private boolean btDeviceFound = false;
    /**
     * usingBtScan and usingBtAutoConnect are exclusive modes, and the first path to see the saved
     * device claims one. The ACL receiver claims auto-connect only while scan is unset, and the
     * end of discovery claims scan only while auto-connect is unset. resetBluetoothLoops and
     * bluetoothTriggerStop clear both.
     */
    private boolean usingBtScan = false;
    private boolean usingBtAutoConnect = false;
    /**
     * True while an exit is pending, so repeated weak readings do not restart the exit delay each
     * time.
     */
    private boolean outOfCarTriggered;
    /**
     * Once stopService has run, a later onStartCommand does not register the command receiver
     * again.
     */
    private boolean serviceStopSelfCalled = false;

    /**
     * The only NFC state here; it is reported back through EXTRA_PUBLISH_NFC_TRIGGER_STATUS.
     */
    private boolean nfcTriggerEnabled = true;

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is driven only by start intents and command broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The trigger is stored as a string preference, so it is parsed; a non-numeric stored
        // value would throw NumberFormatException here.
        if (currentTrigger == -1) {
            currentTrigger = Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1"));
        }

        if (intent != null) {
            // This key is a fixed string, while the other extras are prefixed with the package
            // name, so senders must use exactly these forms.
            if (intent.hasExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP")) {
                inApp = intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false);
            }
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER")) {
                currentTrigger = intent.getIntExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", -1);
                // An explicit trigger overrides the stored one and switches sources at once; -1 or
                // an unknown value stops the service.
                startProperTriggerLoop();
            }
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_RESET_BLUETOOTH_LOOPS")) {
                resetBluetoothLoops();
            }
        } else {
            // restarted by the system: the stored trigger applies
            startProperTriggerLoop();
        }

        if (!serviceRunning) {
            serviceRunning = true;

            // After stopService the receiver stays unregistered, even if the system starts the
            // service again.
            if (commandReceiver == null && !serviceStopSelfCalled) {
                commandReceiver = new ServiceCommandReceiver();
                registerReceiver(commandReceiver, new IntentFilter("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE"));
            }

            // Created on the thread running onStartCommand, so the exit runnable runs on that
            // thread's looper.
            outOfCarHandler = new Handler();
            outOfCarRunnable = new Runnable() {
                public void run() {
                    // get outtta car, yo
                    Log.e("SimplePhone outOfCar", "Going outta car YO!");
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(InCarTriggerService.this);
                    // commit writes synchronously, so the flag is already off when the launcher
                    // comes up.
                    sharedPrefs.edit().putBoolean("incar_is_incar_mode", false).commit();

                    startDefaultLauncher();
                }
            };

            // Each start method returns at once unless currentTrigger is its source, so at most
            // one runs. Their registered flags stop a second registration after an earlier
            // startProperTriggerLoop call.
            magnetTriggerStart();
            bluetoothTriggerStart();

            String tickerText = getResources().getString(R.string.trigger_service_running);
            int icon = R.drawable.smsreply_notif_img;
            serviceNotification = new Notification(icon, tickerText, System.currentTimeMillis());
            Intent notificationIntent = new Intent(getApplicationContext().getPackageName() + ".START");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent.getActivity(this, 0, notificationIntent, 0);
            // Puts the service in the foreground, with the app_name string id used as the
            // notification id.
            startForeground(R.string.app_name, serviceNotification);
        }
        // START_STICKY makes the system recreate the service after it is killed, which delivers
        // the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels any pending exit first, so the launcher cannot open after teardown, then stops every
     * source and releases the receivers. serviceStopSelfCalled blocks the command receiver from
     * being registered again.
     */
    private void stopService() {
        if (outOfCarHandler != null) {
            outOfCarHandler.removeCallbacksAndMessages(null);
        }
        outOfCarRunnable = null;

        bluetoothTriggerStop();
        magnetTriggerStop();
        nfcTriggerStop();

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
            sensorManager = null;
        }

        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }

        if (btDeviceFoundReceiver != null && btDeviceFoundReceiverRegistered) {
            btDeviceFoundReceiverRegistered = false;
            unregisterReceiver(btDeviceFoundReceiver);
            btDeviceFoundReceiver = null;
        }

        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
            btAdapter = null;
        }

        if (btDisabledHandler != null) {
            btDisabledHandler.removeCallbacksAndMessages(null);
            btDisabledHandler = null;
        }
        btDisabledRunnable = null;

        serviceRunning = false;
        serviceStopSelfCalled = true;
        stopSelf();
    }

    /**
     * A HOME-category intent opens whichever launcher is default. NEW_TASK is needed because the
     * activity is started from a service context.
     */
    private void startDefaultLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Stops the sources that were not chosen before starting the chosen one, so only one source
     * feeds the in-car flag at a time.
     */
    private void startProperTriggerLoop() {
        Log.e("SimplePhone", "STARTING PROPER TRIGGER LOOP! currentTrigger: " + currentTrigger);
        switch (currentTrigger) {
            case TriggerConstants.SOURCE_TYPE_BLUETOOTH:
                magnetTriggerStop();
                nfcTriggerStop();
                bluetoothTriggerStart();
                break;
            case TriggerConstants.SOURCE_TYPE_NFC:
                bluetoothTriggerStop();
                magnetTriggerStop();
                nfcTriggerStart();
                break;
            case TriggerConstants.SOURCE_TYPE_MAGNETS:
                bluetoothTriggerStop();
                nfcTriggerStop();
                magnetTriggerStart();
                break;
            // -1 or an unknown trigger tears down everything, including the service itself.
            default:
                bluetoothTriggerStop();
                magnetTriggerStop();
                nfcTriggerStop();
                stopService();
                break;
        }
    }

    // --------------------------------------------------------
    // -------------------------------------
    // magnetic field trigger
    private void magnetTriggerStart() {
        // Also reached from EXTRA_START_MAGNETS_FOR_DIALOG, but it still does nothing unless the
        // magnet source is the current trigger.
        if (currentTrigger == TriggerConstants.SOURCE_TYPE_MAGNETS) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorMagneticField == null) {
                // Looked up once and reused when the trigger is restarted.
                sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
            if (!sensorListenerRegistered) {
                sensorListenerRegistered = true;
                // The listener object is built once and kept across stop and start, so
                // unregisterListener always gets the same instance.
                if (sensorEventListener == null) {
                    sensorEventListener = new SensorEventListener() {
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        }

                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            // tesla
                            float mT = (float) Math.sqrt(event.values[0] * event.values[0] +
                                    event.values[1] * event.values[1] + event.values[2] * event.values[2]);

                            Log.d("SimplePhone", "mT: " + mT + ", carMode: " + sharedPrefs.getBoolean("incar_is_incar_mode", true) +
                                    ", useMag? " + sharedPrefs.getBoolean("incar_mode_use_magnets", false) + ", inApp? " + inApp);

                            // publish values for the magnetic field configuration
                            Intent publishIntent = new Intent(getApplicationContext().getPackageName() + ".ACTION_COMMAND_TRIGGER_RECEIVER");
                            // Every reading is broadcast with its raw values, whatever the mode,
                            // so a configuration screen can show live data.
                            publishIntent.putExtra(getApplicationContext().getPackageName() + ".EXTRA_RECEIVE_UPDATES", true);
                            publishIntent.putExtra(getApplicationContext().getPackageName() + ".EXTRA_MAGNETIC_SENSOR_VALUES", event.values);
                            sendBroadcast(publishIntent);

                            // The in-car band lies above the stored calibration plus MIN_INTENSITY
                            // and below MAX_INTENSITY. A reading exactly at the lower edge, or at
                            // or above MAX_INTENSITY, matches neither branch and changes nothing.
                            if (mT > sharedPrefs.getInt("incar_mode_configure_triggers_magnetic", 0) + TriggerConstants.MIN_INTENSITY
                                    && mT < TriggerConstants.MAX_INTENSITY) {
                                // inside the car
                                outOfCarCancel();

                                // if car mode is off, we're not in-app and the magnetic trigger is selected, enable car mode
                                if (sharedPrefs.getBoolean("incar_is_incar_mode", true) == false
                                        && inApp == false && (Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == TriggerConstants.SOURCE_TYPE_MAGNETS)) {
                                    // The flag defaults to true when unset, so no launch happens
                                    // until something has written false. The app mode is switched
                                    // first, then the flag, then START is opened with the source;
                                    // CLEAR_TASK replaces any existing task.
                                    sharedPrefs.edit().putInt("toggle_application_mode", LibConstants.APPLICATION_MODE_DRIVERS).commit();
                                    sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
                                    Intent startIntent = new Intent(getApplicationContext().getPackageName() + ".START");
                                    startIntent.putExtra(".Extra.FromExternalSrc", TriggerConstants.SOURCE_TYPE_MAGNETS);
                                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(startIntent);
                                }
                            } else if (mT < sharedPrefs.getInt("incar_mode_configure_triggers_magnetic", 0) + TriggerConstants.MIN_INTENSITY && (Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == TriggerConstants.SOURCE_TYPE_MAGNETS)) {
                                // we're outside of the car, supposedly
                                outOfCarStart();
                            }
                        }
                    };
                }
                // The flag is set just before this, so the block runs once until magnetTriggerStop
                // clears it.
                sensorManager.registerListener(sensorEventListener, sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Clears the flag even without a manager, so a later start registers again.
     */
    private void magnetTriggerStop() {
        if (sensorManager != null && sensorEventListener != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
        sensorListenerRegistered = false;
    }

    // -------------------------------------
    // bluetooth trigger
    private void bluetoothTriggerStart() {

        // Builds the adapter, retry handler and runnable lazily, runs the first discovery pass,
        // then registers the found/finished receiver once.
        if (currentTrigger == TriggerConstants.SOURCE_TYPE_BLUETOOTH) {
            if (btAdapter == null) {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (btDisabledHandler == null) {
                btDisabledHandler = new Handler();
            }
            if (btDisabledRunnable == null) {
                btDisabledRunnable = new Runnable() {
                    public void run() {
                        // call loop again
                        discoverDevices();
                    }
                };
            }

            discoverDevices();

            if (btDeviceFoundReceiver == null) {
                btDeviceFoundReceiver = new BluetoothDeviceFoundReceiver();
            }

            // One receiver handles both the per-device ACTION_FOUND events and the end of each
            // discovery round.
            if (btDeviceFoundReceiverRegistered == false) {
                btDeviceFoundReceiverRegistered = true;

                // Register the BroadcastReceiver
                IntentFilter btIntentFilter = new IntentFilter();
                btIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                btIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                registerReceiver(btDeviceFoundReceiver, btIntentFilter);
            }
        }
    }

    /**
     * Drops pending retries and rescans and cancels an active scan. The auto-connect receiver is
     * unregistered and nulled, so discoverDevices builds a new one. Clearing both mode flags lets
     * the next start pick a mode again.
     */
    private void bluetoothTriggerStop() {
        if (btAdapter != null) {
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
        }
        if (btDisabledHandler != null) {
            btDisabledHandler.removeCallbacksAndMessages(null);
        }
        if (btDeviceFoundReceiver != null && btDeviceFoundReceiverRegistered) {
            btDeviceFoundReceiverRegistered = false;
            unregisterReceiver(btDeviceFoundReceiver);
        }
        if (btAutoConnectReceiver != null && btAutoConnectReceiverRegistered) {
            btAutoConnectReceiverRegistered = false;
            unregisterReceiver(btAutoConnectReceiver);
            btAutoConnectReceiver = null;
        }
        usingBtScan = false;
        usingBtAutoConnect = false;
    }

    // -------------------------------------
    // nfc trigger
    private void nfcTriggerStart() {
        // Only flips the flag; nothing else here changes for NFC.
        if (this.nfcTriggerEnabled == false) {
            this.nfcTriggerEnabled = true;
        }
    }

    private void nfcTriggerStop() {
        if (this.nfcTriggerEnabled == true) {
            this.nfcTriggerEnabled = false;
        }
    }

    /**
     * Starts a discovery scan (unless the auto-connect mode is in use) and listens for ACL connections.
     * While the adapter is disabled, retries after a delay.
     */
    private void discoverDevices() {
        // A scan starts on every pass unless auto-connect mode has been claimed. The ACL receiver
        // is registered once, and any queued retry or rescan is dropped, so only one loop is
        // alive.
        if (btAdapter.isEnabled()) {
            Log.v("SimplePhone bt", "starting bt loop! usingBtScan: " + usingBtScan + ", usingBtAutoConnect: " + usingBtAutoConnect);

            if (usingBtAutoConnect == false) {
                btAdapter.startDiscovery();
            }

            if (btAutoConnectReceiver == null && btAutoConnectReceiverRegistered == false) {
                btAutoConnectReceiverRegistered = true;
                btAutoConnectReceiver = new BluetoothAutomaticConnectReceiver();
                IntentFilter btIntentFilter = new IntentFilter();
                btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                registerReceiver(btAutoConnectReceiver, btIntentFilter);
            }

            btDisabledHandler.removeCallbacksAndMessages(null);
        } else {
            // While the adapter is off, discoverDevices re-posts itself every
            // BT_DISABLED_RETRY_DELAY_MILLIS, 10000 ms, until Bluetooth comes on or
            // bluetoothTriggerStop removes the callbacks.
            Log.v("SimplePhone bt", "Adapter not enabled, going thru handler loop.");

            if (Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == TriggerConstants.SOURCE_TYPE_BLUETOOTH) {
            }
            // as long as bluetooth is off, the loop will keep on keepin' on, checking the status of the adapter.
            btDisabledHandler.postDelayed(btDisabledRunnable, BT_DISABLED_RETRY_DELAY_MILLIS);
        }
    }

    private void outOfCarStart() {
        // Acts only when in-car mode is on (the default when unset) and no exit is pending. For
        // example, a signal lost at time t opens the launcher at t + 5000 ms unless outOfCarCancel
        // runs first.
        if (outOfCarTriggered == false && sharedPrefs.getBoolean("incar_is_incar_mode", true)) {
            Log.d("SimplePhone outOfCar", "outOfCarTriggered!");
            outOfCarTriggered = true;

            // Clearing first guarantees a single pending exit on the handler.
            outOfCarHandler.removeCallbacksAndMessages(null);
            outOfCarHandler.postDelayed(outOfCarRunnable, OUT_OF_CAR_EXIT_DELAY_MILLIS);
        }
    }

    private void outOfCarCancel() {
        // Only a pending exit is cancelled, so repeated strong readings cost nothing.
        if (outOfCarTriggered == true) {
            Log.d("SimplePhone outOfCar", "got back in car, stopping outOfCarTriggered!");
            outOfCarTriggered = false;

            outOfCarHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clearing both modes lets the next Bluetooth event pick scan or auto-connect again. A new
     * pass starts only when Bluetooth is the current source.
     */
    private void resetBluetoothLoops() {
        Log.i("SimplePhone bt", "reset Bluetooth loops.");
        usingBtScan = false;
        usingBtAutoConnect = false;

        // start bluetooth loop again
        if (currentTrigger == TriggerConstants.SOURCE_TYPE_BLUETOOTH)
            discoverDevices();
    }

    /**
     * Drives scan mode. A sighting of the saved address ends the round early and may enter car
     * mode. The finished event decides whether to keep rescanning, and clears the in-car flag when
     * the round missed the device.
     */
    private class BluetoothDeviceFoundReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.v("SimplePhone bt", "[DEVICE]: " + device.getName() + ", MAC: " + device.getAddress());

                // The "none" default cannot match a real colon-separated hex address, so with no
                // saved device nothing ever matches.
                String correctMac = sharedPrefs.getString("incar_mode_bluetooth_chooser", "none");
                if (device.getAddress().equals(correctMac.toUpperCase(Locale.getDefault()))) {
                    Log.e("SimplePhone bt", "found our saved device!");
                    btDeviceFound = true;
                    // Ending discovery early delivers ACTION_DISCOVERY_FINISHED while
                    // btDeviceFound is still true.
                    btAdapter.cancelDiscovery();

                    if (sharedPrefs.getBoolean("incar_is_incar_mode", true) == false && inApp == false &&
                            (Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == TriggerConstants.SOURCE_TYPE_BLUETOOTH)) {
                        if (sharedPrefs.getBoolean("incar_is_incar_mode", false) == false) {
                            sharedPrefs.edit().putInt("toggle_application_mode", LibConstants.APPLICATION_MODE_DRIVERS).commit();
                            sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
                            Intent startIntent = new Intent(getApplicationContext().getPackageName() + ".START");
                            startIntent.putExtra(".Extra.FromExternalSrc", TriggerConstants.SOURCE_TYPE_BLUETOOTH);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(startIntent);
                        }
                    }
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.v("SimplePhone bt", "discovery finished! Device found: " + btDeviceFound);

                // A round without the device turns in-car mode off right away, with no exit delay
                // and no launcher.
                if (btDeviceFound == false) {
                    sharedPrefs.edit().putBoolean("incar_is_incar_mode", false).commit();
                }

                // The first round that finds the device claims scan mode, unless auto-connect
                // already won. From then on a rescan is queued every 5000 ms.
                if (usingBtAutoConnect == false && btDeviceFound == true) {
                    usingBtScan = true;
                }
                btDeviceFound = false;
                if (usingBtScan == true) {
                    Log.d("SimplePhone bt", "--------------------using device discovery mode!");
                    btDisabledHandler.postDelayed(btDisabledRunnable, OUT_OF_CAR_EXIT_DELAY_MILLIS);
                }
            }
        }
    }

    /**
     * Drives auto-connect mode. Only events for the saved device count, and only while scan mode
     * is unclaimed. Once claimed, discoverDevices stops starting scans; connections cancel a
     * pending exit and may enter car mode, and disconnections schedule one.
     */
    private class BluetoothAutomaticConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            String correctMac = sharedPrefs.getString("incar_mode_bluetooth_chooser", "none");
            if (device.getAddress().toUpperCase(Locale.getDefault()).equals(correctMac.toUpperCase()) && usingBtScan == false) {
                usingBtAutoConnect = true;
                Log.d("SimplePhone bt", "--------------------using auto-connect loop mode!");
                if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    Log.d("SimplePhone bt", "===our device CONNECTED!");

                    // back inside the car
                    outOfCarCancel();

                    // only send the intent if we're NOT in-app and bluetooth trigger is selected and car mode is off
                    if (sharedPrefs.getBoolean("incar_is_incar_mode", true) == false &&
                            inApp == false &&
                            (Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == TriggerConstants.SOURCE_TYPE_BLUETOOTH)) {

                        // This repeats the in-car check above; when both pass, the steps match the
                        // magnet path: drivers mode, then the flag, then START with the Bluetooth
                        // source.
                        if (sharedPrefs.getBoolean("incar_is_incar_mode", false) == false) {
                            sharedPrefs.edit().putInt("toggle_application_mode", LibConstants.APPLICATION_MODE_DRIVERS).commit();
                            sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
                            Intent startIntent = new Intent(getApplicationContext().getPackageName() + ".START");
                            startIntent.putExtra(".Extra.FromExternalSrc", TriggerConstants.SOURCE_TYPE_BLUETOOTH);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(startIntent);
                        }
                    }
                } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    Log.e("SimplePhone bt", "===our device DISCONNECTED!");

                    // we're outside of the car, supposedly
                    outOfCarStart();
                }
            }
        }

    }

    /**
     * A broadcast-receiver responsible for receiving commands intended for the InCarTriggerService. It looks for the following:
     * <li>EXTRA_STOP_MAGNETIC_FIELD_SERVICE</li>
     * <li>EXTRA_IN_APP</li>
     * <li>EXTRA_START_MAGNETS_FOR_DIALOG</li>
     * <li>EXTRA_CURRENTLY_SELECTED_TRIGGER</li>
     * <li>EXTRA_PUBLISH_NFC_TRIGGER_STATUS</li>
     * <li>EXTRA_RESET_BLUETOOTH_LOOPS</li>
     */
    private class ServiceCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE"))
                stopService();

            if (intent.hasExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP")) {
                inApp = intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false);
                Log.v("SimpleAppStuff", "got inApp: " + inApp);
            }

            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_START_MAGNETS_FOR_DIALOG")) {
                // inApp is set so that readings taken for the dialog cannot launch the START
                // activity. magnetTriggerStart still registers only if magnets are the current
                // trigger.
                inApp = true; // need to set this
                magnetTriggerStart();
            }

            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER")) {
                currentTrigger = intent.getIntExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", -1);
                startProperTriggerLoop();
            }

            // Replies with a broadcast carrying the NFC flag and the current inApp value.
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_PUBLISH_NFC_TRIGGER_STATUS")) {
                // publish NFC detector(s)' status
                Intent publishIntent = new Intent(getApplicationContext().getPackageName() + ".ACTION_NFC_DETECTOR_COMMAND");
                publishIntent.putExtra(getApplicationContext().getPackageName() + ".EXTRA_NFC_DETECTOR_ENABLED", nfcTriggerEnabled);
                publishIntent.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", inApp);
                sendBroadcast(publishIntent);
            }

            // Resets the Bluetooth modes and, when Bluetooth is the current source, starts a new
            // discovery pass.
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_RESET_BLUETOOTH_LOOPS")) {
                resetBluetoothLoops();
            }
        }
    }
}
