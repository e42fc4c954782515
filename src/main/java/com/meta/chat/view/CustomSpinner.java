package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner whose choice list opens as a dialog headed by the items title.
 */
public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context) {
		super(context, MODE_DIALOG);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
	}

	/**
	 * Title shown above the list of choices.
	 */
	public void setItemsTitle(String title) {
		setPrompt(title);
	}
}
