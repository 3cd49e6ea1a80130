/*
 * Backs every child list of the model: it stores items in an ArrayList, sets or clears the parent
 * of chart elements on add and remove, and calls owner.changed() so each edit reaches the chart.
 */
package com.brivelio.view.model;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * An ordered item collection. Items that are chart elements get its owner as their parent.
 */
public class ItemList<T> extends AbstractList<T> implements ItemCollection<T> {
	private final ArrayList<T> items = new ArrayList<T>();
	private final ChartElement owner;

	ItemList(ChartElement owner) {
		this.owner = owner;
	}

	private void adopt(T item, ChartElement parent) {
		if (item instanceof ChartElement)
			((ChartElement) item).parent = parent;
	}

	@Override
	public T get(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void add(int index, T item) {
		items.add(index, item);
		// Bumping modCount makes AbstractList iterators fail fast after edits.
		modCount++;
		adopt(item, owner);
		owner.changed();
	}

	@Override
	public T remove(int index) {
		T item = items.remove(index);
		modCount++;
		adopt(item, null);
		owner.changed();
		return item;
	}

	@Override
	public void clear() {
		// Overriding clear gives one change notice for the whole list instead of one per removed
		// item.
		for (T item : items)
			adopt(item, null);
		items.clear();
		modCount++;
		owner.changed();
	}
}
