/*
 * Shrinks its text to fit whenever the view is laid out or its text changes. The text size at
 * construction is the ceiling. resizeText steps down from it two pixels at a time until the text,
 * measured as one line, fits the inner width and one line height fits the inner height. It stops
 * at the floor.
 */
package me.fenvoza.library.core;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width and height.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Floor in pixels; the loop stops once size is no longer above it, so it can end lower, e.g. a
     * ceiling of 13 fails at 13 and ends at 11.
     */
    private static final float MIN_TEXT_SIZE = 12;
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        // Captured once in pixels; later size changes made by this class don't alter the ceiling.
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resizeText(right - left, bottom - top);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also runs while the superclass constructor sets text, before maxTextSize is set; the
        // maxTextSize <= 0 guard covers that call.
        resizeText(getWidth(), getHeight());
    }

    private void resizeText(int width, int height) {
        int w = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int h = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Before the first layout, width and height are zero, so nothing is resized.
        if (w <= 0 || h <= 0 || text == null || text.length() == 0 || maxTextSize <= 0) {
            return;
        }
        // Measures with a copy so trial sizes never touch the view's own paint.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > MIN_TEXT_SIZE) {
            paint.setTextSize(size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Text is measured as one unwrapped line, and only one line's height is checked
            // against h.
            if (paint.measureText(text, 0, text.length()) <= w && fm.descent - fm.ascent <= h) {
                break;
            }
            size -= 2;
        }
        // Setting the size lays the view out again, which calls resizeText again; skipping an
        // unchanged size ends that cycle.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

}
