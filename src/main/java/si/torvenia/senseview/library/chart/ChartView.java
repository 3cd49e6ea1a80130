/*
 * Wraps a charting-library chart that plots one sensor's samples over time in a LinearLayout. The
 * constructor builds one series, one chart area with styled time and value axes, threshold stripes
 * and a title, all read from the owning SeriesController's settings and style. postSamples queues
 * a PointAppender on the handler, so points are added on the thread that built this object. Before
 * each sample the appender may add gap or threshold-crossing points, and it trims old points.
 * updateWindow sets the visible time range, tick spacing and label format, and the touch listener
 * turns horizontal drags into new times on the controller.
 */
package si.torvenia.senseview.library.chart;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.brivelio.view.model.Axis;
import com.brivelio.view.model.AxisStripe;
import com.brivelio.view.model.ChartArea;
import com.brivelio.view.model.ChartType;
import com.brivelio.view.model.DataPoint;
import com.brivelio.view.model.ItemList;
import com.brivelio.view.model.Series;
import com.brivelio.view.model.Title;

import java.lang.ref.WeakReference;
import java.util.Locale;

import si.torvenia.senseview.library.LibraryResources;
import si.torvenia.senseview.library.SensorConfig;

public class ChartView {

	/**
	 * The chart's layout weight is switched between 0 and 1 by updateWeight.
	 */
	private com.brivelio.view.ChartView chart;
	private Series series;
	/**
	 * True only for the Line type; gap markers and threshold crossing points are added only when
	 * it is set.
	 */
	private boolean lineSeries;
	private ChartArea plot;
	/**
	 * Created in the constructor on the calling thread, so posted appenders run on that thread's
	 * looper.
	 */
	private Handler handler;
	private SeriesController controller;
	/**
	 * X position of the last down or move event, used by the touch listener to measure each drag
	 * step.
	 */
	private float touchStartX;

	/**
	 * getContext must return an Activity, because the window manager is reached through a cast.
	 */
	public ChartView(SeriesController controller) {
		this.controller = controller;
		this.lineSeries = true;

		// Get screen density
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Base size 15 times the style's text scale, e.g. scale 1.2 gives 18, which becomes 36
		// pixels at density 2.0 when density scaling is on.
		float chartTextSize = 15f * getStyle().textScale;
		if (getStyle().scaleWithDensity) {
			chartTextSize = chartTextSize * metrics.density;
		}

		// Chart view
		chart = new com.brivelio.view.ChartView(getContext());
		// A height of 0 with weight 0 collapses the chart until updateWeight gives it weight 1
		// while recording.
		chart.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 0f));
		((LinearLayout.LayoutParams) chart.getLayoutParams()).setMargins(1, 1,
				1, 1);
		chart.setBackgroundColor(getStyle().chartBackgroundColor);

		// Series
		try {
			// If valueOf throws for the configured type name, the series falls back to type Line.
			series = new Series("Series" + getSettings().name,
					ChartType.valueOf(getSettings().chartType));
		} catch (Exception e) {
			series = new Series("Series" + getSettings().name,
					ChartType.valueOf("Line"));
		}
		if (series.getType().getName().compareTo("Line") != 0) {
			lineSeries = false;
		}
		// Existing series are removed first so the chart holds exactly this one series; areas and
		// titles are handled the same way below.
		chart.getSeries().removeAll(chart.getSeries());
		chart.getSeries().add(series);
		series.setColor(Integer.valueOf(getStyle().seriesColor));

		plot = new ChartArea();
		// Area margins
		plot.setMargins(
				0,
				Math.round(chartTextSize),
				0,
				Math.round(15f - chartTextSize * 1.6f));
		// Domain / time axis
		plot.getAxisX().getLabelPaint().setTextSize(chartTextSize);
		plot.getAxisX().getLabelPaint().setColor(getStyle().axisTextColor);
		// The title size grows by (textSize - 14) / 1.5, rounded; e.g. a text size of 18 adds 3.
		plot.getAxisX().setTitleSize(
				plot.getAxisX().getTitleSize()
						+ Math.round(((chartTextSize - 14f) / 1.5f)));
		plot.getAxisX().setTickColor(getStyle().axisColor);
		plot.getAxisX().setTickColor(getStyle().axisColor);
		plot.getAxisX().getLinePaint().setColor(getStyle().axisColor);
		plot.getAxisX().getLinePaint()
				.setStrokeWidth(getStyle().thickLines ? 6f : 3f);
		plot.getAxisX().setTickLength(getStyle().thickLines ? 8 : 5);
		plot.getAxisX().setLabelOverlap(Axis.LabelOverlap.Hide);
		// Range / value axis
		plot.getAxisY().setLabelOverlap(Axis.LabelOverlap.Hide);
		plot.getAxisY().setLabelPosition(Axis.LabelPosition.Inside);
		plot.getAxisY().getLabelPaint().setTextSize(chartTextSize);
		plot.getAxisY().getLabelPaint().setColor(getStyle().axisTextColor);
		plot.getAxisY().setTickColor(getStyle().axisColor);
		plot.getAxisY().getLinePaint().setColor(getStyle().axisColor);
		plot.getAxisY().getLinePaint()
				.setStrokeWidth(getStyle().thickLines ? 6f : 3f);
		// Add areas to chart
		chart.getAreas().removeAll(chart.getAreas());
		chart.getAreas().add(plot);

		// Fixed range axis?
		if (getSettings().fixedRange) {
			// With a fixed range the value axis keeps rangeMin to rangeMax; otherwise its scale is
			// left to the chart.
			plot.getAxisY()
					.getScale()
					.setRange(getSettings().rangeMin,
							getSettings().rangeMax);
		}

		// Threshold lines
		plot.getAxisY().getStripes().clear();
		// Row i of thresholds is a [from, to] band drawn as a stripe colored
		// thresholdColors[i][1]; an infinite end leaves that side of the stripe unset.
		for (int i = 0; i < getSettings().thresholds.length; i++) {
			AxisStripe th = new AxisStripe();
			th.setColor(getSettings().thresholdColors[i][1]);
			if (getSettings().thresholds[i][0] != Double.NEGATIVE_INFINITY) {
				th.setFrom(getSettings().thresholds[i][0]);
			}
			if (getSettings().thresholds[i][1] != Double.POSITIVE_INFINITY) {
				th.setTo(getSettings().thresholds[i][1]);
			}
			plot.getAxisY().getStripes().add(th);
		}

		// Chart title
		Title ct = new Title();
		ct.getPaint().setTextSize(chartTextSize);
		ct.getPaint().setColor(getStyle().axisTextColor);
		ct.setDock(Title.Dock.Left);
		ct.setAlignment(Title.Alignment.Near);
		// An empty name shows "?" so the title is never blank; names are upper-cased with the
		// default locale.
		ct.setText(getSettings().name.length() > 0 ? getSettings().name.toUpperCase(Locale
				.getDefault()) : "?");

		// Add chart title
		chart.getTitles().removeAll(chart.getTitles());
		// After the handler is made, the initial one-second window ending now sets the time axis
		// format.
		chart.getTitles().add(ct);

		// Make a handler that can be used to submit Runnables
		handler = new Handler();

		// Update time axis label format
		updateWindow(System.currentTimeMillis(), 1000);

	}

	/**
	 * Appends one batch of samples to the series when run on the handler; times[i] belongs to
	 * values[i], so times must be at least as long as values.
	 */
	private class PointAppender implements Runnable {

		private double[] values;
		private long[] times;
		private boolean replace;
		private ItemList<DataPoint> points;

		/**
		 * With replace set, the series is cleared here on the posting thread, not in run. A burst
		 * of replace posts made on the handler's own thread therefore clears once per post and
		 * then appends every batch in order.
		 */
		public PointAppender(double[] values, long[] times, boolean replace) {
			this.values = values;
			this.times = times;
			this.replace = replace;
			this.points = series.getPoints();
			if (replace) {
				this.points.clear();
			}
		}

		@Override
		public void run() {
			// Add each value point
			for (int i = 0; i < values.length; i++) {

				// Connecting points are considered only for line series that already have a point
				// to connect from.
				if (lineSeries && points.size() > 0) {

					// A gap is a jump of more than two intervals past the last point; e.g. with
					// interval 100 and last x 1000, a sample at 1201 is a gap. A copy of the last
					// point colored gapColor is appended, and threshold points are skipped.
					if (getSettings().markGaps
							&& times[i] > points.get(points.size() - 1).getX()
									+ getSettings().interval * 2) {

						DataPoint dp = new DataPoint(
								points.get(points.size() - 1).getX(),
								points.get(points.size() - 1).getY(0));
						dp.setColor(Integer.valueOf(getSettings().gapColor));
						points.add(dp);

					} else {
						addThresholdPoints(points, values[i], times[i]);
					}
				}

				DataPoint dp = new DataPoint(times[i], values[i]);
				// Each point is colored by the band its own value falls in.
				dp.setColor(Integer.valueOf(getSettings().getColorForValue(values[i])));
				points.add(dp);

				// In append mode trimming runs after every sample and removes from the front, so
				// the newest maxPoints remain.
				if (!replace) {
					// Discard older samples
					while (points.size() > getSettings().maxPoints) {
						points.remove(0);
					}
				}
			}
		}
	}

	protected void postSamples(double[] values, long[] times, boolean replace) {
		// Even with no delay the append is deferred to the handler queue, so the points are not
		// yet in the series when this returns.
		handler.postDelayed(new PointAppender(values, times, replace), 0);
	}

	/**
	 * The x axis shows [time - span, time]; e.g. time 60000 and span 1000 show 59000 to 60000 with
	 * 200 ms ticks.
	 */
	protected void updateWindow(double time, double span) {
		plot.getAxisX().getScale().setRange(time - span, time);
		updateTimeAxis(span);
	}

	protected void clearSeries() {
		series.getPoints().clear();
	}

	/**
	 * The listener holds this object only weakly.
	 */
	protected void enableTouch() {
		chart.setOnTouchListener(new ChartTouchListener(this));
	}

	protected void disableTouch() {
		chart.setOnTouchListener(null);
	}

	// Update time axis label format
	private void updateTimeAxis(double span) {
		// Spans are in milliseconds. The first bracket whose bound exceeds span sets tick interval
		// and format; e.g. 90000 falls under five minutes and gets 5000 ms ticks with the medium
		// time format. Spans under a week show times, longer ones show dates.
		if (span < DateUtils.SECOND_IN_MILLIS * 5.0) {
			// Set major tick to 200ms, format: 09:53:24
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(200d));
		} else if (span < DateUtils.SECOND_IN_MILLIS * 10.0) {
			// Set major tick to 500ms, format: 09:53:24
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(500d));
		} else if (span < DateUtils.MINUTE_IN_MILLIS) {
			// Set major tick to 1s, format: 09:53:24
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(1000d));
		} else if (span < DateUtils.MINUTE_IN_MILLIS * 5.0) {
			// Set major tick to 5s, format: 09:53:24
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(5000d));
		} else if (span < DateUtils.MINUTE_IN_MILLIS * 10.0) {
			// Set major tick to 30s, format: 09:53 AM
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(30000d));
		} else if (span < DateUtils.HOUR_IN_MILLIS) {
			// Set major tick to 1m, format: 09:53 AM
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(60000d));
		} else if (span < DateUtils.DAY_IN_MILLIS) {
			// Set major tick to 5m, format: 09:53 AM
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(300000d));
		} else if (span < DateUtils.WEEK_IN_MILLIS) {
			// Set major tick to 2h, format: 09:53 AM
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(2 * DateUtils.HOUR_IN_MILLIS));
		} else if (span < DateUtils.DAY_IN_MILLIS * 30) {
			// Set major tick to 1day, format: Nov 25, 2010
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getDateInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(DateUtils.DAY_IN_MILLIS));
		} else if (span < DateUtils.DAY_IN_MILLIS * 365) {
			// Set major tick to 3days, format: Nov 25, 2010
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getDateInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(3 * DateUtils.DAY_IN_MILLIS));
		} else {
			// Set major tick to 1month, format: Nov 25, 2010
			plot.getAxisX()
					.setFormat(DateFormat
							.getDateFormat(getContext()).getDateInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.getAxisX()
					.getScale()
					.setInterval(Double.valueOf(30 * DateUtils.DAY_IN_MILLIS));
		}
	}

	private Context getContext() {
		return controller.getContext();
	}

	private SensorConfig getSettings() {
		return controller.getSettings();
	}

	private ViewStyle getStyle() {
		return controller.getStyle();
	}

	private boolean isRecording() {
		return controller.isRecording();
	}

	protected int getPointCount() {
		return series.getPoints().size();
	}

	/**
	 * Scans forward for the first point with x at or after time, then steps back one, giving the
	 * last point before time. For x values 10, 20, 30 and time 25 it returns 1. The result is -1
	 * when the series is empty or starts at or after time, and count - 1 when every point is
	 * earlier. It relies on points being in x order.
	 */
	protected int findIndex(double time) {
		int i = 0;
		int count = getPointCount();
		if (count > 0) {
			while (i < count && series.getPoints().get(i).getX() < time) {
				i++;
			}
		}
		i--;
		return i;
	}

	/**
	 * Returns the first y value; i must be a valid index.
	 */
	protected double getValueAt(int i) {
		return series.getPoints().get(i).getY(0);
	}

	public View getView() {
		return chart;
	}

	/**
	 * Weight 1 lets the chart share the parent's height while recording; weight 0, with the zero
	 * height from the constructor, collapses it. Setting the params again applies the change.
	 */
	protected void updateWeight() {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chart
				.getLayoutParams();
		if (isRecording()) {
			layoutParams.weight = 1f;
		} else {
			layoutParams.weight = 0f;
		}
		chart.setLayoutParams(layoutParams);
	}

	/**
	 * Enabling replaces the axis labels with the warning title and empties the series; disabling
	 * only restores the labels and loads no points.
	 */
	protected void setZoomWarning(boolean enabled) {
		if (enabled) {
			plot.getAxisX().setTitle(
					getContext().getString(
							LibraryResources.StringIds.select_smaller_time_window));
			plot.getAxisX().setLabelsVisible(false);
			clearSeries();
		} else {
			plot.getAxisX().setTitle("");
			plot.getAxisX().setLabelsVisible(true);
		}
	}

	/**
	 * Each level thresholds[i][1] crossed between the last point and the new sample gets a point
	 * placed on it by linear interpolation. E.g. last (1000, 4), new (2000, 8) and level 5 give x
	 * = (5 - 4) * 1000 / (8 - 4) + 1000 = 1250. Upward points take thresholdColors[i + 1][0] and
	 * downward ones thresholdColors[i][0], so thresholdColors needs one more row than thresholds.
	 */
	private void addThresholdPoints(ItemList<DataPoint> points, double yV, long xV) {
		if (getSettings().thresholds != null) {
			// Upward movement
			for (int i = 0; i < getSettings().thresholds.length; i++) {
				// Read again on each pass because a crossing point added for an earlier level
				// becomes the new start of the segment.
				double y0 = points.get(points.size() - 1).getYValues()[0];
				double x0 = points.get(points.size() - 1).getX();

				// Upward crossing: last point at or below the level and new value above it, so yV
				// - y0 is never zero here.
				if (y0 <= getSettings().thresholds[i][1] && yV > getSettings().thresholds[i][1]) {
					double xl = (((getSettings().thresholds[i][1] - y0) * (xV - x0)) / (yV - y0))
							+ x0;
					DataPoint dp = new DataPoint(xl,
							getSettings().thresholds[i][1]);
					points.add(dp);
					dp.setColor(Integer.valueOf(getSettings().thresholdColors[i + 1][0]));
				}
			}

			// Downward movement
			for (int i = getSettings().thresholds.length - 1; i >= 0; i--) {
				double y1 = points.get(points.size() - 1).getYValues()[0];
				double x1 = points.get(points.size() - 1).getX();

				// Downward crossing, walked from the highest index down; y1 is at or above the
				// level and yV below it, so the divisor is never zero.
				if (y1 >= getSettings().thresholds[i][1] && yV < getSettings().thresholds[i][1]) {
					double xl = (((getSettings().thresholds[i][1] - y1) * (xV - x1)) / (yV - y1))
							+ x1;
					DataPoint dp = new DataPoint(xl,
							getSettings().thresholds[i][1]);
					points.add(dp);
					dp.setColor(Integer.valueOf(getSettings().thresholdColors[i][0]));
				}
			}
		}
	}

	/**
	 * Holds the chart weakly and returns false once it has been collected, so touches are no
	 * longer consumed.
	 */
	private static class ChartTouchListener implements View.OnTouchListener {

		private WeakReference<ChartView> chartRef;

		public ChartTouchListener(ChartView channelChart) {
			this.chartRef = new WeakReference<ChartView>(channelChart);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ChartView channelChart = chartRef.get();
			if (channelChart != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					channelChart.touchStartX = event.getX();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// A drag shifts time against the finger by span per axis pixel; e.g. a 10000
					// ms window 500 px wide moved 50 px right subtracts 1000 ms. Resetting
					// touchStartX makes each move apply only its own step.
					double right = channelChart.controller.getTime()
							- (event.getX() - channelChart.touchStartX)
							* channelChart.controller.getWindowSpan()
							/ channelChart.plot.getAxisX().getRect().width();
					channelChart.controller.setTime(right);
					channelChart.touchStartX = event.getX();
				}
				return true;
			} else {
				return false;
			}
		}

	}

}
