package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

/**
 * Watches touches to detect a fast rightward swipe without ever taking the touch stream from its
 * children. onInterceptTouchEvent feeds each event into a VelocityTracker, records the raw X on
 * down, and on each move checks both distance and speed against the two thresholds.
 * onInterceptTouchEvent always returns false, so the layout never intercepts and child views keep
 * receiving the gesture. The tracker is created lazily on the first event and recycled on
 * ACTION_UP.
 */
public class TouchLinearLayout extends LinearLayout {

    private OnRightTouchListener rightTouchListener;
    private VelocityTracker velocityTracker;
    private float downX;
    private float moveX;

    /**
     * In pixels per second, the unit that computeCurrentVelocity(1000) produces.
     */
    private static final int MIN_VELOCITY = 200;
    /**
     * In pixels of rightward movement from the down point.
     */
    private static final int MIN_DISTANCE = 150;

    public TouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // The event is added before the switch, so the velocity read during ACTION_MOVE already
        // includes that move.
        trackTouch(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Raw screen coordinates, so the distance is unaffected if the layout moves during
                // the gesture.
                downX = ev.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:

                moveX = ev.getRawX();
                // For example, down at 100 and move at 300 gives 200, which is over 150; the speed
                // must also exceed 200 px/s. Because this is checked on every move, one gesture
                // can call onRightSwipe several times.
                int distanceX = (int) (moveX - downX);
                int slipSpeed = getScrollVelocity();
                if (distanceX > MIN_DISTANCE && slipSpeed > MIN_VELOCITY) {

                    if (rightTouchListener != null) {

                        rightTouchListener.onRightSwipe();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                //recycle the velocity tracker
                recycleTracker();
                break;
        }
        // Returning false lets child views handle the touch while this layout only observes it.
        return false;
    }

    /**
     * close the velocity tracker
     */
    private void recycleTracker() {

        // Hands the tracker back to the system pool; nulling it makes trackTouch obtain a new one
        // for the next gesture.
        this.velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * get velocity of linear layout
     * @return int velocity
     */

    private int getScrollVelocity() {

        // 1000代表单位，速度比例系数=（1000 * 单位时间内滑动的PX）/ 单位时间(ms)
        velocityTracker.computeCurrentVelocity(1000);

        // The absolute value drops direction, so leftward speed also counts; the positive distance
        // check is what limits this to rightward swipes.
        return Math
                .abs((int) velocityTracker.getXVelocity());
    }

    /**
     * bind the speed event listener
     *
     * @param ev MotionEvent
     */
    private void trackTouch(MotionEvent ev) {

        if (velocityTracker == null) {

            velocityTracker = VelocityTracker.obtain();
        }

        //compute velocity
        velocityTracker.addMovement(ev);
    }

    public OnRightTouchListener getOnRightTouchListener() {

        return rightTouchListener;
    }

    public void setOnRightTouchListener(OnRightTouchListener listener) {

        this.rightTouchListener = listener;
    }

    /**
     * 右滑监听器
     */
    public interface OnRightTouchListener {

        void onRightSwipe();
    }
}
