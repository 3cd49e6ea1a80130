/*
 * Selects the drawing branch in Series.draw; getName returns the constant's name.
 */
package com.brivelio.view.model;

/**
 * How a series is drawn: Line joins its points, Point marks each one.
 */
public enum ChartType {
	Line, Point;

	public String getName() {
		return name();
	}
}
