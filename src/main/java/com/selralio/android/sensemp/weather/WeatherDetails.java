/*
 * Activity that lays out four forecast slots and a current-weather block from the static arrays
 * that Weather fills, so Weather must have parsed data before this starts. onCreate inflates the
 * layout and calls showForecast, which reads the screen metrics first and sizes the close area
 * from them. The back key is ignored, and only the image button closes the activity, with result
 * code 4586.
 */
package com.selralio.android.sensemp.weather;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.torvenia.app.shared.R;

public class WeatherDetails extends Activity {

	private int orientation;
	private Display display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.forecast_d);
		showForecast();

	}

	@Override
	public void onBackPressed() {

		return;

	}

	private void getScreenData() {
		// Must run before the sizing below, which reads display.
		orientation = getResources().getConfiguration().orientation;

		display = getWindowManager().getDefaultDisplay();

	}

	private void showForecast() {

		getScreenData();

		// Slots weather_time0 to weather_time3 are looked up by name. Any failure, such as a
		// missing view or forecast data not yet parsed, finishes the activity without the
		// current-weather block below.
		for (int i = 0; i < 4; i++) {
			try {
				// Each slot's title is the string resource named like the slot id, e.g.
				// weather_time2; a missing string makes setText throw, which the catch handles.
				LinearLayout v = ((LinearLayout) findViewById(getResources().getIdentifier(
						"weather_time" + i, "id", getPackageName())));

				((TextView) v.findViewById(R.id.weather_title)).setText(getResources().getIdentifier("weather_time" + i,
						"string", getPackageName()));
				((TextView) v.findViewById(R.id.weather_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

				// Slot i shows temperature[i], so slot 0 repeats the current value shown further
				// down.
				if (Weather.temperatureunit.equals("Celsius")) {
					((TextView) v.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[i]) + " "
							+ (char) 0x00B0 + "C");
				} else {
					((TextView) v.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[i]) + " "
							+ (char) 0x00B0 + "F");
				}

				((TextView) v.findViewById(R.id.weather_txt)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

				((ImageView) v.findViewById(R.id.weather_pic)).setImageResource(getResources().getIdentifier(
						Weather.cloudcover[i] + Weather.precipitation[i], "drawable", getPackageName()));
				((ImageView) v.findViewById(R.id.weather_pic)).setContentDescription(Weather.cloudcover[i] + ";"
						+ Weather.precipitation[i]);
			} catch (Exception e) {
				finish();
				return;
			}
		}

		// Slot 0 supplies the current weather, written without the space that the slots put before
		// the degree sign.
		LinearLayout v = ((LinearLayout) findViewById(getResources().getIdentifier(
				"curr_weather", "id", getPackageName())));

		// Current temp

		if (Weather.temperatureunit.equals("Celsius")) {
			((TextView) v.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[0]) + ""
					+ (char) 0x00B0 + "C");
		} else {
			((TextView) v.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[0]) + ""
					+ (char) 0x00B0 + "F");
		}

		((TextView) v.findViewById(R.id.weather_txt)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		((TextView) v.findViewById(R.id.weatherTV)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		((ImageView) v.findViewById(R.id.weather_pic)).setImageResource(getResources().getIdentifier(
				Weather.cloudcover[0] + Weather.precipitation[0], "drawable", getPackageName()));
		((ImageView) v.findViewById(R.id.weather_pic)).setContentDescription(Weather.cloudcover[0] + ";"
				+ Weather.precipitation[0]);

		LinearLayout closeForecast = ((LinearLayout) findViewById(R.id.closely));

		// Portrait sizes the close area from the width, e.g. 720 px wide gives 360 by 180.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			closeForecast.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()
					/ 2, display.getWidth()
					/ 4));
		} else {

			((LinearLayout) findViewById(R.id.backLy)).setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, display.getHeight()
							/ 4));
			// Landscape uses the height instead, e.g. 720 px high gives a 360 by 180 close area
			// beneath a back row 180 high.
			closeForecast.setLayoutParams(new LinearLayout.LayoutParams(display.getHeight()
					/ 2, display.getHeight()
					/ 4));
		}

		((ImageButton) findViewById(R.id.imageBtnBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// 4586 is the result code that a startActivityForResult caller receives (request
				// 1991 in Weather).
				setResult(4586);
				finish();
			}
		});

	}

}
