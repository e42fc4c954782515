/*
 * Wraps a focusable PopupWindow that closes when anything touches its content or outside it, or on
 * any key event whose action is not a press.
 */
package com.meta.chat.view;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class TouchDismissPopup extends PopupWindow {

	/**
	 * 内容视图，popup的背景由它设置
	 */
	View contentView;

	public TouchDismissPopup(View contentView, int width, int height) {
		super(contentView, width, height, true);

		this.contentView = contentView;
		setOutsideTouchable(true);

		contentView.setClickable(true);
		// 让内容视图接收按键事件
		contentView.setFocusableInTouchMode(true);
		
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Key releases close the popup and are consumed. Presses return false, so they are
				// passed on.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					if (isShowing())
						dismiss();
					return true;
				}
				return false;
			}
		});

		// 触摸内容视图即关闭popup
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isShowing())
					dismiss();
				// Returning false lets the content view's own click handling still run after the
				// popup closes.
				return false;
			}
		});

		update();
	}

	/**
	 * popup显示时，该视图的背景
	 * @param background
	 */
	public void setContentBackground(int background) {
		contentView.setBackgroundResource(background);
	}
}
