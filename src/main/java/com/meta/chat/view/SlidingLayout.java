/*
 * A FrameLayout that scrolls its content horizontally under a Scroller using an
 * accelerate-decelerate curve. Callers get the scroller through getScroller, start a scroll on it
 * and invalidate the view, and computeScroll then steps scrollX frame by frame while pinning y at
 * 0.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlidingLayout extends FrameLayout {

    private Scroller scroller;

    public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    public SlidingLayout(Context context) {

        super(context);
        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset stays true while the animation runs; postInvalidate asks for another
        // frame, which calls computeScroll again until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /**
     * Callers start or stop animations on this instance directly; the layout only follows it.
     */
    public Scroller getScroller(){
        return scroller;
    }
}
