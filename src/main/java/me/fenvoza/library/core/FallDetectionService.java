/*
 * Watches the accelerometer and looks for movement in fixed blocks of samples. Each event's
 * magnitude is stored in data until DEFAULT * DEFAULT_TIME samples are in. calculateMoves then
 * compares each sample with the block mean, reactOnCalculationInActivity acts on the count, and
 * the buffer restarts from index 0. onCreate must set up the sensor manager and buffer before
 * onStartCommand registers the listener; onDestroy unregisters it.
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
import android.util.Log;

public class FallDetectionService extends Service implements SensorEventListener {

    /**
     * Set in onCreate so other code can reach the running service through getInstance; null before
     * the first onCreate.
     */
    private static FallDetectionService sInstance;
    private SensorManager sensorManager;  //Acc
    /**
     * InactivityDetectionService builds the same ".ReplyService" suffix after the package name
     * when it starts the reply service.
     */
    public static final String REPLY_SERVICE_INTENT_ACTION = ".ReplyService";
    private double[] data;  //DEFAULT * DEFAULT_TIME * 6 überhang
    private int DEFAULT = 300;
    public static int SAVE_TIME = 3, DEFAULT_TIME = 5;
    private int lastIndex;  //Last Array posistion
    private int aboveBelowAvg;  //Werte über und unter MiddleValue
    private int minAboveAvg = 5; //Schwellwert für aboveBelowAvg
    static SharedPreferences settings;
    private SharedPreferences prefs;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process get the service object directly.
         */
        FallDetectionService getService() {
            return FallDetectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onCreate() {
        Log.i("fallDetection", "onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        sInstance = this;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only the first DEFAULT * DEFAULT_TIME entries (300 * 5 = 1500) are filled before a block
        // is evaluated; the array holds six times that.
        data = new double[DEFAULT * DEFAULT_TIME * 6];
        lastIndex = 0;
    }

    public static FallDetectionService getInstance() {
        return sInstance;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("fallDetection", "onStartCommand");
        setAndroidAcc();
        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onStartCommand and registers the listener again.
        return START_STICKY;
    }

    public void onDestroy() {
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        Log.i("fallDetection", "onDestroy");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            double x = event.values[0];
            double y = event.values[1];
            double z = event.values[2];
            // The magnitude ignores direction, so a phone at rest reads about 9.81 m/s² in any
            // orientation.
            double value = Math.sqrt((x * x) + (y * y) + (z * z));

            data[lastIndex] = value;
            lastIndex++;

            //calculate and clear data
            if (lastIndex == DEFAULT * DEFAULT_TIME) {
                // At the nominal 200 ms of SENSOR_DELAY_NORMAL, 1500 samples take about five
                // minutes; the array is then replaced so the next block starts from zeros.
                calculateMoves();
                lastIndex = 0;
                data = new double[DEFAULT * DEFAULT_TIME * 6];
            }

        }
    }

    public void calculateMoves() {
        aboveBelowAvg = 0;
        double middleValue = getAvg();

        for (int i = 0; i < DEFAULT * DEFAULT_TIME; i++) {
            // A sample counts when it lies more than 1.5 m/s² from the block mean; e.g. mean 9.81
            // and sample 11.5 differ by 1.69 and count.
            if (Math.abs(data[i] - middleValue) > 1.5) {
                Log.i("moveService", i + " " + Math.abs(data[i] - middleValue));
                aboveBelowAvg++;
            }
        }
        reactOnCalculationInActivity();
    }

    public void reactOnCalculationInActivity() {
        // More than minAboveAvg (5) such samples means the phone moved during this block; the
        // count is logged and cleared.
        if (aboveBelowAvg > minAboveAvg) {
            Log.i("fallDetection", aboveBelowAvg + " average");
            aboveBelowAvg = 0;
        } else {
            if (getApplicationContext().getPackageName().equals("me.fenvoza.simplephone")) {
                if (!prefs.getBoolean("changeto_incarmode_on_off", false)) {
                }
            } else {
                Log.i("fallDetection", "umru.xD");
            }
        }
    }

    public double getAvg() {
        double[] avg = data;
        int time = DEFAULT * DEFAULT_TIME;
        double avgi = 0;
        // i always stays below DEFAULT * DEFAULT_TIME, so each step takes the first branch and
        // time ends at 1500, giving the plain mean of the block.
        for (int i = 0; i < DEFAULT * DEFAULT_TIME; i++) {
            if (i < DEFAULT * DEFAULT_TIME + 1) {
                avgi += avg[i];
                time = i + 1;
            } else {
                avgi += avg[i] - avg[i - (DEFAULT * DEFAULT_TIME)];
            }
        }
        return avgi / time;
    }


    public void setAndroidAcc() {
        Log.i("fallDetection", "start listening phone acc");

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
}
