/*
 * Base activity that puts each subclass layout inside a shared frame with a title, a left button
 * that finishes the activity and an optional right button. setContentView is overridden to inflate
 * into the frame's content area, and findViewById is overridden to search only that inflated
 * content, so subclasses must set their layout before looking up views. A right swipe on the
 * content area finishes the activity while swipeBackEnabled is true.
 */
package com.meta.chat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meta.chat.view.TouchLinearLayout;
import com.qianshoulian.app.R;

/**
 * 带有标题栏的Activity
 */
public abstract class TitleBarActivity extends BaseActivity {

	private TouchLinearLayout contentLayout;
	private TextView titleView;
	private TextView rightButton;
	protected TextView leftButton;
	private View contentView;

	@Override
	protected void init() {
		super.setContentView(R.layout.activity_master);
		// These lookups go through super because the overridden findViewById searches only
		// contentView, which is still null here.
		contentLayout = (TouchLinearLayout) super.findViewById(R.id.content);
		leftButton = (TextView) super.findViewById(R.id.top_left_button);
		titleView = (TextView) super.findViewById(R.id.app_title);
		rightButton = (TextView) super.findViewById(R.id.top_right_button);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		super.init();
	}
	public boolean swipeBackEnabled = true;
	@Override
	public View findViewById(int id) {
		return contentView.findViewById(id);
	}

	protected void showTitle(String title) {
		titleView.setText(title);
	}
	
	protected void setRightButton(int button_txt_res,
			android.view.View.OnClickListener onClickListener) {
		rightButton.setText(button_txt_res);
		rightButton.setOnClickListener(onClickListener);
		rightButton.setVisibility(View.VISIBLE);
	}
	
	protected void setRightButtonText(String button_text,
			android.view.View.OnClickListener onClickListener) {
		rightButton.setText(button_text);
		rightButton.setOnClickListener(onClickListener);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setTextSize(18);
		rightButton.setPadding(20, 0, 20, 0);
		rightButton.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Each call replaces the previous content and reinstalls the swipe listener.
		contentView = getLayoutInflater().inflate(layoutResID, null);
		contentLayout.removeAllViews();
		contentLayout.addView(contentView);
		contentLayout
				.setOnRightTouchListener(new TouchLinearLayout.OnRightTouchListener() {

					@Override
					public void onRightSwipe() {
						if (swipeBackEnabled) {
							finish();
						}
					}
				});

	}

}
