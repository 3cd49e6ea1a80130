/*
 * Holds one series' points and paints them with the axis mappings ChartArea passes in. A mark or
 * segment takes the point's colour, then setColor's, then the palette colour for the series index.
 * Points are drawn in list order, so a line follows insertion order, not sorted X.
 */
package com.brivelio.view.model;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Data points drawn as a line or as marks. A line segment takes the colour of the point it starts
 * at; a point without colour takes the series colour, or else the palette's.
 */
public class Series extends ChartElement {
	private final String name;
	private final ChartType type;
	private final ItemList<DataPoint> points = new ItemList<DataPoint>(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Integer color;

	public Series(String name, ChartType type) {
		this.name = name;
		this.type = type;
		paint.setStrokeWidth(dp(2));
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public ChartType getType() {
		return type;
	}

	public void setColor(Integer value) {
		color = value;
		changed();
	}

	public ItemList<DataPoint> getPoints() {
		return points;
	}

	void draw(Canvas canvas, Axis axisX, Axis axisY, int paletteColor) {
		// A null series colour falls back to the palette colour.
		int seriesColor = color != null ? color.intValue() : paletteColor;
		float lastX = 0, lastY = 0;
		for (int i = 0; i < points.size(); i++) {
			DataPoint point = points.get(i);
			float x = axisX.toPixel(point.getX());
			float y = axisY.toPixel(point.getY(0));
			if (type == ChartType.Point) {
				paint.setColor(point.getColor() != null ? point.getColor().intValue() : seriesColor);
				// Mark radius is 1.5 times the stroke width, 3dp by default.
				canvas.drawCircle(x, y, paint.getStrokeWidth() * 1.5f, paint);
			} else if (i > 0) {
				Integer start = points.get(i - 1).getColor();
				paint.setColor(start != null ? start.intValue() : seriesColor);
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			// The pixel is kept as the start of the next segment.
			lastX = x;
			lastY = y;
		}
	}
}
