/*
 * Lays out and paints one plot with its two axes. layout derives bounds from the chart rect and
 * margins. draw then sets data ranges, splits bounds into plot and axis bands, paints stripes and
 * series clipped to the plot, and paints the axes last, unclipped. Axis thickness is measured only
 * after the ranges are set, because Y label widths depend on them.
 */
package com.brivelio.view.model;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.brivelio.view.coordinates.CoordinateSystem;

/**
 * A plot with an X and a Y axis, placed in the chart less its margins. It shows the chart's series.
 */
public class ChartArea extends ChartElement {
	private final Rect margins = new Rect();
	private final Rect bounds = new Rect();
	private final Rect plotRect = new Rect();
	private final Axis axisX = new Axis(this, true);
	private final Axis axisY = new Axis(this, false);

	/**
	 * Space kept free between the chart's edges and the area, in pixels.
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		margins.set(left, top, right, bottom);
		changed();
	}

	public Rect getBounds() {
		return bounds;
	}

	public Rect getPlotRect() {
		return plotRect;
	}

	public CoordinateSystem getCoordinateSystem() {
		return CoordinateSystem.Cartesian;
	}

	public Axis getAxisX() {
		return axisX;
	}

	public Axis getAxisY() {
		return axisY;
	}

	void layout(Rect chart) {
		bounds.set(chart.left + margins.left, chart.top + margins.top,
				chart.right - margins.right, chart.bottom - margins.bottom);
		// a negative margin gives no room beyond the chart's own edges
		bounds.intersect(chart);
	}

	void draw(Canvas canvas, ItemList<Series> series, Palette palette) {
		// data ranges: X from all points, Y from the points in the visible X window
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		// The X data range spans every point of every series, visible or not.
		for (Series s : series)
			for (DataPoint point : s.getPoints()) {
				minX = Math.min(minX, point.getX());
				maxX = Math.max(maxX, point.getX());
			}
		axisX.getScale().setDataRange(minX, maxX);
		// The X window is read after the data range is set, so an unset range follows the data.
		double fromX = axisX.getScale().getVisibleMinimum();
		double toX = fromX + axisX.getScale().getVisibleRange();
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (Series s : series)
			for (DataPoint point : s.getPoints())
				if (point.getX() >= fromX && point.getX() <= toX) {
					minY = Math.min(minY, point.getY(0));
					maxY = Math.max(maxY, point.getY(0));
				}
		axisY.getScale().setDataRange(minY, maxY);

		// The Y band takes the left, the X band the bottom; e.g. bounds 0..400 wide with a
		// 40-pixel Y band put the plot's left edge at 40.
		plotRect.set(bounds.left + axisY.getThickness(), bounds.top, bounds.right,
				bounds.bottom - axisX.getThickness());
		// Axis rects share their long edge with the plot, so toPixel maps values across exactly
		// the plot's width or height.
		axisX.getRect().set(plotRect.left, plotRect.bottom, plotRect.right, bounds.bottom);
		axisY.getRect().set(bounds.left, plotRect.top, plotRect.left, plotRect.bottom);

		canvas.save();
		// The clip keeps stripes and series out of the axis bands and margins; it is restored
		// before the axes draw.
		canvas.clipRect(plotRect);
		// Y stripes go first, so X stripes paint over them.
		axisY.drawStripes(canvas, plotRect);
		axisX.drawStripes(canvas, plotRect);
		for (int i = 0; i < series.size(); i++)
			series.get(i).draw(canvas, axisX, axisY, palette.getColor(i));
		canvas.restore();
		axisX.draw(canvas);
		axisY.draw(canvas);
	}
}
