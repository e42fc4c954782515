package com.meta.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator for downloads: a faint full ring with the done part, 0 to 100, drawn
 * clockwise from the top. With fill on, the done part is a filled sector instead of an arc.
 */
public class CircleProgress extends View {

	private static final int MAX = 100;

	private int progress = 0;
	private boolean fill = true;
	private int paintWidth = 10;
	private int sideInterval = 5;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgress(Context context) {
		this(context, null);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaintColor(Color.parseColor("#A40000"));
	}

	public void setFill(boolean fill) {
		this.fill = fill;
		invalidate();
	}

	/**
	 * Stroke width of the ring, in pixels.
	 */
	public void setPaintWidth(int width) {
		this.paintWidth = width;
		invalidate();
	}

	/**
	 * Gap between the ring and the view's edge, in pixels.
	 */
	public void setSidePaintInterval(int interval) {
		this.sideInterval = interval;
		invalidate();
	}

	public void setPaintColor(int color) {
		paint.setColor(color);
		trackPaint.setColor(color);
		trackPaint.setAlpha(60);
		invalidate();
	}

	/**
	 * Percent done; values outside 0..100 are clamped.
	 */
	public void setMainProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = sideInterval + (fill ? 0 : paintWidth / 2f);
		float size = Math.min(getWidth(), getHeight());
		oval.set(inset, inset, size - inset, size - inset);
		Paint.Style style = fill ? Paint.Style.FILL : Paint.Style.STROKE;
		trackPaint.setStyle(style);
		trackPaint.setStrokeWidth(paintWidth);
		paint.setStyle(style);
		paint.setStrokeWidth(paintWidth);
		canvas.drawArc(oval, 0, 360, fill, trackPaint);
		canvas.drawArc(oval, -90, 360f * progress / MAX, fill, paint);
	}
}
