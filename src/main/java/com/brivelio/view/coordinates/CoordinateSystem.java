/*
 * Names the coordinate systems a chart area can report; Cartesian is the only one.
 */
package com.brivelio.view.coordinates;

/**
 * The coordinate system of a chart area.
 */
public enum CoordinateSystem {
	/**
	 * ChartArea.getCoordinateSystem always returns this constant.
	 */
	Cartesian
}
