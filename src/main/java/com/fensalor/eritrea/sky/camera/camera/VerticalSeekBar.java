/*
 * A SeekBar drawn and touched vertically: it measures and sizes itself with width and height
 * swapped, rotates its canvas, and maps touch Y to progress with the top as maximum. The change
 * listener is kept here rather than in the superclass, so only touches handled here notify it. One
 * must be set before the first touch.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    private SeekBar.OnSeekBarChangeListener progressListener;


    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and then shifting by -height puts horizontal position 0 on the
        // bottom edge and the full length on the top edge.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures a horizontal bar whose length is this view's height, and the
        // result is swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.progressListener.onStartTrackingTouch(this);
                break;

            case MotionEvent.ACTION_MOVE:

                // For max 100 and height 400, a touch at y = 100 gives 100 - 25 = 75. Touches
                // above the top or below the bottom fall outside 0..max and are dropped by the
                // check below.
                int progress = this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight());

                if (progress < 0 || progress > this.getMax()) {
                    return true;
                }
                super.setProgress(progress);
                this.progressListener.onProgressChanged(this, progress, true);
                // Replays the swapped size change so the superclass recomputes its layout at the
                // new progress.
                this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_UP:
                this.progressListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.progressListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
    }
}
