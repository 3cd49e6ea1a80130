package me.fenvoza.library.gui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import si.torvenia.simplephone.library.R;

/**
 * Builds a text message with a map link from the last known GPS or network fix. It also records
 * whether a fresh location search is worth doing.
 */
public class LocationMessage extends Activity {

	private String sos;
	private boolean searchAgain = false;
	private LocationManager mLocationManager;
	private LocationListener locListener;
	/**
	 * Shared by all instances, and the last constructor call sets it. getMessage reads it whenever
	 * sos is "SOS" or "Location".
	 */
	private static Context context;

	public LocationMessage(LocationListener locListener, String sos, LocationManager mLocationManager, Context context) {
		this.locListener = locListener;
		this.sos = sos;
		this.mLocationManager = mLocationManager;
		LocationMessage.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * set location listener
	 */
	public void setLocListener(LocationListener locListener) {
		this.locListener = locListener;
	}

	/**
	 * set Location Manager
	 */
	public void setLocManager(LocationManager mLocationManager) {
		this.mLocationManager = mLocationManager;
	}

	/**
	 * set SOS String
	 */
	public void setSosString(String sos) {
		this.sos = sos;
	}

	/** whether the location should be searched for again. */
	public boolean searchAgain() {
		return searchAgain;
	}

	/** build and return location based message */
	public String getLocationMessage() {
		Location gpsLocation = null;
		Location locationBasedOnNetwork = null;
		boolean usingGPS = false;
		String locationMessage = "Unknown";

		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.e("locationMessage", "GPS Enabled");
			usingGPS = true;
			// The cached fix may be null or old. Updates are removed straight after, so
			// locListener is registered only briefly.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
			gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			mLocationManager.removeUpdates(locListener);

		}
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Log.e("locationMessage", "Network");
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
			locationBasedOnNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			mLocationManager.removeUpdates(locListener);
		}

		// check if location based on gps first then on network
		if (gpsLocation != null && locationBasedOnNetwork != null) {
			long timeGps = gpsLocation.getTime();
			long timeLocation = locationBasedOnNetwork.getTime();
			long timeNewest;
			long timeOldest;
			Location locNewest;
			Location locOldest;
			Location finalLocation;

			// determine which time is newer
			if (timeGps > timeLocation) {
				Log.e("locationMessage", "GPSTIme>locationTime");
				timeNewest = timeGps;
				timeOldest = timeLocation;
				locNewest = gpsLocation;
				locOldest = locationBasedOnNetwork;
			} else {
				Log.e("locationMessage", "GPSTIme<locationTime");
				timeNewest = timeLocation;
				timeOldest = timeGps;
				locNewest = locationBasedOnNetwork;
				locOldest = gpsLocation;
			}

			// determine which accuracy is better
			if (gpsLocation.getAccuracy() < locationBasedOnNetwork.getAccuracy()) {
				Log.e("locationMessage", "GPS Acc < location Acc");
				finalLocation = gpsLocation;
			} else {
				Log.e("locationMessage", "GPS Acc > location Acc");
				finalLocation = locationBasedOnNetwork;
			}

			// Compared by age (ms before now): an older fix more than 5 times as old as the newer
			// one (plus 20) leaves only the newer; more than 1.5 times as old gives both links;
			// else the more accurate fix is sent.
			long now = System.currentTimeMillis();
			if (now - timeOldest > (5 * (now - timeNewest) + 20)) {
				Log.e("locationMessage", "timeOldest > (5*timeNewest+20)");
				locationMessage = getMessage(locNewest, sos);
			} else if (now - timeOldest > (1.5 * (now - timeNewest))) {
				Log.e("locationMessage", "timeOldest > 1.5*timeNewest");
				// adding both links to message
				locationMessage = getMessage(locOldest, sos) + "\n\n" + getMessage(locNewest, sos);
			} else {
				Log.e("locationMessage", timeOldest + ":" + timeNewest + ":" + (timeNewest * 5) + "20");
				locationMessage = getMessage(finalLocation, sos);
			}

		}
		// only network or gps based location
		else if (gpsLocation != null && locationBasedOnNetwork == null) {
			Log.e("locationMessage", "GPS != null, Net = Null");
			locationMessage = getMessage(gpsLocation, sos);
		} else if (locationBasedOnNetwork != null && gpsLocation == null) {
			Log.e("locationMessage", "Net != null GPS = Null");
			locationMessage = getMessage(locationBasedOnNetwork, sos);
		} else {
			Log.e("locationMessage", "Neznano");
			locationMessage = "Unknown";
		}
		// check if we need to search for location again (if both null)
		if (usingGPS == true && gpsLocation == null && locationBasedOnNetwork == null) {
			Log.e("locationMessage", "Obe null");
			searchAgain = true;
		}
		// check if we need to search for location again (if both low accuracy)
		if (gpsLocation != null && locationBasedOnNetwork != null) {
			// A fix is treated as too coarse when both accuracy radii exceed 100 m.
			if (gpsLocation.getAccuracy() > 100 && locationBasedOnNetwork.getAccuracy() > 100) {
				searchAgain = true;
			}
		}
		// check if only gps available but 10 minutes old
		if (gpsLocation != null && locationBasedOnNetwork == null) {
			// 600000 ms is 10 minutes.
			if (System.currentTimeMillis() - gpsLocation.getTime() > 600000) {
				searchAgain = true;
			}
		}

		return locationMessage;
	}

	/**
	 * location must be non-null, and sos must be non-null because equals is called on it.
	 */
	public static String getMessage(Location location, String sos) {
		Log.e("locationMessage", "V getMessage");
		// Latitude and longitude are appended as plain doubles joined by '+'. z=19 sets the map
		// zoom level.
		String locationMessage = " Google Maps link: " + "http://maps.google.com/maps?f=q&z=19" + "&q=" + location.getLatitude() + "+" + location.getLongitude();
		// kk gives the hour as 01 to 24. location.getAccuracy() is a radius in metres.
		locationMessage = locationMessage + " at " + DateFormat.format("dd. MM. yyyy, kk:mm:ss", location.getTime()) + " in " + location.getAccuracy() + "m radius.";
		// An exact "SOS" prepends the problem text and "Location" the pick-up text. Any other value
		// returns just the link and time text.
		if (sos.equals("SOS")) {
			Log.e("locationMessage", "SOS");
			locationMessage = context.getString(R.string.predefined_sms_have_problem) + "\n\n" + locationMessage;
		} else if (sos.equals("Location")) {
			Log.e("locationMessage", "ne SOS");
			locationMessage = context.getString(R.string.please_pick_me_up) + "\n\n" + locationMessage;
		} else {
			Log.e("locationMessage", "panic");
		}
		return locationMessage;
	}
}
