/*
 * Holds one coloured band for Axis.drawStripes, which clips its infinite default ends to the
 * visible window; setters notify the owning axis.
 */
package com.brivelio.view.model;

/**
 * A coloured band across the plot between two values of an axis; an unset end is open.
 */
public class AxisStripe extends ChartElement {
	int color;
	double from = Double.NEGATIVE_INFINITY;
	double to = Double.POSITIVE_INFINITY;

	public void setColor(int value) {
		color = value;
		changed();
	}

	public void setFrom(double value) {
		from = value;
		changed();
	}

	public void setTo(double value) {
		to = value;
		changed();
	}
}
