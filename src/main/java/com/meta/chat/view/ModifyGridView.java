package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * GridView that shows all its rows when its parent leaves the height open (inside a ScrollView),
 * and that pauses image loading while it flings: adapters check isLoadingPaused, and the visible
 * cells are bound again once the fling stops.
 */
public class ModifyGridView extends GridView implements AbsListView.OnScrollListener {

	private boolean loadingPaused = false;

	public ModifyGridView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public ModifyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public boolean isLoadingPaused() {
		return loadingPaused;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean paused = scrollState == SCROLL_STATE_FLING;
		if (loadingPaused && !paused) {
			loadingPaused = false;
			invalidateViews();
		}
		loadingPaused = paused;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
