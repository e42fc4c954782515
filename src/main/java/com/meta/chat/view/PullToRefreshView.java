/*
 * Vertical layout that adds pull-down-to-refresh and pull-up-to-load-more around one AdapterView
 * or ScrollView declared in XML. A header is added above the content with a negative top margin
 * equal to its height, and a footer is appended after inflation. That single header margin is the
 * only offset: pulling down raises it toward 0, and pulling up drives it below -headerHeight to
 * reveal the footer. onInterceptTouchEvent claims a drag only when canPull finds the content at
 * its edge; onTouchEvent then moves the margin and, on release, either starts a refresh and calls
 * the matching listener or springs back. A refreshing state blocks further pulls until
 * onHeaderRefreshComplete or onFooterRefreshComplete is called.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qianshoulian.app.R;

public class PullToRefreshView extends LinearLayout {
	/**
	 * Header and footer states. Both fields start at 0, which matches none of these, and canPull
	 * checks only STATE_REFRESHING.
	 */
	private static final int STATE_PULL = 2;
	private static final int STATE_RELEASE = 3;
	private static final int STATE_REFRESHING = 4;
	/**
	 * Direction chosen by canPull; pullMode starts at 0, which equals PULL_FROM_END.
	 */
	private static final int PULL_FROM_END = 0;
	private static final int PULL_FROM_START = 1;
	private View headerView;
	private View footerView;
	private AdapterView<?> adapterView;
	private ScrollView scrollView;
	private int headerHeight;
	private int footerHeight;
	private TextView headerText;
	private TextView footerText;
	private ImageView arrowImage;
	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	private TextView lastUpdatedText;
	private LayoutInflater inflater;
	private int headerState;
	private int footerState;
	/**
	 * Raw screen Y of the previous event, so each move's delta is measured from the last move
	 * rather than from the first press.
	 */
	private int lastMotionY;
	private int pullMode;
	private RotateAnimation reverseFlipAnimation;
	private RotateAnimation flipAnimation;
	private OnHeaderRefreshListener headerRefreshListener;
	private OnFooterRefreshListener footerRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations();
	}

	public PullToRefreshView(Context context) {
		super(context);
		initAnimations();
	}

	private void initAnimations() {
		this.setOrientation(LinearLayout.VERTICAL);
		flipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(250);
		flipAnimation.setFillAfter(true);
		reverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(250);
		reverseFlipAnimation.setFillAfter(true);
		this.inflater = LayoutInflater.from(getContext());
		this.initHeader();
	}

	private void initHeader() {
		headerView = inflater.inflate(R.layout.refresh_header, this, false);
		arrowImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		lastUpdatedText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		android.widget.LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// The measured height is used as a negative margin so that the header starts fully hidden;
		// a 120 px header, for example, rests at topMargin -120.
		params.topMargin = -headerHeight;
		addView(headerView, params);
	}

	private void initFooter() {
		footerView = inflater.inflate(R.layout.refresh_footer, this, false);
		footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_load_progress);
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		android.widget.LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
		footerText.setVisibility(View.GONE);
		addView(footerView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after the XML children are added: the header from the constructor is child 0, the
		// footer becomes the last child, and the content must lie between them.
		initFooter();
		initContentView();
	}

	private void initContentView() {
		int count = getChildCount();
		// Header and footer take two children, so fewer than 3 means the XML supplied no content
		// view.
		if (count < 3) {
			throw new IllegalArgumentException(
					"This layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
		}

		// Skips the last child, the footer. If several children match, the last AdapterView and
		// the last ScrollView found are kept.
		for (int i = 0; i < count - 1; i++) {
			View view = getChildAt(i);
			if (view instanceof AdapterView<?>) {
				adapterView = (AdapterView<?>) view;
			}
			if (view instanceof ScrollView) {
				scrollView = (ScrollView) view;
			}
		}
		if (adapterView == null && scrollView == null) {
			throw new IllegalArgumentException(
					"must contain a AdapterView or ScrollView in this layout!");
		}
	}

	/**
	 * Measures a view before layout so that getMeasuredHeight is usable. The width spec comes from
	 * its layout width against an unspecified parent size of 0, and the height is exact only for a
	 * fixed positive layout height, otherwise unspecified.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = false;
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Always recorded, even if the drag is never intercepted, so the first intercepted
			// move has a baseline.
			lastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - lastMotionY;
			// canPull also sets pullMode, which onTouchEvent relies on for the rest of the
			// gesture.
			if (canPull(deltaY)) {
				intercepted = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			break;
		}
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - lastMotionY;
			if (pullMode == PULL_FROM_START) {
				// With no listener for that direction, the move is consumed and nothing is shown;
				// lastMotionY is not updated in that case.
				if (null == headerRefreshListener) {
					return true;
				}
				updateHeader(deltaY);
			} else if (pullMode == PULL_FROM_END) {
				if (null == footerRefreshListener) {
					return true;
				}
				updateFooter(deltaY);
			}
			lastMotionY = y;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The release decision uses the header margin for both directions. Example with
			// headerHeight 100 and footerHeight 80: a pull down to margin 0 or more refreshes, a
			// pull up to -180 or lower loads more, and anything else springs back to -100.
			int topMargin = getHeaderTopMargin();
			if (pullMode == PULL_FROM_START) {
				if (topMargin >= 0) {
					// 开始刷新
					startHeaderRefresh();
				} else {
					// 还没有执行刷新，重置
					setHeaderTopMargin(-headerHeight);
				}
			} else if (pullMode == PULL_FROM_END) {
	            int footoffset = Math.abs(topMargin);   
				if (footoffset >= headerHeight + footerHeight) {
					// 开始加载
					startFooterRefresh();
				} else {
					// 还没有执行加载，重置
					setHeaderTopMargin(-headerHeight);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean canPull(int deltaY) {
		if (headerState == STATE_REFRESHING || footerState == STATE_REFRESHING) {
			return false;
		}
		if (adapterView != null) {
			if (deltaY > 0) {
				// 第一条Item显示出来
				View child = adapterView.getChildAt(0);
				if (child == null) {
					return false;
				}
				if (adapterView.getFirstVisiblePosition() == 0
						&& child.getTop() == 0) {
					pullMode = PULL_FROM_START;
					return true;
				}
				int top = child.getTop();
				int padding = adapterView.getPaddingTop();
				if ((adapterView.getFirstVisiblePosition() == 0)
						&& Math.abs(top - padding) <= 8) {// 简单的一个top为这个值比较的合理
					pullMode = PULL_FROM_START;
					return true;
				}
			} else if (deltaY < 0) {
				// A pull up needs the last item visible, with its bottom within this layout's
				// height.
				View lastChild = adapterView.getChildAt(adapterView
						.getChildCount() - 1);
				if (lastChild == null) {
					return false;
				}
				if (lastChild.getBottom() <= getHeight()
						&& adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
					pullMode = PULL_FROM_END;
					return true;
				}
			}
		}
		if (scrollView != null) {
			View child = scrollView.getChildAt(0);
			// For a ScrollView, a pull down needs scroll 0; a pull up needs the first child's
			// height to be no more than the visible height plus the scroll offset, that is,
			// scrolled to the bottom.
			if (deltaY > 0 && scrollView.getScrollY() == 0) {
				pullMode = PULL_FROM_START;
				return true;
			} else if (deltaY < 0
					&& child.getMeasuredHeight() <= getHeight()
							+ scrollView.getScrollY()) {
				pullMode = PULL_FROM_END;
				return true;
			}
		}
		return false;
	}

	private void updateHeader(int deltaY) {
		// Margin 0 or more means the header is fully visible, so a release would refresh; the
		// release label and flip are applied once on entering that range. Between -headerHeight
		// and 0 the pull label is shown.
		int newTopMargin = moveHeader(deltaY);
		if (newTopMargin >= 0 && headerState != STATE_RELEASE) {
			headerText.setText(R.string.pull_to_refresh_release_label);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipAnimation);
			headerState = STATE_RELEASE;
		} else if (newTopMargin < 0 && newTopMargin > -headerHeight) {
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipAnimation);
			headerText.setText(R.string.pull_to_refresh_pull_label);
			headerState = STATE_PULL;
		}
	}

	private void updateFooter(int deltaY) {
		// The footer pull uses the same header margin. Its distance must reach headerHeight +
		// footerHeight, that is, footerHeight past the resting position, for the release label to
		// show.
		int newTopMargin = moveHeader(deltaY);
        int offset = Math.abs(newTopMargin);
        footerText.setVisibility(View.VISIBLE);
		if (offset >= headerHeight + footerHeight && footerState != STATE_RELEASE) {
			footerText.setText(R.string.pull_to_refresh_footer_release_label);
			footerState = STATE_RELEASE;
		} else if (offset < headerHeight + footerHeight) {
			footerText.setText(R.string.pull_to_refresh_footer_pull_label);
			footerState = STATE_PULL;
		}
	}

	/**
	 * Applies 30% of the finger movement, so a 50 px drag moves the margin 15 px. In end mode a
	 * downward move is ignored once the margin is at -headerHeight or above, and in start mode an
	 * upward move is ignored once it is at -headerHeight or below, so neither pull crosses into
	 * the other side. Returns the margin now in effect.
	 */
	private int moveHeader(int deltaY) {
		android.widget.LinearLayout.LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		float nextTopMargin = params.topMargin + deltaY * 0.3f;
		if (deltaY > 0 && pullMode == PULL_FROM_END && Math.abs(params.topMargin) <= headerHeight) {
			return params.topMargin;
		}
		if (deltaY < 0 && pullMode == PULL_FROM_START && Math.abs(params.topMargin) >= headerHeight) {
			return params.topMargin;
		}
		params.topMargin = (int) nextTopMargin;
		headerView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	private void startHeaderRefresh() {
		headerState = STATE_REFRESHING;
		// Margin 0 holds the header fully open during the refresh; the arrow drawable removed here
		// is restored by onHeaderRefreshComplete.
		setHeaderTopMargin(0);
		headerProgress.setVisibility(View.VISIBLE);
		arrowImage.clearAnimation();
		arrowImage.setImageDrawable(null);
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		if (null != headerRefreshListener) {
			headerRefreshListener.onHeaderRefresh(this);
		}
	}

	private void startFooterRefresh() {
		footerState = STATE_REFRESHING;
		// Keeps the content shifted up by exactly the footer height so the footer stays visible
		// while loading.
		setHeaderTopMargin(-(headerHeight + footerHeight));
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (null != footerRefreshListener) {
			footerRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		android.widget.LinearLayout.LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		headerView.setLayoutParams(params);
		invalidate();
	}

	/**
	 * Ends a header refresh: the header is hidden again and headerState returns to STATE_PULL, so
	 * canPull accepts new pulls.
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-headerHeight);
		arrowImage.setImageResource(R.drawable.z_arrow_down);
		headerText.setText(R.string.pull_to_refresh_pull_label);
		headerProgress.setVisibility(View.GONE);
		headerState = STATE_PULL;
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onHeaderRefreshComplete();
	}

	/**
	 * Ends a load-more: the margin returns to the resting -headerHeight and footerState leaves
	 * STATE_REFRESHING, so pulls are accepted again.
	 */
	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-headerHeight);
		footerText.setText(R.string.pull_to_refresh_footer_pull_label);
		footerProgress.setVisibility(View.GONE);
		footerText.setVisibility(View.GONE);
		footerState = STATE_PULL;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		// A null value hides the last-updated label.
		if (lastUpdated != null) {
			lastUpdatedText.setText(lastUpdated);
		} else {
			lastUpdatedText.setVisibility(View.GONE);
		}
	}

	private int getHeaderTopMargin() {
		android.widget.LinearLayout.LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		return params.topMargin;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		this.headerRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		this.footerRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}

}
