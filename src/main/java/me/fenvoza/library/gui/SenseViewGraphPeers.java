/*
 * Shows a step-count chart and lets the footer switch its time range. onCreate creates the
 * listeners and calls setupGraph for DAY. setupGraph first tears down the previous SenseManager
 * and its chart views. It then picks a span and a sensor key, stores the key in default
 * preferences, builds and starts a new SenseManager, and adds each channel's chart to
 * content_holder. onResume builds the footer: button 0 jumps the chart to now, button 1 cycles
 * DAY, WEEK, MONTH and rebuilds through setupGraph, and button 2 gets a live listener.
 * SetTimeListener must be repointed after every rebuild, which setupGraph does as its last step.
 */
package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Date;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;

import si.torvenia.library.res.R;
import si.torvenia.senseview.library.chart.ViewStyle;
import si.torvenia.senseview.library.chart.SenseManager;

public class SenseViewGraphPeers extends MainPhoneActivity {
	private static final String TAG = "SeniorsPhone_SenseViewGraph";

	/**
	 * One day in milliseconds, 86,400,000. The long cast makes every product long, so MONTH's
	 * 86,400,000 * 92 = 7,948,800,000 does not overflow int.
	 */
	private static final long MILLIS_DAY = ((long) 24) * 60 * 60 * 1000;

	/**
	 * The three ranges the footer's button 1 cycles through, each mapped in setupGraph to a span
	 * and a sensor key.
	 */
	private enum TimeSpan {
		DAY, WEEK, MONTH
	}
	/**
	 * Stays null until setupGraph runs, and is replaced on each range change;
	 * clearSenseViewSynchronizer checks for null before tearing down.
	 */
	private SenseManager senseManager = null;
	private ChangeTimeSpanListener changeTimeSpanListener;
	private SetTimeListener setTimeListener;
	private Footer footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senseview_graph);

		// InvalidParameterException can only come from setupGraph's default branch; it is printed
		// and the activity stays up with no chart.
		try {

			// Starts at DAY to match the setupGraph call below; its currTime later decides the
			// label onResume puts on button 1.
			changeTimeSpanListener = new ChangeTimeSpanListener(this,
					TimeSpan.DAY);
			// senseManager is still null here; the last line of setupGraph points this listener at
			// the manager it creates.
			setTimeListener = new SetTimeListener(senseManager);
			setupGraph(TimeSpan.DAY);

		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each click calls setLive with the negation of the flag given at construction. The flag is
	 * never changed, so built with true, every click sends setLive(false).
	 */
	private class LiveHistoryListener implements View.OnClickListener {
		private WeakReference<SenseManager> svsRef;
		private boolean isLive = true;

		public LiveHistoryListener(SenseManager svsref, boolean live) {
			svsRef = new WeakReference<SenseManager>(svsref);
			isLive = live;
		}

		@Override
		public void onClick(View v) {
			svsRef.get().setLive(!isLive);
		}
	}

	/**
	 * Rebuilds the chart for one range. Any old manager is cleared first, then the sensor key is
	 * saved, a new manager is configured and started, its chart views are attached, and the time
	 * is set to now.
	 */
	private void setupGraph(final TimeSpan timeSpan) {
		// Must come first: it stops the old manager and removes its chart views from
		// content_holder, so the new views do not stack beside the old ones.
		clearSenseViewSynchronizer();



		final double span;
		String activeSensor;
		// Each range shows more days than its name suggests. DAY spans 7 days (604,800,000 ms),
		// WEEK spans 21 days, and MONTH spans 92 days.
		switch (timeSpan) {
		case MONTH:
			span = MILLIS_DAY * 92;
			activeSensor = "BCNAPRMS";
			break;
		case WEEK:
			span = MILLIS_DAY * 21;
			activeSensor = "BCNAPRWS";
			break;
		case DAY:
			span = MILLIS_DAY * 7;
			activeSensor = "BCNAPRDS";
			break;
		// Reached only by a TimeSpan constant without a case. onCreate catches this exception, but
		// a call from ChangeTimeSpanListener does not.
		default:
			throw new InvalidParameterException(
					"Wrong value of selectedTime");
		}

		// Saves the active sensor key under the graph preference key; commit writes it
		// synchronously before the manager is built.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(
				getString(R.string.preference_key_current_activepers_graph),
				activeSensor);
		editor.commit();
		ViewStyle sv = new ViewStyle(0xFF7F7FFF, 0xFFBBBBBB, 0xFF555555, 0xFFFFFFFF, 0xFF4DA8E5, 0xFF1471BD, 6, false, 2.5F, true);
		senseManager = new SenseManager(this, new String[] { activeSensor },
				false, true, sv);

        // Data is read from the SeniorsPhone folder under external storage.
        senseManager.setDataDir(new File(Environment.getExternalStorageDirectory().toString() + "/SeniorsPhone"));
		// Span and live mode are set before startAll, so the manager starts with the chosen range.
		senseManager.setSpan(span);
		senseManager.setLive(true);
		senseManager.startAll();


		// create simple chart view for all channels
		for (int i = 0; i < senseManager.getChannelCount(); i++) {
			// Each channel records, and its chart view is added to content_holder filling both
			// directions; clearSenseViewSynchronizer removes these same views later.
			senseManager.getChannel(i).setRecording(true);
			LinearLayout lay = (LinearLayout) findViewById(R.id.content_holder);
			lay.addView(senseManager.getChannel(i).getChartView().getView(),
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));

		}
		// Moves the chart to the current time, the same thing button 0 does later.
		senseManager.setTime(new Date().getTime());
		// Repoints the "now" button's weak reference, since the manager it held was just replaced
		// or was null.
		setTimeListener.setSvsRef(senseManager);
	}

	/**
	 * The footer and header are rebuilt on every resume, and button 1's label is derived from the
	 * listener's current range.
	 */
	@Override
	public void onResume() {
		super.onResume();

		footer = new Footer(this);
		footer.updateHelpListener(true);

		Button bNow = footer.getButton(0);
		Button bWeek = footer.getButton(1);
		Button bLive = footer.getButton(2);
		bNow.setOnClickListener(setTimeListener);
		bNow.setText(getString(R.string.string_now));
		bWeek.setOnClickListener(changeTimeSpanListener);
		// The label names the next range: DAY shows "week", WEEK shows "month", and MONTH shows
		// "day".
		bWeek.setText(getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
				: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
		// This listener captures the manager that exists at resume time; disableButton(2, true) is
		// then applied to this button.
		bLive.setOnClickListener(new LiveHistoryListener(this.senseManager,
				true));
		bLive.setText("Live");
		footer.disableButton(2, true);

		HeaderBar header = new HeaderBar(findViewById(R.id.header_root));

		header.setBackgroundColor(getResources().getColor(R.color.sc_light_blue));

		ImageButton[] buttons = header.getButtons();

		// Every header image button is hidden, so only the title remains.
		for(ImageButton b : buttons) {
			b.setVisibility(View.GONE);
		}

		TextView title = header.getTitleView();

		// Portrait shows the title text with the icon on the left; landscape sets only the icon,
		// above the title area, and no text.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			title.setText("Peers Steps");
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_peers_steps2, 0, 0, 0);
		} else {
			title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_peers_steps2, 0, 0);
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Big fonts are the default: 30 sp when the preference is true or missing, 22 sp
		// otherwise.
		boolean selected = prefs.getBoolean("use_big_small_font", true);
		if (selected) {
			bNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			bWeek.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			bLive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		} else {
			bNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			bWeek.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			bLive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the manager and detaches its chart views when the activity ends.
		clearSenseViewSynchronizer();
	}

	/**
	 * Tears down the current manager: stops it, removes each channel's chart from content_holder
	 * while the channels can still be read, and then calls resetAll. Does nothing before the first
	 * setupGraph.
	 */
	private void clearSenseViewSynchronizer() {
		if (senseManager != null) {
			senseManager.stopAll();
			for (int i = 0; i < senseManager.getChannelCount(); i++) {
				LinearLayout lay = (LinearLayout) findViewById(R.id.content_holder);
				lay.removeView(senseManager.getChannel(i).getChartView().getView());
			}
			senseManager.resetAll();
		}
	}

	/**
	 * Moves the chart to the current time on click. It holds the manager weakly, and setSvsRef
	 * swaps in a new manager after each rebuild.
	 */
	private class SetTimeListener implements View.OnClickListener {
		private WeakReference<SenseManager> svsRef;

		public SetTimeListener(SenseManager svsref) {
			svsRef = new WeakReference<SenseManager>(svsref);
		}

		@Override
		public void onClick(View v) {
			svsRef.get().setTime(new Date().getTime());
		}

		public void setSvsRef(SenseManager svsRef) {
			this.svsRef = new WeakReference<SenseManager>(svsRef);
		}
	}

	/**
	 * Cycles DAY to WEEK to MONTH and back to DAY on each click. It relabels button 1 and calls
	 * setupGraph with the new range. The activity is held weakly, and currTime is the range
	 * currently shown.
	 */
	private class ChangeTimeSpanListener implements View.OnClickListener {
		private WeakReference<SenseViewGraphPeers> actRef;
		private TimeSpan currTime;

		public ChangeTimeSpanListener(SenseViewGraphPeers actRef,
                                      TimeSpan currTime) {
			this.actRef = new WeakReference<SenseViewGraphPeers>(actRef);
			this.currTime = currTime;
		}

		@Override
		public void onClick(View v) {
			// These defaults are overwritten by every case below; they only give the variables a
			// starting value.
			TimeSpan tsSelected = TimeSpan.DAY;
			String butDescNew = actRef.get().getResources().getString(R.string.string_week);
			switch (currTime) {
			case DAY:
				tsSelected = TimeSpan.WEEK;
				butDescNew = actRef.get().getResources().getString(R.string.string_month);
				break;
			case WEEK:
				tsSelected = TimeSpan.MONTH;
				butDescNew = actRef.get().getResources().getString(R.string.string_day);
				break;
			case MONTH:
				tsSelected = TimeSpan.DAY;
				butDescNew = actRef.get().getResources().getString(R.string.string_week);
				break;
			default:
				throw new InvalidParameterException(
						"Wrong value of selectedTime in ChangeTimeSpanListener");
			}
			// The range is updated before the rebuild, so onResume's label stays consistent with
			// the shown chart.
			currTime = tsSelected;
			actRef.get().footer.getButton(1).setText(butDescNew);
			actRef.get().setupGraph(tsSelected);
		}

	}
}
