/*
 * Holds one axis's value range and derives the window and tick step Axis draws with. Values set
 * here win over data values, which ChartArea supplies through setDataRange on every draw. Unset
 * fields stay NaN and fall through to the next source.
 */
package com.brivelio.view.model;

/**
 * The values of an axis. Minimum and maximum are set, or else taken from the data when the chart
 * is drawn. With a view size the axis shows [position, position + view size]; without (NaN) it
 * shows [minimum, maximum].
 */
public class AxisScale extends ChartElement {
	private double minimum = Double.NaN;
	private double maximum = Double.NaN;
	private double dataMinimum = Double.NaN;
	private double dataMaximum = Double.NaN;
	private double position = Double.NaN;
	private double viewSize = Double.NaN;
	/**
	 * Null means the step is chosen automatically.
	 */
	private Double interval;

	public void setRange(double min, double max) {
		minimum = min;
		maximum = max;
		changed();
	}

	public double getMinimum() {
		return Double.isNaN(minimum) ? dataMinimum : minimum;
	}

	public double getMaximum() {
		return Double.isNaN(maximum) ? dataMaximum : maximum;
	}

	public double getRange() {
		return getMaximum() - getMinimum();
	}

	public double getViewSize() {
		return viewSize;
	}

	public void setViewSize(double value) {
		viewSize = value;
		changed();
	}

	public double getPosition() {
		return Double.isNaN(position) ? getMinimum() : position;
	}

	public void setPosition(double value) {
		position = value;
		changed();
	}

	/**
	 * Distance between labelled ticks; null picks one from the range.
	 */
	public void setInterval(Double value) {
		interval = value;
		changed();
	}

	double getInterval() {
		if (interval != null)
			return interval.doubleValue();
		// Picks 1, 2, 5 or 10 times a power of ten for about five intervals. E.g. range 37: 37/5 =
		// 7.4, step 1, f 7.4 > 5 gives 10. Range 12: f 2.4 gives 5.
		double step = Math.pow(10, Math.floor(Math.log10(getVisibleRange() / 5)));
		double f = getVisibleRange() / 5 / step;
		return f > 5 ? step * 10 : f > 2 ? step * 5 : f > 1 ? step * 2 : step;
	}

	double getVisibleMinimum() {
		return Double.isNaN(viewSize) ? getMinimum() : getPosition();
	}

	double getVisibleRange() {
		return Double.isNaN(viewSize) ? getRange() : viewSize;
	}

	/**
	 * Range of the data, used where no minimum or maximum is set; no change is signalled.
	 */
	void setDataRange(double min, double max) {
		// Catches equal, reversed, NaN and no-data input; all points at 5 give 4..6, and no points
		// (infinite bounds from ChartArea) give 0..2.
		if (!(min < max)) {
			min = Double.isNaN(min) || Double.isInfinite(min) ? 0 : min - 1;
			max = min + 2;
		}
		// Runs inside ChartArea.draw; calling changed() here would reach the chart's listeners on
		// every draw.
		dataMinimum = min;
		dataMaximum = max;
	}
}
