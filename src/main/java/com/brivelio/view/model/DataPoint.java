/*
 * An immutable x with one y value, read through getY(0) by ChartArea and Series; setColor does not
 * notify the chart.
 */
package com.brivelio.view.model;

/**
 * A point of a series. A null colour means the series colour.
 */
public class DataPoint {
	private final double x;
	private final double[] yValues;
	private Integer color;

	public DataPoint(double x, double y) {
		this.x = x;
		this.yValues = new double[] { y };
	}

	public double getX() {
		return x;
	}

	public double getY(int index) {
		// Any index but 0 throws ArrayIndexOutOfBoundsException.
		return yValues[index];
	}

	public double[] getYValues() {
		return yValues;
	}

	public Integer getColor() {
		return color;
	}

	public void setColor(Integer value) {
		color = value;
	}
}
