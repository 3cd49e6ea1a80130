/*
 * Base for model parts: changed() walks parent links up to Chart, and dp() converts
 * density-independent pixels using the system display density.
 */
package com.brivelio.view.model;

import android.content.res.Resources;

/**
 * A part of the chart model; a change to it is passed up to the chart.
 */
public abstract class ChartElement {
	ChartElement parent;

	protected void changed() {
		if (parent != null)
			parent.changed();
	}

	static float dp(float value) {
		return value * Resources.getSystem().getDisplayMetrics().density;
	}
}
