/*
 * Sends a text message with the phone's location to one number, then stops itself. onStartCommand
 * stores the target number and text from the intent and, on the first start only, asks for GPS
 * fixes and arms a two-minute timer. Whichever comes first ends the service: a fix sends the SMS
 * and broadcasts status "sent", and the timer broadcasts "not sent". onDestroy then cancels the
 * timer and removes the location listener.
 */
package me.fenvoza.library.core;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import me.fenvoza.library.gui.LocationMessage;

public class GPSMessageService extends Service {

    /**
     * Minimum time between GPS updates, in milliseconds.
     */
    private static final int LOCATION_INTERVAL = 1000;

    private Timer timer;

    /**
     * Prevents a second listener and timer when the service is started again while running, and
     * makes the listener ignore fixes after onDestroy.
     */
    private boolean serviceRunning = false;

    private LocationManager mLocationManager = null;
    private LocationListener locListener = null;

    private String num = null;
    private String msg = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.e("GPSService", "onCreate");

        // The intent can be null when the system restarts the sticky service; later starts with
        // extras replace num and msg even while a fix is pending.
        Bundle extra = intent != null ? intent.getExtras() : null;
        if (extra != null) {
            num = extra.getString("PhoneNum");
            msg = extra.getString("Message");
        }

        if (serviceRunning == false) {
            serviceRunning = true;

            Log.e("GPSService", "Starting the GPS Service");

            if (mLocationManager == null) {
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }


            locListener = new MyLocationListener();

            // With GPS disabled no updates are requested, so only the timer can end the service,
            // and it reports "not sent".
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0, locListener);
            }


            // give up after two minutes without a location fix
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("GPSService", "done");
                    Intent sendSmsIntent = new Intent();
                    sendSmsIntent.putExtra("SMSStatus", "not sent");
                    sendSmsIntent.setAction("com.selralio.android.symplymobile.core.GPSMessageService.SMS_SERVICE");
                    sendBroadcast(sendSmsIntent);
                    stopSelf();
                }
            }, 120000);
        }

        return START_STICKY;

    }

    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location loc) {
            if (serviceRunning) {
                if (loc != null) {
                    // Without both extras a fix is ignored and the service waits for the timer;
                    // msg is replaced by the text LocationMessage.getMessage builds from the fix
                    // and the earlier message.
                    if (num != null && msg != null) {
                        msg = LocationMessage.getMessage(loc, msg);
                        sendSms(msg, num);
                        Intent sendSmsIntent = new Intent();
                        sendSmsIntent.putExtra("SMSStatus", "sent");
                        sendSmsIntent.setAction("com.selralio.android.symplymobile.core.GPSMessageService.SMS_SERVICE");
                        sendBroadcast(sendSmsIntent);
                        stopSelf();
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    @Override
    public void onDestroy() {
        Log.e("GPSService", "Stoping the GPS Service");
        super.onDestroy();
        serviceRunning = false;
        if (timer != null) {
            timer.cancel();
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locListener);

        }

    }

    private void sendSms(String msg, String dest) {

        // A null or empty number or text sends nothing and raises no error.
        if (dest != null && dest.length() > 0 && msg != null && msg.length() > 0) {
            // Both PendingIntents use request code 0 and broadcast the SENT and DELIVERED actions,
            // so receivers of those actions learn the send result and the delivery report.
            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(
                    "me.fenvoza.simplephone.library.SmsMessage.SENT"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(
                    "me.fenvoza.simplephone.library.SmsMessage.DELIVERED"), 0);

            SmsManager smsManager = SmsManager.getDefault();
            Log.v("FenvoZa", "msg: " + msg);
            smsManager.sendTextMessage(dest, null, msg, sentPI, deliveredPI);
            Log.e("GPSService", "SMS sent");
        }
    }
}
