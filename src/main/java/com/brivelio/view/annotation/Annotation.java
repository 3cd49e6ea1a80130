package com.brivelio.view.annotation;

/**
 * An annotation of a chart; the chart keeps them in its annotation list.
 */
public class Annotation {
}
