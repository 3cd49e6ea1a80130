/*
 * Root of the model tree: it owns the item lists, passes change notices to listeners, and lays out
 * and draws areas, then titles. Element setters call changed(), which climbs the parent links that
 * ItemList sets up to here. This override calls every listener instead of a parent. layout must
 * run before draw to give rect a size. draw re-lays out the areas from that stored rect, so margin
 * changes made since layout still apply.
 */
package com.brivelio.view.model;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brivelio.view.annotation.Annotation;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * The chart model: areas showing the series, and titles over them. Every change is passed to the
 * change listeners.
 */
public class Chart extends ChartElement {
	private final ItemList<Annotation> annotations = new ItemList<Annotation>(this);
	private final ItemList<ChartArea> areas = new ItemList<ChartArea>(this);
	private final ItemList<Legend> legends = new ItemList<Legend>(this);
	private final ItemList<Series> series = new ItemList<Series>(this);
	private final ItemList<Title> titles = new ItemList<Title>(this);
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private final Rect rect = new Rect();
	/**
	 * Series take colours by list position, wrapping after four.
	 */
	private Palette palette = new Palette(0xFF1471BD, 0xFFE5514D, 0xFF4CAF50, 0xFFFF9800);
	private boolean hitTestEnabled;

	public Chart() {
	}

	/**
	 * Reads a chart definition: &lt;area/&gt;, &lt;series name="" type="Line|Point"/&gt; and
	 * &lt;title text=""/&gt; elements, in any nesting.
	 */
	public Chart(Resources res, XmlResourceParser xml) {
		try {
			// Starts from the parser's current event, and only start-tag names are checked, so
			// elements may sit at any depth.
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				if ("area".equals(xml.getName())) {
					areas.add(new ChartArea());
				} else if ("series".equals(xml.getName())) {
					String type = xml.getAttributeValue(null, "type");
					// A missing type gives Line; an unknown one makes valueOf throw, which the
					// catch wraps.
					series.add(new Series(xml.getAttributeValue(null, "name"),
							type != null ? ChartType.valueOf(type) : ChartType.Line));
				} else if ("title".equals(xml.getName())) {
					Title title = new Title();
					// The text attribute may be a string resource reference, resolved through res,
					// or else literal text.
					int id = xml.getAttributeResourceValue(null, "text", 0);
					title.setText(id != 0 ? res.getString(id) : xml.getAttributeValue(null, "text"));
					titles.add(title);
				}
			}
		} catch (Exception e) {
			// Any parse, IO or value failure becomes one IllegalArgumentException with its cause;
			// finally closes the parser either way.
			throw new IllegalArgumentException("bad chart definition", e);
		} finally {
			xml.close();
		}
	}

	public ItemList<Annotation> getAnnotations() {
		return annotations;
	}

	public ItemList<ChartArea> getAreas() {
		return areas;
	}

	public ItemList<Legend> getLegends() {
		return legends;
	}

	public ItemList<Series> getSeries() {
		return series;
	}

	public ItemList<Title> getTitles() {
		return titles;
	}

	public Palette getPalette() {
		return palette;
	}

	public void setPalette(Palette value) {
		palette = value;
		changed();
	}

	public void setHitTestEnabled(boolean value) {
		hitTestEnabled = value;
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void changed() {
		// Listeners must not add or remove listeners from inside onChanged, since this list is
		// iterated directly.
		for (ChangeListener listener : listeners)
			listener.onChanged();
	}

	/**
	 * Places the chart in [left, right) x [top, bottom) of the canvas.
	 */
	public void layout(int left, int top, int right, int bottom) {
		// Kept so that draw can lay the areas out again.
		rect.set(left, top, right, bottom);
		for (ChartArea area : areas)
			area.layout(rect);
	}

	public void draw(Canvas canvas) {
		for (ChartArea area : areas) {
			area.layout(rect);
			// Every area gets the full series list, so the same series index gives the same
			// palette colour in each area.
			area.draw(canvas, series, palette);
		}
		// Titles are drawn last so they lie over the areas.
		for (Title title : titles)
			title.draw(canvas, rect);
	}
}
