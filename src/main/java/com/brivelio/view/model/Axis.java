/*
 * Draws one axis of a chart area and maps values to pixels along it. ChartArea sizes the band with
 * getThickness, sets the rect, and then Series calls toPixel to place points. Next drawStripes
 * fills bands in the clipped plot, and draw paints the line, ticks, labels and title. Tick
 * positions come from getTicks, which reads the visible window and interval of the shared
 * AxisScale. getThickness and draw both use it, so labels are measured with the same format and
 * paint they are drawn with. Every setter reports through changed() to the parent area and on to
 * the chart.
 */
package com.brivelio.view.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;

/**
 * An axis of a chart area: the X axis lies under the plot, the Y axis left of it. Its rect is the
 * band outside the plot that holds ticks, labels and title.
 */
public class Axis extends ChartElement {
	public enum LabelOverlap {
		Show, Hide
	}

	public enum LabelPosition {
		Outside, Inside
	}

	/**
	 * True for X, which maps values left to right and puts labels under the line; false maps
	 * values bottom to top with labels left of the line.
	 */
	private final boolean horizontal;
	private final AxisScale scale = new AxisScale();
	private final Rect rect = new Rect();
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint tickPaint = new Paint();
	private final Paint stripePaint = new Paint();
	/**
	 * ItemList makes this axis the parent of each stripe, so stripe edits reach the chart.
	 */
	private final ItemList<AxisStripe> stripes = new ItemList<AxisStripe>(this);
	/**
	 * Starts at 14dp converted to pixels at construction, so it follows screen density.
	 */
	private int titleSize = Math.round(dp(14));
	private int tickLength = Math.round(dp(4));
	private LabelOverlap labelOverlap = LabelOverlap.Show;
	private LabelPosition labelPosition = LabelPosition.Outside;
	private Format format = NumberFormat.getInstance();
	private String title = "";
	private boolean labelsVisible = true;

	Axis(ChartArea area, boolean horizontal) {
		this.parent = area;
		this.horizontal = horizontal;
		// The scale is built in a field initialiser before the axis has a parent; linking it here
		// makes scale changes reach the area and chart.
		scale.parent = this;
		labelPaint.setTextSize(dp(14));
		linePaint.setStrokeWidth(dp(1));
	}

	public AxisScale getScale() {
		return scale;
	}

	public Rect getRect() {
		return rect;
	}

	public Paint getLabelPaint() {
		return labelPaint;
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	/**
	 * Room for the axis title beyond the labels, in pixels.
	 */
	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int value) {
		titleSize = value;
		changed();
	}

	public void setTickColor(int value) {
		tickPaint.setColor(value);
		changed();
	}

	public void setTickLength(int value) {
		tickLength = value;
		changed();
	}

	/**
	 * Hide leaves out each label that would overlap the one drawn before it.
	 */
	public void setLabelOverlap(LabelOverlap value) {
		labelOverlap = value;
		changed();
	}

	/**
	 * Outside puts labels in the axis band, Inside puts them in the plot next to the axis line.
	 */
	public void setLabelPosition(LabelPosition value) {
		labelPosition = value;
		changed();
	}

	public ItemList<AxisStripe> getStripes() {
		return stripes;
	}

	public void setFormat(Format value) {
		format = value;
		changed();
	}

	public void setTitle(String value) {
		title = value;
		changed();
	}

	public void setLabelsVisible(boolean value) {
		labelsVisible = value;
		changed();
	}

	/**
	 * Width (Y) or height (X) of the band outside the plot.
	 */
	int getThickness() {
		// Inside labels sit in the plot, so the band only needs room for the ticks.
		if (labelPosition == LabelPosition.Inside)
			return tickLength;
		// X band height is tick, one line of label text and title room; e.g. tick 4, text 16,
		// title 14 gives 34 pixels.
		if (horizontal)
			return tickLength + Math.round(labelPaint.descent() - labelPaint.ascent()) + titleSize;
		// Y band width follows the widest formatted tick label, so a new range or format can
		// change the plot width.
		float width = 0;
		for (double value : getTicks())
			width = Math.max(width, labelPaint.measureText(format.format(value)));
		// The extra dp(2) matches the pad that draw leaves between tick and label.
		return tickLength + Math.round(width + dp(2)) + titleSize;
	}

	private double[] getTicks() {
		double min = scale.getVisibleMinimum();
		double max = min + scale.getVisibleRange();
		double step = scale.getInterval();
		// date ticks fall on local time
		double offset = format instanceof DateFormat
				? ((DateFormat) format).getTimeZone().getOffset((long) min) : 0;
		// Rounds the window minimum up to a multiple of step in local time; e.g. min 3, step 2, no
		// offset gives first 4. With a daily step and a one-hour offset, ticks land at local
		// midnight.
		double first = Math.ceil((min + offset) / step) * step - offset;
		// Counts whole steps that fit; with max 11 the example gives floor(7/2)+1 = 4 ticks at 4,
		// 6, 8, 10. A first beyond max gives an empty array, so nothing is labelled.
		int count = first <= max ? (int) Math.floor((max - first) / step) + 1 : 0;
		double[] ticks = new double[count];
		for (int i = 0; i < count; i++)
			ticks[i] = first + i * step;
		return ticks;
	}

	float toPixel(double value) {
		// f is 0 at the visible minimum and 1 at its end; e.g. window 0..10, left 100, width 200:
		// value 2.5 maps to 150. Y subtracts from bottom so larger values rise, and values outside
		// the window fall outside the rect.
		double f = (value - scale.getVisibleMinimum()) / scale.getVisibleRange();
		return (float) (horizontal ? rect.left + f * rect.width() : rect.bottom - f * rect.height());
	}

	/**
	 * Stripes are cut to the visible window, so their infinite default ends become the window
	 * edges.
	 */
	void drawStripes(Canvas canvas, Rect plot) {
		double min = scale.getVisibleMinimum();
		double max = min + scale.getVisibleRange();
		for (AxisStripe stripe : stripes) {
			double from = Math.max(stripe.from, min);
			double to = Math.min(stripe.to, max);
			// Catches stripes wholly outside the window or with from not below to.
			if (from >= to)
				continue;
			stripePaint.setColor(stripe.color);
			if (horizontal)
				canvas.drawRect(toPixel(from), plot.top, toPixel(to), plot.bottom, stripePaint);
			else
				canvas.drawRect(plot.left, toPixel(to), plot.right, toPixel(from), stripePaint);
		}
	}

	void draw(Canvas canvas) {
		// Ticks take the axis line's width.
		tickPaint.setStrokeWidth(linePaint.getStrokeWidth());
		float ascent = labelPaint.ascent();
		float descent = labelPaint.descent();
		float pad = dp(2);
		boolean inside = labelPosition == LabelPosition.Inside;
		if (horizontal) {
			// The X line runs along the band's top edge, which is the plot's bottom; the Y line
			// runs along the band's right edge, the plot's left.
			canvas.drawLine(rect.left, rect.top, rect.right, rect.top, linePaint);
			labelPaint.setTextAlign(Paint.Align.CENTER);
		} else {
			canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, linePaint);
			// Outside Y labels end at the tick; inside ones start just right of the line in the
			// plot.
			labelPaint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
		}
		// the labelled stretch along the axis of the last label drawn
		float lastStart = 0;
		float lastEnd = 0;
		// The first label is always drawn, since overlap is only tested against a previously drawn
		// label.
		boolean drawn = false;
		for (double value : getTicks()) {
			float p = toPixel(value);
			float x, y, start, end;
			String label = format.format(value);
			if (horizontal) {
				canvas.drawLine(p, rect.top, p, rect.top + tickLength, tickPaint);
				x = p;
				// ascent is negative, so top + tick - ascent puts the label's top just under the
				// tick; inside, the baseline sits pad above the axis line.
				y = inside ? rect.top - pad - descent : rect.top + tickLength - ascent;
				float half = labelPaint.measureText(label) / 2;
				start = p - half;
				end = p + half;
			} else {
				canvas.drawLine(rect.right - tickLength, p, rect.right, p, tickPaint);
				x = inside ? rect.right + pad : rect.right - tickLength - pad;
				// Outside, subtracting the mean of ascent and descent centres the text on the
				// tick.
				y = inside ? p - pad - descent : p - (ascent + descent) / 2;
				// an inside label that would leave the plot goes under its tick
				if (inside && y + ascent < rect.top)
					y = p + pad - ascent;
				// For Y the label's stretch along the axis is its vertical extent; for X it is its
				// width.
				start = y + ascent;
				end = y + descent;
			}
			// Ticks are still drawn when labels are hidden.
			if (!labelsVisible)
				continue;
			// Overlap allows a pad gap; e.g. the last label spans 100..140 and the next starts at
			// 141: 141 < 142 and its end > 98, so it is skipped. Only labels actually drawn count
			// as last.
			if (labelOverlap == LabelOverlap.Hide && drawn && start < lastEnd + pad
					&& end > lastStart - pad)
				continue;
			canvas.drawText(label, x, y, labelPaint);
			lastStart = start;
			lastEnd = end;
			drawn = true;
		}
		if (title.length() == 0)
			return;
		// the title takes the label row when there are no labels there
		boolean below = labelsVisible && !inside;
		labelPaint.setTextAlign(Paint.Align.CENTER);
		if (horizontal) {
			// When labels fill the row under the ticks, the title drops one text height lower.
			float y = rect.top + tickLength - ascent + (below ? descent - ascent : 0);
			canvas.drawText(title, rect.centerX(), y, labelPaint);
		} else {
			// below puts the rotated title at the band's left edge; otherwise it sits near the
			// line, where labels would have been.
			float x = below ? rect.left - ascent : rect.right - tickLength - descent;
			// Save and restore keep the -90° rotation, which makes the title read bottom to top,
			// from affecting later drawing.
			canvas.save();
			canvas.rotate(-90, x, rect.centerY());
			canvas.drawText(title, x, rect.centerY(), labelPaint);
			canvas.restore();
		}
	}
}
