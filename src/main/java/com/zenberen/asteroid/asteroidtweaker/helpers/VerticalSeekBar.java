/*
 * Stands a SeekBar upright. The superclass keeps working in horizontal terms: it is measured and
 * sized with width and height swapped, and its drawing is rotated. Touches are mapped from Y to
 * progress here, and its own touch handling is never called.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright: drawn turned a quarter to the left, so its minimum is at the bottom,
 * and dragged along its height.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar whose length is the height, then the sides are swapped.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // After the swapped measure, the measured width holds the bar's length, so swapping back
        // gives the tall shape: a 40 by 300 request measures as 300 by 40 and is set as 40 by 300.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // The -90 rotation moves the drawing above the view; shifting by the height along the
        // rotated x axis brings it back, with the track's start at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar does not consume the touch, and its progress stays.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top of the bar is the maximum.
                int progress = getMax() - (int) (getMax() * event.getY() / Math.max(getHeight(), 1));
                // With max 100 and height 200, a touch at y=50 gives 100 - 25 = 75; touches above
                // the top or below the bottom are clamped to 0..max.
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                // Passes the current size through the swapped onSizeChanged again, so the
                // superclass lays out the thumb for the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        return true;
    }
}
