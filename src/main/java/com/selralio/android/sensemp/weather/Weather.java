/*
 * Shows a weather button inside a parent layout and fills it either from cached forecast text in
 * the default SharedPreferences or, once that cache is over six hours old, from an HTTP fetch run
 * in an AsyncTask. parseWeatherData turns the stored text into static arrays and a static unit,
 * which both updateWeatherView and WeatherDetails read, so a parse must happen before either shows
 * anything. Once the button is shown, a self-restarting CountDownTimer swaps the icon and the
 * temperature text every two seconds until clearWeather cancels it. Clicking the button opens
 * WeatherDetails.
 */
package com.selralio.android.sensemp.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import si.torvenia.app.shared.R;

public class Weather {

	private ChangeTempIcon timer;
	private boolean showIcon = false;
	private boolean fromApp = false;
	private RelativeLayout parentLayout;
	private LinearLayout parentWeatherLayout;
	private Context parentContext;
	private LinearLayout weatherViewBtn;
	private LayoutInflater factory;
	private SharedPreferences appPrefs;
	private String weatherData = "";
	/**
	 * Static so that WeatherDetails can read them; index i holds forecast slot i, from 0 to 3, and
	 * every parse replaces all three arrays.
	 */
	static int[] temperature;
	static String[] cloudcover;
	/**
	 * Either "Celsius" or "Fahrenheit"; because it is static, the last constructor or setter call
	 * decides the unit for every instance.
	 */
	static String temperatureunit;
	static int[] precipitation;
	/**
	 * Zero in both means no location, and the fetch task then skips the request.
	 */
	private double glat = 0;
	private double glong = 0;

	private TextView temp;
	private ImageView icon;

	/**
	 * The preference "temperature_on_off" being true selects Celsius; when absent it reads false,
	 * which gives Fahrenheit.
	 */
	private boolean usesCelsius(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("temperature_on_off", false);
	}

	public Weather(LinearLayout parentWeatherLayout, Context context) {

		// The unit has to be set before retrieveCurrentWeather, because parsing picks the Celsius
		// or Fahrenheit half of the stored text by it.
		if (!usesCelsius(context)) {
			setFahrenheit();
		} else {
			setCelsius();
		}

		this.parentContext = context;
		this.parentWeatherLayout = parentWeatherLayout;

		// appPrefs must be set before setWeatherButton reads "show_help" from it.
		appPrefs = PreferenceManager.getDefaultSharedPreferences(this.parentContext);
		setWeatherButton();

		// load weather data from prefs
		retrieveCurrentWeather();
		// The button starts invisible and becomes visible only once updateWeatherView has data to
		// show.
		this.parentWeatherLayout.addView(this.weatherViewBtn);

	}

	public Weather(Context context, RelativeLayout parentLayout) {

		if (!usesCelsius(context)) {
			setFahrenheit();
		} else {
			setCelsius();
		}

		this.parentContext = context;
		this.parentLayout = parentLayout;

		appPrefs = PreferenceManager.getDefaultSharedPreferences(this.parentContext);
		setWeatherAppButton();

		// load weather data from prefs
		retrieveCurrentWeather();
		RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// Margins are in pixels. These params are set after retrieveCurrentWeather, so they
		// replace the LinearLayout params that a cached-data updateWeatherView may have just set.
		childParams.setMargins(20, 20, 20, 20);
		this.weatherViewBtn.setLayoutParams(childParams);
		this.parentLayout.addView(this.weatherViewBtn);

	}

	/**
	 * InitializeButton
	 */
	private void setWeatherButton() {

		factory = LayoutInflater.from(this.parentContext);
		weatherViewBtn = (LinearLayout) factory.inflate(R.layout.weather_btn, null);

		final boolean showHelp = appPrefs.getBoolean("show_help", true);

		this.weatherViewBtn.setVisibility(View.INVISIBLE);

		// The cast requires parentContext to be a MainPhoneActivity; any other context throws
		// ClassCastException here.
		this.weatherViewBtn.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(
				(MainPhoneActivity) parentContext, R.string.btn_help_weather, showHelp));

		this.weatherViewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				try {

					showForecast();

				} catch (Exception e) {
					Log.e("weth", e.getMessage());
				}

			}

		});
	}

	/**
	 * InitializeButton
	 */
	private void setWeatherAppButton() {

		factory = LayoutInflater.from(this.parentContext);
		weatherViewBtn = (LinearLayout) factory.inflate(R.layout.weather_app_btn, null);

		final boolean showHelp = appPrefs.getBoolean("show_help", true);

		this.weatherViewBtn.setVisibility(LinearLayout.INVISIBLE);
		Log.e("weather", "invisible");

		this.weatherViewBtn.setOnLongClickListener(PhoneDataHelper.createHelpLongClickListener(
				(MainPhoneActivity) parentContext, R.string.btn_help_weather, showHelp));

		this.weatherViewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				try {

					showForecast();

				} catch (Exception e) {
					Log.e("weth app", e.getMessage());
				}

			}

		});
	}

	/**
	 * Cancelling matters because ChangeTempIcon restarts itself in onFinish and would otherwise
	 * keep running; nulling the button makes later cached and post-fetch updates skip the view.
	 */
	public void clearWeather() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (this.weatherViewBtn != null) {
			this.weatherViewBtn.setVisibility(LinearLayout.GONE);
			this.weatherViewBtn = null;
		}
	}

	/**
	 * Retrieve Current Weather
	 */
	public void retrieveCurrentWeather() {

		appPrefs = PreferenceManager.getDefaultSharedPreferences(this.parentContext);

		boolean checkweth = false;

		long lastcheck = appPrefs.getLong("SSPWeatherLastCheck", 0);
		// 6 * 60 * 60 * 1000 = 21,600,000 ms, i.e. six hours; a missing timestamp reads as 0, so
		// the first call fetches.
		if (lastcheck + 6 * 60 * 60 * 1000 > System.currentTimeMillis()) {
			checkweth = false;
		} else {
			checkweth = true;
		}

		if (checkweth) {

			// Created without openForecast, so this fetch does not open the forecast afterwards.
			new CheckCurrentWeather().execute();
			Log.v("weth", "check");

		} else {

			if (this.weatherViewBtn != null) {
				// The cached path needs both a button and non-empty stored text; otherwise nothing
				// changes.
				if (!appPrefs.getString("SSPWeatherLastData", "").equals("")) {

					Log.v("weth retr", "show btn");
					// parse weather data for latest check
					parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
					updateWeatherView();
				}
			}
		}

	}

	public String getTextBtn() {
		return (this.temp != null) ? this.temp.getText().toString() : "";
	}

	public void updateWeatherView() {

		try {

			// Cancels the previous timer so only one timer alternates the views.
			if (timer != null) {
				timer.cancel();
			}
			timer = null;

			icon = ((ImageView) weatherViewBtn.findViewById(R.id.weather_pic));
			temp = ((TextView) weatherViewBtn.findViewById(R.id.weather_txt));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			weatherViewBtn.setLayoutParams(params);

			temp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

			// Reads the static arrays, so a NullPointerException here (no parse yet) lands in the
			// catch below and the button keeps its current state.
			if (temperatureunit.equals("Celsius")) {
				temp.setText(temperature[0] + " " + (char) 0x00B0 + "C");
			} else {
				temp.setText(temperature[0] + " " + (char) 0x00B0 + "F");
			}

			// The drawable name joins cloud cover and precipitation, e.g. cover "x" with
			// precipitation 1 looks up drawable "x1"; an unknown name gives id 0.
			icon.setImageResource(this.parentContext.getResources().getIdentifier(
					cloudcover[0] + precipitation[0],
					"drawable",
					this.parentContext.getPackageName()));

			icon.setContentDescription(cloudcover[0] + ";" + precipitation[0]);

			Log.i("weth", temperature[0] + " " + cloudcover[0] + precipitation[0]);
			this.weatherViewBtn.setVisibility(LinearLayout.VISIBLE);
			Log.e("weather", "VISIBLE");

			// TIMER TO CHANGE ICON AND TEMP
			timer = new ChangeTempIcon(2000, 1000);
			timer.start();

		} catch (Exception e) {

			Log.v("weth err", e.getStackTrace()[0].toString());
		}

	}

	/**
	 * Needs weatherViewBtn to be non-null, which no longer holds after clearWeather.
	 */
	public void setTemp(String t) {
		temp = ((TextView) weatherViewBtn.findViewById(R.id.weather_txt));
		if (temp != null)
			temp.setText(t);

	}

	public void setIcon(ImageView i) {
		this.icon = i;
	}

	public TextView getTemp() {
		return temp;
	}

	public ImageView getIcon() {
		return icon;
	}

	/**
	 * Expects "celsiusPart:fahrenheitPart", each part holding up to four '#'-separated slots of
	 * "temp;cover;precip". E.g. with Celsius, "20;a;1#18;b;0:68;a;1#64;b;0" gives temperature {20,
	 * 18, 0, 0} and cloudcover {a, b, null, null}.
	 */
	private void parseWeatherData(String data) {

		Log.d("weth pars", "parseWeatherData, data: " + data + "end string");

		String[] dataArr = data.split(":");

		String t = "";

		if (temperatureunit.equals("Celsius")) {
			if (dataArr.length > 0) {
				t = dataArr[0];
			}
		} else {
			if (dataArr.length > 1) {
				t = dataArr[1];
			}
		}

		// Empty input still yields one empty slot, which fails the length check, so all arrays
		// keep their defaults of 0 and null.
		String[] tempdata = t.split("#");

		temperature = new int[4];
		cloudcover = new String[4];
		precipitation = new int[4];

		/* Split data and save into associated array */
		for (int i = 0; i < tempdata.length; i++) {

			String[] dataArr2 = tempdata[i].split(";");
			/* Check array length and empty string */
			if (dataArr2.length == 3) {
				// Fields are only checked for blankness; a number with surrounding spaces makes
				// Integer.parseInt throw NumberFormatException.
				if (!dataArr2[0].trim().equals("") && !dataArr2[1].trim().equals("") && !dataArr2[2].trim().equals("")) {
					temperature[i] = Integer.parseInt(dataArr2[0]);
					cloudcover[i] = (dataArr2[1]);
					precipitation[i] = Integer.parseInt(dataArr2[2]);
				}
			}

		}
	}

	public void updateCurrentWeather(double lat, double lon) {
		setLocation(lat, lon);
		// fromApp switches showForecast to startActivityForResult and is sent as the "not SM"
		// extra.
		fromApp = true;
		// The forecast opens when the request has finished (onPostExecute), with the data it
		// stored, or with an earlier fetch's data if it failed.
		new CheckCurrentWeather(true).execute();

	}

	private class ChangeTempIcon extends CountDownTimer {

		public ChangeTempIcon(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// showIcon starts false, so the first finish shows the icon and hides the text.
			if (icon != null && temp != null) {
				if (showIcon) {
					icon.setVisibility(View.GONE);
					temp.setVisibility(View.VISIBLE);
					showIcon = false;
				} else {
					icon.setVisibility(View.VISIBLE);
					temp.setVisibility(View.GONE);
					showIcon = true;
				}
			}
			start();
		}
	}

	public void setCelsius() {
		temperatureunit = "Celsius";
	}

	public void setFahrenheit() {
		temperatureunit = "Fahrenheit";
	}

	public void setLocation(double lat, double lon) {
		glat = lat;
		glong = lon;
	}

	// Check weather
	private class CheckCurrentWeather extends AsyncTask<Void, Void, Void> {

		private boolean openForecast;

		public CheckCurrentWeather() {
		}

		public CheckCurrentWeather(boolean openForecast) {
			this.openForecast = openForecast;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d("SimplePhone", "executing checkCurrentWeather");
			HttpClient client = new DefaultHttpClient();

			Log.v("weath", glat + " " + glong);

			// A location exactly at 0,0 counts as unset.
			if (glat != 0 || glong != 0) {

				// The server's address is the setting "weather_server" (default: the string resource).
				String server = appPrefs.getString("weather_server", parentContext.getString(R.string.weather_server));
				// E.g. lat 46.05 and lon 14.5 give "/sspweather.php?s=46.05;14.5&tu=Fahrenheit".
				HttpPost fahrenheitPost = new HttpPost(server + "/sspweather.php?s=" + glat + ";" + glong
						+ "&tu=Fahrenheit");
				HttpPost celsiusPost = new HttpPost(server + "/sspweather.php?s=" + glat + ";" + glong
						+ "&tu=Celsius");

				try {

					BasicResponseHandler responseHandler = new BasicResponseHandler();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

					nameValuePairs.add(new BasicNameValuePair("testparam", "testval"));

					// Both requests carry the same form body, testparam=testval, and the Celsius
					// request runs first.
					celsiusPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// BasicResponseHandler throws for a status of 300 or more, which skips the
					// prefs update below.
					String celsiusData = client.execute(celsiusPost, responseHandler);

					fahrenheitPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					String fahrenheitData = client.execute(fahrenheitPost, responseHandler);

					weatherData = celsiusData + ":" + fahrenheitData;

					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
					SharedPreferences.Editor editor = appPrefs.edit();
					// The timestamp and text are stored only after both requests succeed, so a
					// failure leaves the cache age unchanged and the next retrieve tries again.
					editor.putLong("SSPWeatherLastCheck", System.currentTimeMillis());
					editor.putString("SSPWeatherLastData", celsiusData + ":" + fahrenheitData);
					editor.commit();

					// parse weather data
					parseWeatherData(celsiusData + ":" + fahrenheitData);

				} catch (Exception e) {

					Log.v("weth err async", e.getStackTrace()[0].toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
				if (weatherViewBtn != null) {
					// weatherData is never reset, so after any successful fetch by this instance
					// this branch runs on later fetches too, reparsing the stored text.
					if (!weatherData.equals("")) {
						Log.v("weth postEx", "show btn");
						parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
						updateWeatherView();
						weatherViewBtn.setVisibility(LinearLayout.VISIBLE);
						Log.e("weather", "VISIBLE");
					}
				}
				if (openForecast) {
					parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
					showForecast();
				}
		}
	}

	public int getCurrentTemperature() {
		// Reparses the stored text first, so the result follows the current unit.
		parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
		return temperature[0];
	}

	/**
	 * Returns whatever the last parse left; before any parse the static arrays are null.
	 */
	public String getCurrentCloudCover() {
		return cloudcover[0];
	}

	public int getCurrentPrecipitation() {
		return precipitation[0];
	}

	/**
	 * Exceptions from startActivity are swallowed, so a failed launch gives no sign.
	 */
	public void showForecast(String weth) {

		Intent next = new Intent(parentContext, WeatherDetails.class);

		next.putExtra("WeatherApk", weth);

		try {
			Log.e("Forcast", "new activity");
			parentContext.startActivity(next);
		} catch (Exception e) {
		}

	}

	private void showForecast() {

		try {
			Intent next = new Intent(parentContext, WeatherDetails.class);
			// CLEAR_TOP with SINGLE_TOP reuses a WeatherDetails already running in the task
			// instead of stacking another one.
			next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			next.putExtra("not SM", fromApp);

			// Request code 1991; WeatherDetails closes with result code 4586. This branch needs
			// parentContext to be an Activity.
			if (fromApp) {
				((Activity) parentContext).startActivityForResult(next, 1991);
			} else {
				parentContext.startActivity(next);
			}

		} catch (Exception e) {

		}

	}

}
