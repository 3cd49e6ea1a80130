/*
 * Receives Chart.changed(), which every element's changed() reaches through parent links.
 */
package com.brivelio.view.model;

/**
 * Told of every change to a chart model.
 */
public interface ChangeListener {
	void onChanged();
}
