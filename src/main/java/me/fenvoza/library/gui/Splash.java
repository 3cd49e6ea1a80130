/*
 * Shows a timed splash screen and then opens the next screen. onCreate starts an MQTT service in
 * another package and seeds first-run preferences from the locale. It lays out the text by
 * orientation and posts runnable after one second. runnable reveals the text and posts
 * finishRunnable a second later; finishRunnable finishes and launches the promotion, the quick
 * start or the package's .START action. A touch makes the same choice at once and clears active,
 * so the pending runnables do nothing. An orientation change cancels both runnables and restarts
 * the splash.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

import org.acra.ErrorReporter;

import me.fenvoza.library.core.LibConstants;
import si.torvenia.library.res.R;

public class Splash extends Activity {
    /**
     * Cleared on touch; both runnables check it before acting, so a tapped-through splash never
     * launches a second screen.
     */
    protected boolean active = true;
    protected int splashTime = 3000;
    private TextView simple, ground, link, appName, appVersion;
    private int config;
    private Handler handler = new Handler();
    /**
     * Never set true here, so showApp does not change simple's visibility.
     */
    private boolean show = false;
    /**
     * Whether the first-start path opens QuickStartActivity; set from
     * QuickStartActivity.setImageSet.
     */
    private boolean quickStart = true;
    private boolean firstStart = true;
    private SharedPreferences sharedP;
    public boolean forceReset = false;
    private SharedPreferences defaultSharedPrefs;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        sharedP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent = getIntent();

        // Remembered so the next screen receives ForceResetExtra as well.
        if (intent != null && intent.getBooleanExtra("ForceResetExtra", false)) {
            forceReset = true;
        }

        // The service is started by explicit class name in another package. Any exception is
        // logged, and the splash continues without it.
        try {
            Intent mIntent = new Intent();
            String serviceClass = "si.senlab.mqttservice.MQTTService";
            mIntent.setClassName("si.senlab.mqttservice", serviceClass);

            defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The username preference is passed to the service as its topic.
            String topic = defaultSharedPrefs.getString("me.fenvoza.simplephone.library.rabbit.username", "");

            mIntent.putExtra("topic", topic);
            mIntent.putExtra("server", LibConstants.SERVER_MQTT_URL);
            String packageMB = "me.fenvoza.simplephone.library.messaging.receiver";
            mIntent.putExtra("broadcastReceiver", packageMB);
            String packageStatus = "me.fenvoza.simplephone.library.messaging.status.receiver";
            mIntent.putExtra("onlineStatusReceiver", packageStatus);

            startService(mIntent);
        } catch (Exception e) {
            Log.w("RabbitService", "exception");
            e.printStackTrace();
        }


        // Written only once. The flag is false only in the btsignal package, so only that package
        // shows the promotion screen.
        if (!sharedP.contains(".HideSenseViewPromotionNextTime")) {
            String packageN = getPackageName();
            boolean hidePromotion = !packageN.equals("me.fenvoza.btsignal");
            sharedP.edit().putBoolean(".HideSenseViewPromotionNextTime", hidePromotion).commit();
        }

        // Attaches the package name to ACRA crash reports.
        ErrorReporter.getInstance().putCustomData("Mode:", getApplicationContext().getPackageName());

        String packageN = getApplicationContext().getPackageName();
        quickStart = QuickStartActivity.setImageSet(packageN);

        // On the first run app_first_start is stored as true. Later runs read the stored value, so
        // firstStart stays true until something else stores false.
        if (!sharedP.contains("app_first_start")) {
            sharedP.edit().putBoolean("app_first_start", true).commit();
            firstStart = true;

            Locale loc = Locale.getDefault();

            // The locale's three-letter country sets the first-run default: temperature_on_off is
            // false for USA and true elsewhere.
            if (loc.getISO3Country().equals("USA")) {
                sharedP.edit().putBoolean("temperature_on_off", false).commit();
            } else {
                sharedP.edit().putBoolean("temperature_on_off", true).commit();
            }

            // The keyboard preference is forced on for Japan, China and Korea; other countries
            // take the boolean resource default.
            if (loc.getISO3Country().equals("JPN") || loc.getISO3Country().equals("CHN") || loc.getISO3Country().equals("KOR")) {
                sharedP.edit().putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", true).commit();
            } else {
                boolean showKeyboard = getResources().getBoolean(R.bool.preference_default_show_keyboard);
                sharedP.edit().putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", showKeyboard).commit();
            }

        } else {
            firstStart = sharedP.getBoolean("app_first_start", false);
        }
        Typeface type = Typeface.createFromAsset(this.getAssets(), "fonts/yanonekaffeesatz.ttf");
        Typeface type_bold = Typeface.createFromAsset(this.getAssets(), "fonts/yanonekaffeesatz-bold.ttf");

        // Only landscape and portrait pick a layout below.
        config = getResources().getConfiguration().orientation;

        // An orientation other than these two keeps the layout from the first setContentView and
        // leaves simple null, hence the check below.
        if (config == Configuration.ORIENTATION_LANDSCAPE) {

            setContentView(R.layout.splashl);
            simple = (TextView) findViewById(R.id.simple);
            simple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        } else if (config == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.splash);

            simple = (TextView) findViewById(R.id.simple);
            simple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        }
        if (simple != null && type_bold != null) {
            simple.setTypeface(type_bold);
        }
        // These views are looked up in whichever layout was set last; their sizes are in dip.
        appName = (TextView) findViewById(R.id.appName);
        appName.setTypeface(type_bold);
        appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 52);
        ground = (TextView) findViewById(R.id.groundedTV);
        ground.setText(R.string.app_title);
        ground.setTypeface(type_bold);
        ground.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);

        appName.setText(R.string.app_name);
        appVersion = (TextView) findViewById(R.id.appVersion);

        appVersion.setTypeface(type_bold);
        appVersion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        link = (TextView) findViewById(R.id.link);
        // Only the main simplephone package replaces the link text.
        if (getApplicationContext().getPackageName().equals("me.fenvoza.simplephone")) {
            link.setText(getResources().getText(R.string.qs11_2));
        }
        link.setTypeface(type);
        link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        // Linkify.ALL turns web addresses, emails and phone numbers in the text into tappable
        // links.
        Linkify.addLinks(link, Linkify.ALL);
        link.setLinkTextColor(getResources().getColor(R.color.splash_color));

        // Show the version part after the ':' of the version name
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            String v = pinfo.versionName;

            // For example, a versionName of "12:3.1" shows "v3.1"; a name without ':' leaves the
            // layout's text unchanged.
            String[] sv = v.split(":");
            if (sv.length > 1) {
                appVersion.setText("v" + sv[1]);
            }

        } catch (PackageManager.NameNotFoundException ignore) {
        }

        // First step of the timer: text is revealed after 1000 ms, and finishRunnable fires 1000
        // ms after that.
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Both pending runnables are removed first, so this instance cannot launch the next screen. It
     * then finishes and starts a fresh Splash that lays out for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        config = getResources().getConfiguration().orientation;

        handler.removeCallbacks(runnable);
        handler.removeCallbacks(finishRunnable);

        if (config == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.splashl);
            this.finish();
            this.startActivity(new Intent(getApplicationContext(), Splash.class));
        } else if (config == Configuration.ORIENTATION_PORTRAIT) {
            this.finish();
            setContentView(R.layout.splash);
            this.startActivity(new Intent(getApplicationContext(), Splash.class));
        }

    }

    /**
     * Makes the ground and link texts visible; simple is shown only when show is true.
     */
    private void showApp() {
        if (show) {
            simple.setVisibility(View.VISIBLE);
        }
        ground.setVisibility(View.VISIBLE);
        link.setVisibility(View.VISIBLE);
    }

    public Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (active) {
                    showApp();
                }
            } catch (Exception e) {
                Log.e("Runnable", e.toString());
            } finally {
                // In finally, so finishRunnable is still posted if showApp threw, unless a touch
                // has cleared active.
                if (active) {
                    handler.postDelayed(finishRunnable, 1000);
                }
            }
        }
    };

    private Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            if (active) {
                finish();
                // The promotion opens if its flag is false. Otherwise, on first start, the quick
                // start opens if setImageSet allowed it; else the package's .START action.
                // ForceResetExtra is passed on.
                if (!sharedP.getBoolean(".HideSenseViewPromotionNextTime", false)) {
                    Intent introIntent = new Intent(getApplicationContext(), SensViewPromotion.class);
                    startActivity(introIntent);
                } else {
                    if (firstStart) {
                        if (quickStart) {
                            Intent i = new Intent(getApplicationContext(), QuickStartActivity.class);
                            if (forceReset) {
                                i.putExtra("ForceResetExtra", true);
                            }
                            startActivity(i);
                        } else {
                            Intent i = new Intent(getApplicationContext().getPackageName() + ".START");
                            if (forceReset) {
                                i.putExtra("ForceResetExtra", true);
                            }
                            startActivity(i);
                        }
                    } else {
                        Intent i = new Intent(getApplicationContext().getPackageName() + ".START");
                        if (forceReset) {
                            i.putExtra("ForceResetExtra", true);
                        }
                        startActivity(i);
                    }
                }
            }
        }

    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Same choice as finishRunnable; ForceResetExtra is passed on here too.
            active = false;
            finish();
            if (!sharedP.getBoolean(".HideSenseViewPromotionNextTime", false)) {
                Intent introIntent = new Intent(getApplicationContext(), SensViewPromotion.class);
                startActivity(introIntent);
            } else {
                if (firstStart) {
                    if (quickStart) {
                        startActivity(new Intent(getApplicationContext(), QuickStartActivity.class).putExtra("ForceResetExtra", forceReset));
                    } else {
                        startActivity(new Intent(getApplicationContext().getPackageName() + ".START").putExtra("ForceResetExtra", forceReset));
                    }

                } else {
                    startActivity(new Intent(getApplicationContext().getPackageName() + ".START").putExtra("ForceResetExtra", forceReset));
                }
            }
        }
        return true;
    }

    /**
     * Empty on purpose in effect: back does nothing while the splash is showing.
     */
    @Override
    public void onBackPressed() {

    }
}
