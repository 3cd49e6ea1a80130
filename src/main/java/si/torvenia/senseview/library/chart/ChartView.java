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

import com.a.a.b.i;
import com.a.a.b.p;
import com.a.a.b.r;
import com.a.a.b.u;
import com.a.a.b.w;
import com.a.a.d.ac;

import java.lang.ref.WeakReference;
import java.util.Locale;

import si.torvenia.senseview.library.LibraryResources;
import si.torvenia.senseview.library.SensorConfig;

public class ChartView {

	private com.a.a.b_2 chart;
	private u series;
	private boolean lineSeries;
	private com.a.a.b.a_2 plot;
	private Handler handler;
	private SeriesController controller;
	private float touchStartX;

	public ChartView(SeriesController controller) {
		this.controller = controller;
		this.lineSeries = true;

		// Get screen density
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float chartTextSize = 15f * getStyle().textScale;
		if (getStyle().scaleWithDensity) {
			chartTextSize = chartTextSize * metrics.density;
		}

		// Chart view
		chart = new com.a.a.b_2(getContext());
		chart.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 0f));
		((LinearLayout.LayoutParams) chart.getLayoutParams()).setMargins(1, 1,
				1, 1);
		chart.setBackgroundColor(getStyle().chartBackgroundColor);

		// Series
		try {
			series = new u("Series" + getSettings().name,
					ac.a(getSettings().chartType));
		} catch (Exception e) {
			series = new u("Series" + getSettings().name,
					ac.a("Line"));
		}
		if (series.C().h().compareTo("Line") != 0) {
			lineSeries = false;
		}
		chart.getSeries().removeAll(chart.getSeries());
		chart.getSeries().add(series);
		series.c(Integer.valueOf(getStyle().seriesColor));

		plot = new com.a.a.b.a_2();
		// Area margins
		plot.a(
				0,
				Math.round(chartTextSize),
				0,
				Math.round(15f - chartTextSize * 1.6f));
		// Domain / time axis
		plot.b().f().setTextSize(chartTextSize);
		plot.b().f().setColor(getStyle().axisTextColor);
		plot.b().a(
				plot.b().e()
						+ Math.round(((chartTextSize - 14f) / 1.5f)));
		plot.b().b(getStyle().axisColor);
		plot.b().b(getStyle().axisColor);
		plot.b().g().setColor(getStyle().axisColor);
		plot.b().g()
				.setStrokeWidth(getStyle().thickLines ? 6f : 3f);
		plot.b().c(getStyle().thickLines ? 8 : 5);
		plot.b().a(com.a.a.b.b_2.b_3.Hide);
		// Range / value axis
		plot.c().a(com.a.a.b.b_2.b_3.Hide);
		plot.c().a(com.a.a.b.b_2.c.Inside);
		plot.c().f().setTextSize(chartTextSize);
		plot.c().f().setColor(getStyle().axisTextColor);
		plot.c().b(getStyle().axisColor);
		plot.c().g().setColor(getStyle().axisColor);
		plot.c().g()
				.setStrokeWidth(getStyle().thickLines ? 6f : 3f);
		// Add areas to chart
		chart.getAreas().removeAll(chart.getAreas());
		chart.getAreas().add(plot);

		// Fixed range axis?
		if (getSettings().fixedRange) {
			plot.c()
					.a()
					.a(getSettings().rangeMin,
							getSettings().rangeMax);
		}

		// Threshold lines
		plot.c().b().clear();
		for (int i = 0; i < getSettings().thresholds.length; i++) {
			com.a.a.b.e th = new com.a.a.b.e();
			th.a(getSettings().thresholdColors[i][1]);
			if (getSettings().thresholds[i][0] != Double.NEGATIVE_INFINITY) {
				th.a(getSettings().thresholds[i][0]);
			}
			if (getSettings().thresholds[i][1] != Double.POSITIVE_INFINITY) {
				th.b(getSettings().thresholds[i][1]);
			}
			plot.c().b().add(th);
		}

		// Chart title
		w ct = new w();
		ct.a().setTextSize(chartTextSize);
		ct.a().setColor(getStyle().axisTextColor);
		ct.a(i.b_2.Left);
		ct.a(i.a_2.Near);
		ct.a(getSettings().name.length() > 0 ? getSettings().name.toUpperCase(Locale
				.getDefault()) : "?");

		// Add chart title
		chart.getTitles().removeAll(chart.getTitles());
		chart.getTitles().add(ct);

		// Make a handler that can be used to submit Runnables
		handler = new Handler();

		// Update time axis label format
		updateWindow(System.currentTimeMillis(), 1000);

	}

	private class PointAppender implements Runnable {

		private double[] values;
		private long[] times;
		private boolean replace;
		private r points;

		public PointAppender(double[] values, long[] times, boolean replace) {
			this.values = values;
			this.times = times;
			this.replace = replace;
			this.points = series.A();
			if (replace) {
				this.points.clear();
			}
		}

		@Override
		public void run() {
			// Add each value point
			for (int i = 0; i < values.length; i++) {

				if (lineSeries && points.size() > 0) {

					if (getSettings().markGaps
							&& times[i] > points.a(points.size() - 1).a()
									+ getSettings().interval * 2) {

						p dp = new p(
								points.a(points.size() - 1).a(),
								points.a(points.size() - 1).a(0));
						dp.a(Integer.valueOf(getSettings().gapColor));
						points.b(dp);

					} else {
						addThresholdPoints(points, values[i], times[i]);
					}
				}

				p dp = new p(times[i], values[i]);
				dp.a(Integer.valueOf(getSettings().getColorForValue(values[i])));
				points.b(dp);

				if (!replace) {
					// Discard older samples
					while (points.size() > getSettings().maxPoints) {
						points.b(0);
					}
				}
			}
		}
	}

	protected void postSamples(double[] values, long[] times, boolean replace) {
		handler.postDelayed(new PointAppender(values, times, replace), 0);
	}

	protected void updateWindow(double time, double span) {
		plot.b().a().a(time - span, time);
		updateTimeAxis(span);
	}

	protected void clearSeries() {
		series.A().clear();
	}

	protected void enableTouch() {
		chart.setOnTouchListener(new ChartTouchListener(this));
	}

	protected void disableTouch() {
		chart.setOnTouchListener(null);
	}

	// Update time axis label format
	private void updateTimeAxis(double span) {
		if (span < DateUtils.SECOND_IN_MILLIS * 5.0) {
			// Set major tick to 200ms, format: 09:53:24
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(200d));
		} else if (span < DateUtils.SECOND_IN_MILLIS * 10.0) {
			// Set major tick to 500ms, format: 09:53:24
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(500d));
		} else if (span < DateUtils.MINUTE_IN_MILLIS) {
			// Set major tick to 1s, format: 09:53:24
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(1000d));
		} else if (span < DateUtils.MINUTE_IN_MILLIS * 5.0) {
			// Set major tick to 5s, format: 09:53:24
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(5000d));
		} else if (span < DateUtils.MINUTE_IN_MILLIS * 10.0) {
			// Set major tick to 30s, format: 09:53 AM
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(30000d));
		} else if (span < DateUtils.HOUR_IN_MILLIS) {
			// Set major tick to 1m, format: 09:53 AM
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(60000d));
		} else if (span < DateUtils.DAY_IN_MILLIS) {
			// Set major tick to 5m, format: 09:53 AM
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(300000d));
		} else if (span < DateUtils.WEEK_IN_MILLIS) {
			// Set major tick to 2h, format: 09:53 AM
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getTimeInstance(
									java.text.DateFormat.SHORT, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(2 * DateUtils.HOUR_IN_MILLIS));
		} else if (span < DateUtils.DAY_IN_MILLIS * 30) {
			// Set major tick to 1day, format: Nov 25, 2010
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getDateInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(DateUtils.DAY_IN_MILLIS));
		} else if (span < DateUtils.DAY_IN_MILLIS * 365) {
			// Set major tick to 3days, format: Nov 25, 2010
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getDateInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(3 * DateUtils.DAY_IN_MILLIS));
		} else {
			// Set major tick to 1month, format: Nov 25, 2010
			plot.b()
					.a((java.text.DateFormat) DateFormat
							.getDateFormat(getContext()).getDateInstance(
									java.text.DateFormat.MEDIUM, Locale.getDefault()));
			plot.b()
					.a()
					.c(Double.valueOf(30 * DateUtils.DAY_IN_MILLIS));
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
		return series.A().size();
	}

	protected int findIndex(double time) {
		int i = 0;
		int count = getPointCount();
		if (count > 0) {
			while (i < count && series.A().a(i).a() < time) {
				i++;
			}
		}
		i--;
		return i;
	}

	protected double getValueAt(int i) {
		return series.A().a(i).a(0);
	}

	public View getView() {
		return chart;
	}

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

	protected void setZoomWarning(boolean enabled) {
		if (enabled) {
			plot.b().a(
					getContext().getString(
							LibraryResources.StringIds.select_smaller_time_window));
			plot.b().a(false);
			clearSeries();
		} else {
			plot.b().a("");
			plot.b().a(true);
		}
	}

	private void addThresholdPoints(r points, double yV, long xV) {
		if (getSettings().thresholds != null) {
			// Upward movement
			for (int i = 0; i < getSettings().thresholds.length; i++) {
				double y0 = points.a(points.size() - 1).b()[0];
				double x0 = points.a(points.size() - 1).a();

				if (y0 <= getSettings().thresholds[i][1] && yV > getSettings().thresholds[i][1]) {
					double xl = (((getSettings().thresholds[i][1] - y0) * (xV - x0)) / (yV - y0))
							+ x0;
					p dp = new p(xl,
							getSettings().thresholds[i][1]);
					points.b(dp);
					dp.a(Integer.valueOf(getSettings().thresholdColors[i + 1][0]));
				}
			}

			// Downward movement
			for (int i = getSettings().thresholds.length - 1; i >= 0; i--) {
				double y1 = points.a(points.size() - 1).b()[0];
				double x1 = points.a(points.size() - 1).a();

				if (y1 >= getSettings().thresholds[i][1] && yV < getSettings().thresholds[i][1]) {
					double xl = (((getSettings().thresholds[i][1] - y1) * (xV - x1)) / (yV - y1))
							+ x1;
					p dp = new p(xl,
							getSettings().thresholds[i][1]);
					points.b(dp);
					dp.a(Integer.valueOf(getSettings().thresholdColors[i][0]));
				}
			}
		}
	}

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
					double right = channelChart.controller.getTime()
							- (event.getX() - channelChart.touchStartX)
							* channelChart.controller.getWindowSpan()
							/ channelChart.plot.b().k().width();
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
