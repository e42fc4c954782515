/*
 * Draws a centred row of dot bitmaps, showing the "on" bitmap at the current position and the
 * "off" bitmap elsewhere, and turns a tap on any other dot into an OnDotListener callback with
 * that dot's index. onDraw computes startX, and onTouchEvent reuses it to map a touch x to an
 * index, so hit-testing depends on an earlier draw. The setters change the count or position and
 * redraw, and the view's height is fixed to the height of the selected bitmap.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qianshoulian.app.R;

/**
 * 标识View
 *
 * 在表情界面当有多页时显示该View标明表情选中状态
 *
 */
public class DotView extends View {
    private int dotCount;   // 表情页数

    /**
     * 点击时回调接口，参数表示点击的序号
     */
    public static interface OnDotListener {
        void onDotSelected(int page);
    }

    private OnDotListener listener;
    private Bitmap faceOnBitmap; // 选中时标识
    private Bitmap faceOffBitmap;    // 未选中标识
    private int dotSpacing;  // 间隔
    private int pos = 0; // 当前点击的位置

    public DotView(Context context) {
        super(context);
        init(context,null);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context,attrs);
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        init(context,attrs);
    }

    public void setOnDotListener(OnDotListener listener) {
        this.listener = listener;
    }

    public void init(Context context, AttributeSet attrs) {
        // The attributes are obtained and recycled, but nothing is read from them; spacing 6px,
        // count 6 and position 0 are fixed defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.minx);
        Resources res = context.getResources();
        faceOnBitmap = BitmapFactory.decodeResource(res, R.drawable.dota_face_on);
        faceOffBitmap = BitmapFactory.decodeResource(res, R.drawable.dota_face_off);
        dotSpacing = 6;
        pos = 0;
        dotCount = 6;
        a.recycle();
        setFocusable(true);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is taken from the spec whatever its mode.
        setMeasuredDimension(width, faceOnBitmap.getHeight());
    }

    /**
     * A count of zero or less is ignored and leaves both the count and the position as they were.
     */
    public void setCount(int count) {
        if (count>0) {
            this.dotCount = count;
            invalidate();
        }
    }

    public void setCountAndPos(int count, int pos) {
        if (count>0) {
            this.dotCount = count;
        }
        // The position is checked against the count argument, not against the stored dotCount.
        if (pos>=0&&pos<count) {
            this.pos = pos;
        }
        invalidate();
    }

    public void setPos(int pos) {
        if (pos>=0&&pos<dotCount) {
            this.pos = pos;
            invalidate();
        }
    }

    private int startX;  // 起始位置
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        // Each slot is one bitmap width plus the spacing, so a tap in the gap after a dot counts
        // as that dot. With a width of 20, spacing of 6 and startX of 50, x=80 gives (80-50)/26 =
        // 1.
        if (x>startX&&x<startX+(faceOnBitmap.getWidth()+dotSpacing)*dotCount) {
            int pos = (x-startX)/(faceOnBitmap.getWidth()+dotSpacing);
            // A tap on the current dot falls through to super. The callback does not move pos
            // itself, so the caller must call setPos.
            if (this.pos != pos&&listener!=null) {  // 触发回调接口
                listener.onDotSelected(pos);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 水平居中绘制所有标识
        startX = (getWidth()-(faceOnBitmap.getWidth()*dotCount+dotSpacing*(dotCount-1)))/2;
        // With a view 300 wide and 6 dots 20 wide with spacing 6, the row is 120+30 = 150 wide and
        // startX = (300-150)/2 = 75.
        for (int i=0;i<dotCount;i++) {
            canvas.drawBitmap(pos==i?faceOnBitmap:faceOffBitmap, startX+(faceOnBitmap.getWidth()+dotSpacing)*i, 0, null);
        }
    }

    public int getPos() {
        return pos;
    }
}
