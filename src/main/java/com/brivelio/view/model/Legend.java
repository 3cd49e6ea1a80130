package com.brivelio.view.model;

/**
 * A legend of a chart; the chart keeps them in its legend list.
 */
public class Legend extends ChartElement {
}
