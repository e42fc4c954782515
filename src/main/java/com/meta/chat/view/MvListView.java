package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same list as ModifyListView under the name some layouts give it.
 */
public class MvListView extends ModifyListView {

	public MvListView(Context context) {
		super(context);
	}

	public MvListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
