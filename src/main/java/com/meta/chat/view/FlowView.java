package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 可根据情况自动换行
 *
 */
public class FlowView extends ViewGroup {
	public enum AlignStyle {
		left, right, center, full
	}

	int horizontalSpacing = 10; // 水平距离

	int verticalSpacing = 10;   // 垂直距离

	AlignStyle alignStyle = AlignStyle.left;

	Handler.Callback callback;   // 重新调整布局回调

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			// 0,0 are UNSPECIFIED specs, so each child reports its natural size. The group's own
			// size comes from the default measure.
			child.measure(0, 0);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int childCount = this.getChildCount();
		int row = 0; // which row lay you view relative to parent
		int lengthX = l; // right position of child relative to parent
		int height = 0; // height of the last measured child

		ArrayList<View> arr = new ArrayList<View>();

		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			int width = child.getMeasuredWidth();
			height = child.getMeasuredHeight();
			int nextRow = row + 1;
			// Every row uses the height of the current child, so children are expected to share
			// one height.
			int lengthY = nextRow * (height + verticalSpacing); // bottom position of child within this view

			// A row overflows when the widths collected so far, plus this child and one gap per
			// collected view, pass r.
			boolean flag = width + lengthX + horizontalSpacing * arr.size() > r; // 超出本行宽度需换行
			if (!flag && i != childCount - 1) {
				lengthX += width;
			} else {
				int interval = horizontalSpacing;

				if (i == childCount - 1 && !flag) {
					arr.add(child);
					lengthX += width;
				}
				if (alignStyle == AlignStyle.full) {
					// 重新调整水平间隔
					int emptyWidth = r - lengthX;
					// With full alignment the leftover width is spread over the gaps. For r=300,
					// widths totalling 240 and three views: 60/2 = 30px each.
					interval = emptyWidth / (arr.size() > 1 ? arr.size() - 1 : 1);
				}
				int start = 0;
				if (alignStyle == AlignStyle.right) {
					// right and center shift the row by the unused width. left starts at 0.
					start = r - lengthX - (arr.size() - 1) * horizontalSpacing;// 从x开始起
				} else if (alignStyle == AlignStyle.center) {
					start = (r - lengthX - (arr.size() - 1) * horizontalSpacing) / 2;// 居中
				}
				for (View view : arr) {
					view.layout(start,// left
							lengthY - height,// top
							start + view.getMeasuredWidth(),// right
							lengthY);// bottom
					start += view.getMeasuredWidth() + interval;// left(others)
				}
				arr.clear();

				lengthX = width + l;

				// 单独处理最后一个元素
				if (i == childCount - 1 && flag) {// 最后一个child单独处理
					nextRow++;
					lengthY = nextRow * (height + verticalSpacing);

					int left;
					if (alignStyle == AlignStyle.right) {
						left = r - child.getMeasuredWidth() - l;
					} else if (alignStyle == AlignStyle.center) {
						left = (r - l - child.getMeasuredWidth()) / 2;
					} else {
						left = 0;
					}

					child.layout(left, lengthY - height, left + child.getMeasuredWidth(), lengthY);
				}
				row = nextRow;
			}
			arr.add(child);
		}
		// 调用回调把总高度填入
		if (callback != null) {
			Message msg = new Message();
			// Total height is passed as an Integer in msg.obj: row counts the rows laid out, so two
			// rows (row=2) of 40px with 10px spacing give 2*50 = 100. The callback runs synchronously
			// during layout.
			msg.obj = row * (height + verticalSpacing);
			callback.handleMessage(msg);
		}
	}

	public void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}

	public void setAlignStyle(AlignStyle alignStyle) {
		this.alignStyle = alignStyle;
	}

	public void setSpacing(int horizontalSpacing, int verticalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
	}
}
