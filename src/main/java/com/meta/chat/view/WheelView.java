/*
 * Stacks one TextView per entry in a vertical LinearLayout inside the scroll view. The view is
 * sized to 2 * offset + 1 rows of the first row's height, and selectedIndex follows the scroll
 * position. Each scroll change recolours the middle row and re-posts a delayed check; once
 * scrolling has been still for the delay, the check snaps to a row boundary and reports that row.
 * setOffset must come before setItems, since the blank rows, the selected index and the measured
 * height all depend on offset.
 */
package com.meta.chat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing 2 * offset + 1 rows with the chosen item in the middle. The item list
 * is padded with offset blank rows at each end, so indexes reported to the listener count those
 * rows: with offset 2, the first real item has index 2. When scrolling stops the wheel snaps to
 * the nearest row and reports it.
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	/**
	 * Delay in milliseconds. The check only runs after this long with no further scroll change,
	 * because each onScrollChanged removes the pending check and posts it again.
	 */
	private static final int STOP_CHECK_DELAY = 100;

	private LinearLayout itemLayout;
	private List<String> items = new ArrayList<String>();
	private int offset = 1;
	private int itemHeight = 0;
	/**
	 * Counts the blank rows, so setItems resets it to offset, the first real item.
	 */
	private int selectedIndex = 1;
	private OnWheelViewListener listener;

	private final Runnable stopCheck = new Runnable() {
		@Override
		public void run() {
			if (itemHeight == 0)
				return;
			int y = getScrollY();
			// With itemHeight 100, y 230 leaves 30, which is under half a row, so the wheel
			// scrolls to 200; y 260 leaves 60 and scrolls to 300. That scroll fires
			// onScrollChanged, which posts this check again. Once the check finds a remainder of 0
			// it reports: y 200 with offset 1 gives index 3.
			int remainder = y % itemHeight;
			if (remainder == 0) {
				selectedIndex = y / itemHeight + offset;
				notifySelected();
			} else if (remainder < itemHeight / 2) {
				smoothScrollTo(0, y - remainder);
			} else {
				smoothScrollTo(0, y - remainder + itemHeight);
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		addView(itemLayout);
	}

	/**
	 * Number of rows shown above and below the chosen one; set it before setItems.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		items.addAll(list);
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		itemLayout.removeAllViews();
		for (String item : items) {
			itemLayout.addView(createItemView(item));
		}
		// The height is taken from the first row, measured with no limits, and every later
		// calculation treats each row as this tall.
		if (itemLayout.getChildCount() > 0) {
			View first = itemLayout.getChildAt(0);
			first.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			itemHeight = first.getMeasuredHeight();
		}
		selectedIndex = offset;
		refreshItemColors();
		requestLayout();
	}

	/**
	 * Scrolls so that the list item at position (not counting the blank rows) is chosen.
	 */
	public void setSelection(int position) {
		selectedIndex = position + offset;
		refreshItemColors();
		// With itemHeight 100, position 3 gives a target of 300; before setItems itemHeight is 0,
		// so the target is 0. The work is posted so it runs after layout. If the wheel is already
		// at the target, no scroll change would follow, so the listener is told directly.
		// Otherwise scrollTo triggers onScrollChanged, and the stop check reports later.
		final int target = position * itemHeight;
		post(new Runnable() {
			@Override
			public void run() {
				if (getScrollY() == target) {
					notifySelected();
				} else {
					scrollTo(0, target);
				}
			}
		});
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	private TextView createItemView(String text) {
		TextView view = new TextView(getContext());
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		view.setSingleLine(true);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	private void refreshItemColors() {
		for (int i = 0; i < itemLayout.getChildCount(); i++) {
			((TextView) itemLayout.getChildAt(i))
					.setTextColor(i == selectedIndex ? Color.parseColor("#0288ce") : Color.GRAY);
		}
	}

	private void notifySelected() {
		refreshItemColors();
		// The bounds check stops an index worked out from a scroll past either end from reaching
		// the list.
		if (listener != null && selectedIndex >= 0 && selectedIndex < items.size()) {
			listener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (itemHeight > 0) {
			// The height is only overridden once a row has been measured: itemHeight 100 with
			// offset 2 gives 500px.
			setMeasuredDimension(getMeasuredWidth(), itemHeight * (offset * 2 + 1));
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (itemHeight > 0) {
			// Adding half a row rounds to the nearest row: with itemHeight 100 and offset 1, t 149
			// gives 1 + 1 = 2 and t 150 gives 2 + 1 = 3.
			int index = (t + itemHeight / 2) / itemHeight + offset;
			if (index != selectedIndex) {
				selectedIndex = index;
				refreshItemColors();
			}
		}
		removeCallbacks(stopCheck);
		postDelayed(stopCheck, STOP_CHECK_DELAY);
	}

}
