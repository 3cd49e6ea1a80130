/*
 * Watches the accelerometer inside a daily time window and starts the reply service when a block
 * of samples shows too little movement. onCreate reads the block length and the window's start and
 * end times from preferences. onSensorChanged passes only events whose time of day the comparisons
 * allow to getData, which fills the buffer until DEFAULT * DEFAULT_TIME_INTERVAL samples are in.
 * calculateMoves then counts samples far from the block mean, and reactOnCalculationInActivity
 * starts the reply service when that count is five or less.
 */
package me.fenvoza.library.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InactivityDetectionService extends Service implements SensorEventListener {

    private static InactivityDetectionService sInstance;
    private SensorManager sensorManager;  //Acc
    private double[] data;  //DEFAULT * DEFAULT_TIME_INTERVAL * 6 überhang
    private int DEFAULT = 300;
    /**
     * Overwritten from preferences in each onCreate; being static, it holds the last value read.
     */
    public static int DEFAULT_TIME_INTERVAL = 3;
    private int lastIndex;  //Last Array posistion
    private int aboveBelowAvg;  //Werte über und unter MiddleValue
    private int minAboveAvg = 5; //Schwellwert für aboveBelowAvg
    static SharedPreferences settings;
    private SharedPreferences prefs;
    /**
     * True from onStartCommand until onDestroy, so other code can check whether watching is
     * active.
     */
    public static boolean serviceIsRunning = false;

    /**
     * Parsed from hour and minute alone, so both fall on the same base day and compare by time of
     * day only.
     */
    public static Date date1, date2;
    private static String pattern = "k:mm";     //1-24h
    private static SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());


    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        InactivityDetectionService getService() {
            return InactivityDetectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onCreate() {

        Log.i("moveService", "onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        // With the default 3 a block is 300 * 3 = 900 samples, nominally three minutes at the 200
        // ms of SENSOR_DELAY_NORMAL.
        DEFAULT_TIME_INTERVAL = prefs.getInt("me.fenvoza.simplephone.interval", 3);
        sInstance = this;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
        lastIndex = 0;

        // If either stored time fails to parse, both fall back to 20:00 and 8:00.
        try {
            date1 = sdf.parse(prefs.getString("me.fenvoza.simplephone.timeFrom", "20:00"));
            date2 = sdf.parse(prefs.getString("me.fenvoza.simplephone.timeTo", "8:00"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                date1 = sdf.parse("20:00");
                date2 = sdf.parse("8:00");
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
    }

    public static InactivityDetectionService getInstance() {
        return sInstance;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("moveService", "onStartCommand");
        serviceIsRunning = true;
        setAndroidAcc();
        return START_STICKY;
    }

    public void onDestroy() {
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        serviceIsRunning = false;
        Log.i("moveService", "onDestroy");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // The current time is formatted and parsed again with the same pattern so it lands on
            // the same base day as date1 and date2.
            Date now = new Date(System.currentTimeMillis());
            String nowString = DateFormat.format(pattern, now).toString();
            try {
                now = sdf.parse(nowString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // checkTime returns Date.compareTo, which gives -1, 0 or 1. When the start is after
            // the end, as with the defaults 20:00 and 8:00, samples are kept only while now is
            // after 8:00 and before 20:00; at exactly either time nothing is kept.
            if (checkTime(date1, date2) == 1) {
                if ((checkTime(now, date1) == -1) && (checkTime(now, date2) == 1)) {
                    getData(event);
                }
            } else if (checkTime(date1, date2) == -1) {
                if ((checkTime(now, date1) == 1) && (checkTime(now, date2) == 1)) {
                    getData(event);
                } else if ((checkTime(now, date1) == -1) && (checkTime(now, date2) == -1)) {
                    getData(event);
                }
            }

            // Each event during the start minute replaces the buffer with zeros; lastIndex is left
            // unchanged.
            if (checkTime(now, date1) == 0) {
                Log.i("moveService", "clear data");
                // clear data when the start time is reached
                data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
            }
        }
    }

    private void getData(SensorEvent event) {
        double x = event.values[0];
        double y = event.values[1];
        double z = event.values[2];
        double value = Math.sqrt((x * x) + (y * y) + (z * z));

        data[lastIndex] = value;
        lastIndex++;

        //calculate and clear data
        if (lastIndex == DEFAULT * DEFAULT_TIME_INTERVAL) {
            calculateMoves();
            lastIndex = 0;
            data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
        }
    }

    private int checkTime(Date now, Date date2) {
        return now.compareTo(date2);
    }

    public void calculateMoves() {
        aboveBelowAvg = 0;
        double middleValue = getAvg();

        for (int i = 0; i < DEFAULT * DEFAULT_TIME_INTERVAL; i++) {
            // The same test as in FallDetectionService: more than 1.5 m/s² from the block mean
            // counts as movement.
            if (Math.abs(data[i] - middleValue) > 1.5) {
                Log.i("moveService", i + " " + Math.abs(data[i] - middleValue));
                aboveBelowAvg++;
            }
        }
        reactOnCalculationInActivity();
    }

    public void reactOnCalculationInActivity() {
        if (aboveBelowAvg > minAboveAvg) {
            Log.i("moveservice", aboveBelowAvg + " average");
            aboveBelowAvg = 0;
        } else {
            // Five or fewer deviating samples means too little movement. The action is the package
            // name plus ".ReplyService", e.g. "me.fenvoza.simplephone.ReplyService", and
            // setPackage keeps the intent inside this app.
            startService(new Intent(getApplicationContext().getPackageName() + ".ReplyService").setPackage(getPackageName()));

        }
    }

    public double getAvg() {
        double[] avg = data;
        int time = DEFAULT * DEFAULT_TIME_INTERVAL;
        double avgi = 0;
        // Every index is below the block length, so only the first branch runs and the result is
        // the plain mean of the block.
        for (int i = 0; i < DEFAULT * DEFAULT_TIME_INTERVAL; i++) {
            if (i < DEFAULT * DEFAULT_TIME_INTERVAL + 1) {
                avgi += avg[i];
                time = i + 1;
            } else {
                avgi += avg[i] - avg[i - (DEFAULT * DEFAULT_TIME_INTERVAL)];
            }
        }
        return avgi / time;
    }


    public void setAndroidAcc() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
}
