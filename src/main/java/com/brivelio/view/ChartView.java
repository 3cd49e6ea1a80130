/*
 * A View that hosts a Chart model: it lays the chart out inside the view padding, draws it, and
 * invalidates itself whenever the chart reports a change. The chart comes from an XML resource
 * named by the "chart" attribute or is created empty. Touch events go to an optional
 * GestureDetector, which setPanning creates with a ChartGestureListener, and most getters and
 * setters delegate to the current chart, returning null or doing nothing when there is none.
 */
package com.brivelio.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brivelio.view.annotation.Annotation;
import com.brivelio.view.model.ChangeListener;
import com.brivelio.view.model.Chart;
import com.brivelio.view.model.ChartArea;
import com.brivelio.view.model.ItemCollection;
import com.brivelio.view.model.ItemList;
import com.brivelio.view.model.Legend;
import com.brivelio.view.model.Palette;
import com.brivelio.view.model.Series;
import com.brivelio.view.model.Title;

public class ChartView extends View {
    private ChartGestureListener panHandler;
    private GestureDetector gestureDetector;
    private Chart chart = null;
    /**
     * Registered only on the current chart, so a replaced chart stops redrawing this view.
     */
    private final ChangeListener changeListener = new ChangeListener() {
        @Override
        public final void onChanged() {
            ChartView.this.invalidate();
        }
    };

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, -1);
    }

    private ChartView(Context context, AttributeSet attrs, int defStyle, int defResId) {
        super(context, attrs, defStyle);

        // check for chart id in attributes
        int resId = defResId;
        if (attrs != null) {
            // The attribute is read with no namespace; -1 means no resource was given.
            resId = attrs.getAttributeResourceValue(null, "chart", defResId);
        }

        if (resId != -1) {
            // set the chart from resources
            setChart(resId);
        } else {
            // create dynamic chart
            setChart(new Chart());
        }
    }

    /**
     * This and the other delegating getters return null when no chart is set.
     */
    public ItemList<Annotation> getAnnotations() {
        return chart != null ? chart.getAnnotations() : null;
    }

    public ItemCollection<ChartArea> getAreas() {
        return chart != null ? chart.getAreas() : null;
    }

    public Chart getChart() {
        return this.chart;
    }

    public GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

    public ItemCollection<Legend> getLegends() {
        return chart != null ? chart.getLegends() : null;
    }

    public Palette getPalette() {
        return chart != null ? chart.getPalette() : null;
    }

    public ItemCollection<Series> getSeries() {
        return chart != null ? chart.getSeries() : null;
    }

    public ItemList<Title> getTitles() {
        return chart != null ? chart.getTitles() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chart != null) {
            chart.draw(canvas);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (chart != null) {
            // For a view 300 px wide with 10 px padding on each side, x is 10 and w is 290, the
            // right content edge.
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int w = r - l - getPaddingRight();
            int h = b - t - getPaddingBottom();

            chart.layout(x, y, w, h);
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When a detector is set, its result alone decides whether the event is consumed.
        if (gestureDetector != null) {
            // forward touch events to the gesture detector
            return gestureDetector.onTouchEvent(ev);
        } else {
            // otherwise use base behavior
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Each call parses the XML resource into a new Chart, so calling it again with the same id
     * still replaces the chart.
     */
    public void setChart(int resId) {
        // load the chart from the current resources
        Resources res = getResources();
        XmlResourceParser xml = res.getXml(resId);
        Chart chart = new Chart(res, xml);
        setChart(chart);
    }

    public void setChart(Chart chart) {

        if (chart == null) {
            // A null chart is rejected so the view never loses its listener target silently.
            throw new NullPointerException("chart");
        }

        // Setting the same instance again skips re-registration and layout.
        if (this.chart != chart) {

            // remove the listener
            if (this.chart != null) {
                // Detaching first keeps the old chart from invalidating this view after
                // replacement.
                this.chart.removeChangeListener(changeListener);
            }

            // adjust the chart reference
            this.chart = chart;

            // add the listener
            if (this.chart != null) {
                // Layout is requested after the swap so the new chart is sized before it is drawn.
                this.chart.addChangeListener(changeListener);
            }

            // request layout
            requestLayout();
        }
    }

    /**
     * Replaces any detector, including one created by setPanning.
     */
    public void setGestureDetector(GestureDetector.OnGestureListener listener) {
        this.gestureDetector = new GestureDetector(getContext(), listener);
    }

    public void setGestureDetector(GestureDetector value) {
        gestureDetector = value;
    }

    public void setHitTestEnabled(boolean value) {
        if (chart != null) {
            chart.setHitTestEnabled(value);
        }
    }

    public void setPalette(Palette value) {
        if (chart != null) {
            chart.setPalette(value);
        }
    }

    public void setPanning(int value) {
        // The listener and its detector are created once; later calls only change the pan flags
        // and do not reinstall this detector if another was set since.
        if (panHandler == null) {
            panHandler = new ChartGestureListener(this);
            gestureDetector = new GestureDetector(getContext(), panHandler);
        }
        panHandler.setPanMode(value);
    }
}
