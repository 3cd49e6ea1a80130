/*
 * Cycles through the given colours by index: with four colours, index 5 gets the second.
 */
package com.brivelio.view.model;

/**
 * Colours for series that have no colour of their own, taken in turn.
 */
public class Palette {
	private final int[] colors;

	public Palette(int... colors) {
		this.colors = colors;
	}

	public int getColor(int index) {
		return colors[index % colors.length];
	}
}
