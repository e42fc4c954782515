/*
 * Builds a white drop-down popup of text rows from a string array. Each row keeps its array index
 * as its tag, and a tap closes the popup before handing that index to the registered callback.
 */
package com.meta.chat.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup list of sort orders shown under the sort button of the user wall. Tapping an entry
 * closes the popup and reports the entry's index to the SortCallback.
 */
public class GiftRecord extends PopupWindow implements View.OnClickListener {

	public interface SortCallback {
		void onSortSelected(int sortIndex);
	}

	private Context context;
	private LinearLayout itemLayout;
	private SortCallback sortCallback;

	public GiftRecord(Context context) {
		super(context);
		this.context = context;
		itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setBackgroundColor(Color.WHITE);
		setContentView(itemLayout);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that setOutsideTouchable lets a touch outside close the
		// popup, and setFocusable lets the back key close it too.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void setItems(String[] items) {
		// Old rows are cleared first, so calling setItems again replaces the list instead of
		// adding to it.
		itemLayout.removeAllViews();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				context.getResources().getDisplayMetrics());
		for (int i = 0; i < items.length; i++) {
			TextView item = new TextView(context);
			item.setText(items[i]);
			item.setTextColor(Color.DKGRAY);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			item.setGravity(Gravity.CENTER_VERTICAL);
			// The 12dp padding becomes pixels for this screen, and the sides get twice that: at
			// density 2 that is 24px above and below and 48px left and right.
			item.setPadding(padding * 2, padding, padding * 2, padding);
			// The index is boxed to an Integer here, and onClick casts it back to report which row
			// was tapped.
			item.setTag(i);
			item.setOnClickListener(this);
			itemLayout.addView(item, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setSortCallback(SortCallback callback) {
		this.sortCallback = callback;
	}

	/**
	 * Opens the list under the anchor.
	 */
	public void showAt(View anchor) {
		showAsDropDown(anchor);
	}

	@Override
	public void onClick(View v) {
		// The popup closes before the callback runs, and with no callback set a tap only closes
		// it.
		dismiss();
		if (sortCallback != null) {
			sortCallback.onSortSelected((Integer) v.getTag());
		}
	}
}
