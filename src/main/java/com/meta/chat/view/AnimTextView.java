/*
 * Each constructor makes the view its own click listener, so any click runs onClick, which builds
 * a new animation set every time and starts it on the view.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * Text of the splash screen that fades and grows in each time it is clicked.
 */
public class AnimTextView extends TextView implements View.OnClickListener {

	public AnimTextView(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public AnimTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Calling setOnClickListener elsewhere replaces this listener and stops the animation.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// True makes both animations share the set's interpolator.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(0f, 1f));
		// Pivots of 0.5 relative to self scale about the centre: a 100 px wide view starts 80 px
		// wide, centred.
		set.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		set.setDuration(1500);
		startAnimation(set);
	}
}
