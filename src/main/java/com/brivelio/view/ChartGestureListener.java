/*
 * Translates touch gestures into panning of chart axes by moving each axis scale's visible window.
 * A drag finds the Cartesian chart area under the gesture's first touch and shifts that area's X
 * and/or Y axis by the drag distance as a fraction of the plot size. A fling hands the same axes
 * to an inner runnable, which drives a Scroller and maps its integer offsets back onto scale
 * positions, reposting itself on the view until the animation ends. The panMode bit flags decide
 * which axes move and whether flings run, and every new drag stops any fling in progress.
 */
package com.brivelio.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.brivelio.view.coordinates.CoordinateSystem;
import com.brivelio.view.model.Axis;
import com.brivelio.view.model.AxisScale;
import com.brivelio.view.model.Bounds;
import com.brivelio.view.model.ChartArea;

public class ChartGestureListener implements GestureDetector.OnGestureListener {
	/**
	 * The view is used to find areas under a touch and to post fling animation steps.
	 */
	protected final ChartView chartView;
	// bit flags: 1 = pan Y, 2 = pan X, 4 = fling
	protected int panMode = 7;
	/**
	 * One runnable is reused for every fling, so starting a new fling must stop the old one first.
	 */
	private final FlingRunnable flinger;

	public ChartGestureListener(ChartView chartView) {
		this(chartView, 0);
	}

	public ChartGestureListener(ChartView chartView, int creationFlags) {
		this.chartView = chartView;
		this.flinger = new FlingRunnable(chartView.getContext());
	}

	/**
	 * Returns the first area whose bounds contain the point and, if a system is given, whose
	 * coordinate system is that same instance; returns null when none matches.
	 */
	protected static ChartArea findArea(ChartView chartView, int x, int y,
			CoordinateSystem system) {
		for (ChartArea area : chartView.getAreas()) {
			if (area.getBounds().contains(x, y))
				if (system == null || system == area.getCoordinateSystem())
					return area;
		}
		return null;
	}

	/**
	 * Delta is a fraction of the plot size: with view size 10, position 20 and delta 0.1 the new
	 * position is 19, then clamped so the window stays inside the scale's minimum and maximum.
	 */
	protected static void scrollAxis(Axis axis, float delta) {
		AxisScale scale = axis.getScale();
		double range = scale.getViewSize();
		if (!Double.isNaN(range)) {
			double origin = scale.getPosition() + (-delta * range);
			origin = Bounds.clamp(origin, scale.getMinimum(), scale.getMaximum() - range);
			scale.setPosition(origin);
		}
	}

	public void setPanMode(int value) {
		panMode = value;
	}

	// --- OnGestureListener ---

	@Override
	public boolean onDown(MotionEvent e) {
		// signal interest so we get more events, like scroll
		return panMode != 0;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings need the fling bit plus at least one axis bit.
		boolean flingIt = (panMode & 4) != 0;
		boolean scrollX = (panMode & 2) != 0;
		boolean scrollY = (panMode & 1) != 0;
		if (!flingIt || !(scrollX || scrollY))
			return false;
		ChartArea area = findArea(chartView, (int) e1.getX(), (int) e1.getY(),
				CoordinateSystem.Cartesian);
		if (area == null)
			return false;
		Axis xAxis = scrollX ? area.getAxisX() : null;
		Axis yAxis = scrollY ? area.getAxisY() : null;
		flinger.stop();
		// X velocity is negated so the fling keeps the direction a drag would move the X axis; a
		// null axis is skipped by the runnable.
		flinger.start(xAxis, yAxis, -velocityX, velocityY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// to be overridden
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean scrollX = (panMode & 2) != 0;
		boolean scrollY = (panMode & 1) != 0;
		// Any new drag ends a running fling, even when no axis is pannable.
		flinger.stop();
		if (!scrollX && !scrollY) {
			return false;
		}
		ChartArea area = findArea(chartView, (int) e1.getX(), (int) e1.getY(),
				CoordinateSystem.Cartesian);
		if (area == null) {
			return false;
		}
		// scroll by distances, in units of the area
		Rect areaRect = area.getPlotRect();
		if (scrollX) {
			scrollAxis(area.getAxisX(), -distanceX / areaRect.width());
		}
		if (scrollY) {
			// Screen Y grows downward, so the Y distance keeps its sign while the X distance is
			// negated.
			scrollAxis(area.getAxisY(), distanceY / areaRect.height());
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// to be overridden
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// to be overridden
		return false;
	}

	// --- FlingRunnable ---

	final class FlingRunnable implements Runnable {
		private final Scroller scroller;
		private int xRange = 0;
		private int yRange = 0;
		private AxisScale xScale = null;
		private AxisScale yScale = null;

		public FlingRunnable(Context context) {
			scroller = new Scroller(context);
		}

		/**
		 * Scales a pixel extent by the ratio of the full range to the visible size: 400 px, range
		 * 100, view size 20 gives 2000 units.
		 */
		private static int unitsFromPixels(float pixels, AxisScale scale) {
			if (scale == null || Double.isNaN(scale.getViewSize()))
				return 0;
			return (int) (pixels * scale.getRange() / scale.getViewSize());
		}

		/**
		 * Starts the scroller where the current position lies: range 100, view size 20, minimum 0,
		 * position 40, units 2000 gives 2000 * 40 / 80 = 1000.
		 */
		private static int pixelsFromUnits(AxisScale scale, int units) {
			if (scale == null || Double.isNaN(scale.getViewSize()))
				return 0;
			// normalize width for change in origin, since units = 0 must map to
			// origin
			double width = scale.getRange() - scale.getViewSize();
			return (int) (units * (scale.getPosition() - scale.getMinimum()) / width);
		}

		/**
		 * Maps offset 0 to the minimum and offset equal to range to the maximum minus the view
		 * size; offset 1000 of 2000 with maximum 100 and view size 20 gives 40, matching the
		 * start.
		 */
		private static void applyOffset(AxisScale scale, int offset, int range) {
			if (scale == null || Double.isNaN(scale.getViewSize()))
				return;
			double origin = scale.getMinimum();
			double width = scale.getMaximum() - origin - scale.getViewSize();
			scale.setPosition(origin + width * offset / range);
		}

		public final void start(Axis xAxis, Axis yAxis, float velocityX, float velocityY) {
			int startX = 0;
			int startY = 0;
			if (xAxis != null) {
				xScale = xAxis.getScale();
				xRange = unitsFromPixels(xAxis.getRect().width(), xScale);
				startX = pixelsFromUnits(xScale, xRange);
			}
			if (yAxis != null) {
				yScale = yAxis.getScale();
				yRange = unitsFromPixels(yAxis.getRect().height(), yScale);
				startY = pixelsFromUnits(yScale, yRange);
			}
			// The scroller is bounded to 0..range on each axis, so an axis with range 0 stays at
			// offset 0.
			scroller.fling(startX, startY, (int) velocityX,
					(int) velocityY, 0, xRange, 0, yRange);
			chartView.post(this);
		}
		
		/**
		 * Clearing the scales stops run from touching axes even if a posted step is still queued.
		 */
		public final void stop() {
			if (!scroller.isFinished())
				scroller.abortAnimation();
			xScale = null;
			yScale = null;
			xRange = 0;
			yRange = 0;
		}

		@Override
		public final void run() {
			// Keeps reposting only while the scroller is animating, which ends the loop after an
			// abort or when the fling settles.
			if (scroller.computeScrollOffset()) {
				if (xScale != null) {
					applyOffset(xScale, scroller.getCurrX(), xRange);
				}
				if (yScale != null) {
					applyOffset(yScale, scroller.getCurrY(), yRange);
				}
				chartView.post(this);
			}
		}
	}
}
