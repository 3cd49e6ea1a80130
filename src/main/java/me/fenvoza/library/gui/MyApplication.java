/*
 * Sets up crash reporting when the process starts and hands out analytics trackers, creating each
 * kind once and then reusing it. onCreate sets up ACRA, lets a system property replace the report
 * endpoint and tags every report with the package name. getTracker fills a map keyed by
 * TrackerName on first request, under the instance lock.
 */
package me.fenvoza.library.gui;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

import si.torvenia.phone.library.R;

@ReportsCrashes(
		formKey = "",
		formUri = "https://crash-reports.example/acra/report.php",
		logcatArguments = { "-t", "100", "-v", "long", "ACRA:S" },
		customReportContent = {
				ReportField.APP_VERSION_NAME,
				ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL,
				ReportField.CUSTOM_DATA,
				ReportField.STACK_TRACE,
				ReportField.LOGCAT,
				ReportField.TOTAL_MEM_SIZE,
				ReportField.AVAILABLE_MEM_SIZE,
				ReportField.DEVICE_ID
				}
		)
public class MyApplication extends MultiDexApplication{
	@Override
	public void onCreate() {
		// Runs before super.onCreate, so reporting is already active for the rest of application
		// startup.
		ACRA.init(this);
		// If the acra.formUri system property is set, it replaces the endpoint from the
		// annotation; otherwise the annotated value is kept.
		ACRA.getConfig().setFormUri(System.getProperty("acra.formUri", ACRA.getConfig().formUri()));
		// The CUSTOM_DATA field in the report content list is what makes this value appear in each
		// report.
		ACRA.getErrorReporter().putCustomData("packageName", getPackageName());
		super.onCreate();
	}
	
	private static final String PROPERTY_ID = "UA-00000000-0";
	public static int GENERAL_TRACKER = 0;
	private static final String TAG = "MyApp";

	public enum TrackerName {
		APP_TRACKER, 
		GLOBAL_TRACKER, 
		ECOMMERCE_TRACKER, 
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	// Synchronized so two callers cannot both create a tracker for the same key. APP_TRACKER and
	// ECOMMERCE_TRACKER are built from XML configs and GLOBAL_TRACKER from PROPERTY_ID; any other
	// value falls into the ecommerce branch.
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER)
				t  = analytics.newTracker(R.xml.app_tracker);
			else if (trackerId == TrackerName.GLOBAL_TRACKER)
				t  = analytics.newTracker(PROPERTY_ID);
			else
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
