package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid of pictures: an MvGridView, showing all its rows inside a ScrollView.
 */
public class PhotoWall extends MvGridView {

	public PhotoWall(Context context) {
		super(context);
	}

	public PhotoWall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
