package com.brivelio.view.model;

import java.util.Collection;

/**
 * The items of a chart element; adding or removing one changes the element.
 */
public interface ItemCollection<T> extends Collection<T> {
}
