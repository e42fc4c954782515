package com.meta.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Level meter of the voice recorder: a row of bars, lit from the left in proportion to the
 * progress, 0 to getMax (the recorder's largest amplitude).
 */
public class AmplitudeView extends View {

	private static final int BARS = 10;

	private int max = 32767;
	private int progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AmplitudeView(Context context) {
		super(context);
	}

	public int getMax() {
		return max;
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(max, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (BARS * 8 * density), widthMeasureSpec),
				resolveSize((int) (24 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lit = (int) Math.ceil((double) progress * BARS / max);
		float slot = getWidth() / (float) BARS;
		for (int i = 0; i < BARS; i++) {
			paint.setColor(i < lit ? Color.WHITE : Color.GRAY);
			// bars grow taller to the right
			float top = getHeight() * (BARS - 1 - i) / (float) (BARS + 2);
			canvas.drawRect(i * slot + slot / 4, top, (i + 1) * slot - slot / 4, getHeight(), paint);
		}
	}
}
