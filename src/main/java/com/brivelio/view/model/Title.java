/*
 * Draws one line of text inside the chart rect, placed by dock and alignment. draw turns the pair
 * into one horizontal and one vertical Near, Center or Far choice, then sets the text align and
 * baseline from them. For example, dock Bottom with alignment Far puts right-aligned text in the
 * bottom right corner.
 */
package com.brivelio.view.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A line of text laid over the chart at one of its edges (dock), placed along that edge by
 * alignment: Near is the left or top end. Titles take no room from the areas; area margins do.
 */
public class Title extends ChartElement {
	public enum Dock {
		Top, Bottom, Left, Right
	}

	public enum Alignment {
		Near, Center, Far
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Dock dock = Dock.Top;
	private Alignment alignment = Alignment.Center;
	private String text = "";

	public Title() {
		paint.setTextSize(dp(14));
	}

	public Paint getPaint() {
		return paint;
	}

	public void setDock(Dock value) {
		dock = value;
		changed();
	}

	public void setAlignment(Alignment value) {
		alignment = value;
		changed();
	}

	public void setText(String value) {
		text = value;
		changed();
	}

	void draw(Canvas canvas, Rect chart) {
		float x, y;
		boolean across = dock == Dock.Top || dock == Dock.Bottom;
		// For Left and Right docks the alignment runs down the side edge, and x is pinned to that
		// edge.
		Alignment alongX = across ? alignment : dock == Dock.Left ? Alignment.Near : Alignment.Far;
		Alignment alongY = across ? (dock == Dock.Top ? Alignment.Near : Alignment.Far) : alignment;
		if (alongX == Alignment.Near) {
			paint.setTextAlign(Paint.Align.LEFT);
			x = chart.left;
		} else if (alongX == Alignment.Center) {
			paint.setTextAlign(Paint.Align.CENTER);
			x = chart.centerX();
		} else {
			paint.setTextAlign(Paint.Align.RIGHT);
			x = chart.right;
		}
		if (alongY == Alignment.Near)
			y = chart.top - paint.ascent();
		else if (alongY == Alignment.Center)
			y = chart.centerY() - (paint.ascent() + paint.descent()) / 2;
		else
			y = chart.bottom - paint.descent();
		canvas.drawText(text, x, y, paint);
	}
}
