/*
 * Builds a titled message dialog with up to two buttons through chained setters. The setters only
 * store values; the views are built in onCreate, which runs when the dialog is first shown, so
 * configure it before calling show. Each button appears only if its text was set. Its click runs
 * the stored listener, if any, and then dismisses. The width is held at nine tenths of the screen,
 * both on creation and on every later window attribute change.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianshoulian.app.R;

public class ConfirmDialog extends Dialog {
	protected Context context;
	protected LayoutInflater inflater;

	/**
	 * Used as the title unless setDialogTitle replaces it.
	 */
	private String title = "提示";
	private String message;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener positiveListener;

	private String negativeText;
	private String positiveText;

	private boolean cancelable = true;

	public ConfirmDialog(Context context) {
		this(context, true);
	}

	public ConfirmDialog(Context context, boolean cancelable) {
		this(context, cancelable, null);
	}

	/**
	 * The other two constructors both end here, with the cancel listener possibly null.
	 */
	public ConfirmDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.custom_dialog);
		this.context = context;
		this.cancelable = cancelable;
		this.setCancelable(cancelable);
		this.setOnCancelListener(cancelListener);
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Subclasses can override this to supply their own body; returning null leaves the body area
	 * empty.
	 */
	protected View createBodyView() {

		View body = inflater.inflate(R.layout.dialog_text, null);

		((TextView) body.findViewById(R.id.text))
				.setText(this.message);

		return body;
	}

	public ConfirmDialog setBodyRes(int layout) {
		return this;
	}

	public ConfirmDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Looks up the text through the context, so it must be a string resource id.
	 */
	public ConfirmDialog setMessage(int message) {
		return setMessage(this.context.getString(message));
	}

	/**
	 * Runs once on first show; setter calls made after that do not change the built views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View v = inflater.inflate(
				this.context.getResources().getLayout(R.layout.dialog_base),
				null);

		this.setContentView(v);

		final WindowManager.LayoutParams params = this.getWindow()
				.getAttributes();
		final int deviceWidth = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
		// For example, a display 1080 pixels wide gives a width of 972.
		params.width = deviceWidth * 9 / 10;
		// Dims what lies behind the dialog to 30 percent, once FLAG_DIM_BEHIND is added below.
		params.dimAmount = 0.3f;
		this.getWindow().setAttributes(params);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		this.initViews();
	}

	private void initViews() {

		TextView titleView = (TextView) this.findViewById(R.id.dialog_title);
		// The left button is the positive one and the right button the negative one.
		Button positiveButton = (Button) this.findViewById(R.id.dialog_btn_left);
		Button negativeButton = (Button) this.findViewById(R.id.dialog_btn_right);

		final View body = this.createBodyView();
		if (body != null) {
			final LinearLayout customBody = (LinearLayout) this
					.findViewById(R.id.layout_body);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			customBody.addView(body, params);
		}

		titleView.setText(title);
		// A null text hides the button, so setting only an OK button leaves a single button.
		if (this.positiveText != null) {
			positiveButton.setText(this.positiveText);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						// Both buttons pass 0 as the which value, so a listener shared by both
						// cannot tell them apart this way.
						positiveListener.onClick(ConfirmDialog.this, 0);
					}
					ConfirmDialog.this.dismiss();
				}
			});
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		if (this.negativeText != null) {
			negativeButton.setText(this.negativeText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(ConfirmDialog.this, 0);
					}
					ConfirmDialog.this.dismiss();
				}
			});
		} else {
			negativeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the shorter display side so landscape does not widen the dialog; a 1920 by 1080 display
	 * gives 1080 * 9 / 10 = 972. This also overrides any width a caller sets.
	 */
	@Override
	public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams params) {
		// 自适应大小
		int displayWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();					
		int deviceWidth = displayWidth < displayHeight?displayWidth:displayHeight;							
		params.width = deviceWidth * 9 / 10;				
		super.onWindowAttributesChanged(params);
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public void setTitle(int title) {
		super.setTitle(title);
	}

	public ConfirmDialog setDialogTitle(int title) {
		return this.setDialogTitle(this.context.getString(title));
	}

	public ConfirmDialog setDialogTitle(String title) {
		this.title = title;
		return this;
	}

	public ConfirmDialog setPositiveButton(int title,
			DialogInterface.OnClickListener listener) {
		return setPositiveButton(this.context.getString(title), listener);
	}

	public ConfirmDialog setPositiveButton(String title,
			DialogInterface.OnClickListener listener) {
		this.positiveText = title;
		this.positiveListener = listener;
		return this;
	}

	public ConfirmDialog setNegativeButton(int title,
			DialogInterface.OnClickListener listener) {
		return setNegativeButton(this.context.getString(title), listener);
	}

	public ConfirmDialog setNegativeButton(String title,
			DialogInterface.OnClickListener listener) {
		this.negativeText = title;
		this.negativeListener = listener;
		return this;
	}

	/**
	 * Same fields as setPositiveButton, so whichever of the two is called last wins.
	 */
	public ConfirmDialog setOkButton(int title,
			DialogInterface.OnClickListener listener) {
		return setOkButton(this.context.getString(title), listener);
	}

	public ConfirmDialog setOkButton(String title,
			DialogInterface.OnClickListener listener) {
		this.positiveText = title;
		this.positiveListener = listener;
		return this;
	}

	public ConfirmDialog setCancelButton(int title,
			DialogInterface.OnClickListener listener) {
		return setCancelButton(this.context.getString(title), listener);
	}

	/**
	 * Same fields as setNegativeButton, so whichever of the two is called last wins.
	 */
	public ConfirmDialog setCancelButton(String title,
			DialogInterface.OnClickListener listener) {
		this.negativeText = title;
		this.negativeListener = listener;
		return this;
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		this.cancelable = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.cancelable) {
			this.cancel();
		}
		return super.onTouchEvent(event);
	}
}
