/*
 * Static clamp helper: clamp(5, 0, 3) gives 3, and clamp(1, 4, 2) gives 4.
 */
package com.brivelio.view.model;

public final class Bounds {
	private Bounds() {
	}

	/**
	 * Limits value to [min, max]; when max is below min, min wins.
	 */
	public static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(value, max));
	}
}
