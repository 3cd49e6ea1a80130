/*
 * Holds the shared time cursor and window span for one SeriesController per sensor id, and fans
 * calls out to those channels. setTime and setSpan push the new window to every chart. In live
 * mode a cached load window is reloaded from stored data only when the cursor leaves it or the
 * span changes. Channels call back here for context, style, time, span, live state and the data
 * directory.
 */
package si.torvenia.senseview.library.chart;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SenseManager {

	private Context context;
	private ViewStyle style;
	private SeriesController[] channels;
	private double time;
	/**
	 * Window width in milliseconds, one second by default.
	 */
	private double span;
	/**
	 * The live load window; it stays zero until the first live refresh, and setLive passes the
	 * current values as they are.
	 */
	private double windowStart = 0.0;
	private double windowEnd = 0.0;
	private boolean live;
	/**
	 * Channels read this directory when they open readers; setDataDir should run before going
	 * live.
	 */
	private File dataDir;

	public SenseManager(Context context, String[] sensorIds,
			boolean displayValue, boolean displayChart, ViewStyle style) {
		init(context, style);

		channels = new SeriesController[sensorIds.length];
		for (int i = 0; i < sensorIds.length; i++) {
			channels[i] = new SeriesController(this);
			channels[i].configure(sensorIds[i], displayValue, displayChart);
		}

	}

	private void init(Context context, ViewStyle style) {
		this.context = context;
		this.style = style;
		this.live = false;
		this.time = 0.0;
		this.span = 1000.0;
		this.dataDir = new File(Environment.getExternalStorageDirectory()
				.toString() + "/SenseView");
	}

	/**
	 * The load window is three spans wide, two before time and one after; e.g. time 10000 and span
	 * 1000 load 8000 to 11000. Nothing is reloaded until time passes 11000 or drops below 9000.
	 */
	private void refresh(boolean forceUpdate) {
		for (int i = 0; i < channels.length; i++) {
			if (channels[i].getChartView() != null) {
				channels[i].getChartView().updateWindow(time, span);
			}
		}
		if (live) {
			if (forceUpdate || time > windowEnd
					|| time < windowStart + span) {
				windowStart = time - 2 * span;
				windowEnd = time + span;
				updateChannels();
			}
			for (int i = 0; i < channels.length; i++) {
				if (channels[i].getChartView() != null) {
					channels[i].refreshSelection();
				}
			}
		}
	}

	public void setTime(double time) {
		this.time = time;
		refresh(false);
	}

	public double getTime() {
		return time;
	}

	public void setSpan(double span) {
		this.span = span;
		// A span change always forces a reload because the window width changes.
		refresh(true);
	}

	public double getSpan() {
		return span;
	}

	public void startAll() {
		for (int i = 0; i < channels.length; i++) {
			channels[i].start();
		}
	}

	public void stopAll() {
		for (int i = 0; i < channels.length; i++) {
			channels[i].unregister();
		}
	}

	public void resetAll() {
		for (int i = 0; i < channels.length; i++) {
			channels[i].release();
		}
	}

	public SeriesController getChannel(int i) {
		return channels[i];
	}

	public int getChannelCount() {
		return channels.length;
	}

	protected Context getContext() {
		return context;
	}

	protected ViewStyle getStyle() {
		return style;
	}

	/**
	 * Does not call refresh, so channels get the window left by the last live refresh.
	 */
	public void setLive(boolean state) {
		this.live = state;
		for (int i = 0; i < channels.length; i++) {
			// Load data and refresh charts according to new state
			channels[i].updateRecording(state, windowStart, windowEnd);
		}
	}

	public boolean isLive() {
		return live;
	}

	private void updateChannels() {
		for (int i = 0; i < channels.length; i++) {
			channels[i].loadRange(windowStart, windowEnd);
		}
	}

	protected File getDataDir() {
		return dataDir;
	}

	public void setDataDir(File path) {
		this.dataDir = path;
	}

}
