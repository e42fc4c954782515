package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line notice bar of the main screen.
 */
public class NoticeView extends TextView {

	public NoticeView(Context context) {
		super(context);
	}

	public NoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
