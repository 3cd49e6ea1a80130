/*
 * Binds one sensor to its optional value display and chart and routes samples to them. Outside
 * live mode, start registers a broadcast receiver for the sensor's data action. Incoming samples
 * then reach both views and advance the manager's time. In live mode broadcasts are ignored and
 * the chart is filled from a DataReader over the manager's load window. release unregisters,
 * closes the reader and returns to an empty configuration.
 */
package si.torvenia.senseview.library.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

import si.torvenia.senseview.library.DataReader;
import si.torvenia.senseview.library.SensorConfig;
import si.torvenia.senseview.library.TimeUtils;
import si.torvenia.senseview.library.exceptions.SeriesException;

public class SeriesController {

	private ValueDisplay valueDisplay;
	private ChartView chartView;
	private boolean recording;
	private SenseManager manager;
	private DataReceiver receiver;
	private SensorConfig settings;
	private DataReader reader;

	public SeriesController(SenseManager manager) {
		this.manager = manager;
		reset();
	}

	/**
	 * Settings get an empty sensor id and every view is dropped, so after release the channel
	 * needs configure again before it has views.
	 */
	private void reset() {
		this.settings = new SensorConfig("", getStyle().textColor);
		this.receiver = null;
		this.valueDisplay = null;
		this.chartView = null;
		this.reader = null;
		this.recording = false;
	}

	/**
	 * Each view is created only when asked for, so getChartView may return null and callers check
	 * for it. configure must run before start because the action name uses the sensor id.
	 */
	public void configure(String sensorId, boolean displayValues,
			boolean displayChart) {
		this.settings = new SensorConfig(sensorId, getStyle().textColor);
		if (displayValues) {
			this.valueDisplay = new ValueDisplay(this);
		}
		if (displayChart) {
			this.chartView = new ChartView(this);
		}
	}

	public void release() {
		unregister();
		if (reader != null) {
			reader.close();
		}
		reset();
		System.gc();
	}

	/**
	 * The action is the fixed prefix followed by the sensor id; repeated calls register only once.
	 */
	public void start() {
		if (receiver == null) {
			receiver = new DataReceiver(this, new IntentFilter(
					"si.torvenia.senseview.Data"
							+ settings.getSensorId()));
			getContext().registerReceiver(receiver, receiver.getFilter());
		}
	}

	/**
	 * Clearing the field afterwards lets start register again.
	 */
	public void unregister() {
		if (receiver != null) {
			try {
				getContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException ignore) {
				// We are trying to unregister a receiver that was never
				// registered or was already unregistered
			}
			receiver = null;
		}
	}

	private static class DataReceiver extends BroadcastReceiver {

		private IntentFilter filter;
		private WeakReference<SeriesController> channelRef;

		public DataReceiver(SeriesController callback, IntentFilter filter) {
			this.filter = filter;
			this.channelRef = new WeakReference<SeriesController>(callback);
		}

		public IntentFilter getFilter() {
			return filter;
		}

		/**
		 * Any exception, such as a missing timestamp array, is swallowed and the broadcast
		 * dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				SeriesController channel = channelRef.get();
				if (channel != null) {
					final double[] values = intent
							.getDoubleArrayExtra("si.torvenia.senseview.ValueExtra");
					if (values != null && values.length > 0) {
						if (!channel.isLive()) {
							// When live, samples are loaded from the reader instead
							final long[] stamps = intent
									.getLongArrayExtra("si.torvenia.senseview.TimeStampExtra");
							// Use new samples only
							channel.dispatchSamples(values, stamps,
									stamps[stamps.length - 1] > channel
											.getTime() + 99);
						}
					}
				}
			} catch (Exception ignore) {
				// Fail silently
			}
		}

	}

	/**
	 * The value display shows only the last value of the batch. On the receiver path isLive() is
	 * false, so the chart appends and trims rather than replacing.
	 */
	private void dispatchSamples(double[] values, long[] stamps,
			boolean updateTime) {
		if (valueDisplay != null) {
			valueDisplay.setValue(values[values.length - 1]);
		}
		if (chartView != null) {
			chartView.postSamples(values, stamps, isLive());
		}
		if (updateTime) {
			// Time based only if new data has come in!
			setTime(stamps[stamps.length - 1]);
		}
	}

	/**
	 * Shows the value of the last point before the current time. An index of -1 or the final point
	 * resets the display to blank text in the style color.
	 */
	protected void refreshSelection() {
		if (valueDisplay != null && chartView != null) {
			int count = chartView.getPointCount();
			if (count > 0) {
				int i = chartView.findIndex(getTime());
				if (i >= 0 && i < count - 1) {
					valueDisplay.setValue(chartView.getValueAt(i));
				} else {
					valueDisplay.refreshStyle();
				}
			}
		}
	}

	/**
	 * Recording also gates loadRange, so turning it off stops reloads for this channel.
	 */
	public void setRecording(boolean state) {
		this.recording = state;
		if (chartView != null) {
			chartView.updateWeight();
		}
		if (valueDisplay != null) {
			valueDisplay.updateStroke();
		}
	}

	public boolean isRecording() {
		return recording;
	}

	protected void setTime(double time) {
		manager.setTime(time);
	}

	protected double getTime() {
		return manager.getTime();
	}

	/**
	 * Entering live mode opens one reader, unless the sensor id equals the literal compared below,
	 * then reloads the window and enables dragging. A SeriesException leaves reader null, so
	 * loadRange does nothing. Leaving live mode disables dragging, clears the chart, closes the
	 * reader and removes any zoom warning.
	 */
	protected void updateRecording(boolean live, double start, double end) {
		if (chartView != null) {
			if (live) {
				// Attempt opening a reader for this sensor's data
				try {
					if (settings.getSensorId().compareTo(
							"XXXDEF") == 0) {
						reader = null;
					} else {
						if (reader == null) {
							reader = new DataReader(settings.getSensorId(),
									manager.getDataDir());
						}
					}
				} catch (SeriesException e) {
					reader = null;
				}
				// Load range as seen by manager
				chartView.clearSeries();
				loadRange(start, end);
				chartView.enableTouch();
			} else {
				chartView.disableTouch();
				chartView.clearSeries();
				if (reader != null) {
					reader.close();
					reader = null;
				}
				chartView.setZoomWarning(false);
			}
		}
	}

	/**
	 * Needs a chart, recording on and an open reader. The query reaches 1000 ms before start, so
	 * samples up to one second earlier are included.
	 */
	protected void loadRange(double start, double end) {
		if (chartView != null && recording && reader != null) {
			// Recording is ON 
			if (TimeUtils.isSpanAllowed(getSettings().interval,
					getWindowSpan())) {
				chartView.setZoomWarning(false);
				String timeRestriction = "time > "
						+ (start - 1000.0) + " AND "
						+ "time < " + end;
				reader.query(timeRestriction, "", (end - start) > 30000.0);
				// Wipe off the chart
				chartView.clearSeries();
				if (reader.moveToFirst()) {
					// Add old samples
					do {
						// Each row is posted as its own replace batch, so run order on the handler
						// rebuilds the series from these rows.
						chartView.postSamples(
								new double[] { reader.getValue() },
								new long[] { reader.getTimestamp() }, 
								true);
					} while (reader.moveToNext());
				}
			} else {
				// Time window too large to load
				chartView.setZoomWarning(true);
			}
		}
	}

	protected SenseManager getManager() {
		return manager;
	}

	public ChartView getChartView() {
		return chartView;
	}

	protected Context getContext() {
		return manager.getContext();
	}

	protected ViewStyle getStyle() {
		return manager.getStyle();
	}

	protected SensorConfig getSettings() {
		return this.settings;
	}

	protected double getWindowSpan() {
		return manager.getSpan();
	}

	private boolean isLive() {
		return manager.isLive();
	}

}
