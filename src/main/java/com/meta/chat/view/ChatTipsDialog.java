/*
 * Shows a full-screen prompt suggesting the user send a gift or upgrade. The confirm button
 * reports option 1 to the subclass. The VIP button opens the activity class supplied by
 * MsApplication, and the cancel button only closes. The tip and VIP button texts depend on whether
 * ApiConfig.APP_ID is "4". List item clicks forward their position through the same callback.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import app.account.UserAccount;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;
import util.Logger;

public abstract class ChatTipsDialog extends Dialog implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Context context;
	private TextView cancelButton;

	public abstract void onOptionSelected(int index);

	public ChatTipsDialog(Context context) {
		super(context, R.style.praise_dialog);
		this.context = context;

		setCancelable(true);
		setContentView(R.layout.dialog_chat_tips);
		bindViews();
		// 设置宽度和高度
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// The window is sized to the default display's full width and height.
		int height = wm.getDefaultDisplay().getHeight();
		int width = wm.getDefaultDisplay().getWidth();
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = width; // 宽度设置为屏幕
		p.height = height; // 高度设置为屏幕
		getWindow().setAttributes(p);

	}

	private void bindViews() {
		// cancelButton
		cancelButton = (TextView) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		// ok
		TextView okButton = (TextView) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

		TextView vip = (TextView) findViewById(R.id.btn_vip);
		vip.setOnClickListener(this);


		// Only APP_ID "4" gets the service wording; every other value gets the VIP wording.
		if (ApiConfig.APP_ID.equals("4")) {
			TextView tipView = (TextView)findViewById(R.id.tip);
			tipView.setText("送个礼物成为好友吧！或者开通服务可以查看所有人的私密信息哦！");

			((TextView) findViewById(R.id.btn_vip)).setText("开通服务");



		} else {
			TextView tipView = (TextView)findViewById(R.id.tip);
			tipView.setText("送个礼物成为好友吧！或者成为VIP可以查看所有人的私密信息哦！");

			((TextView) findViewById(R.id.btn_vip)).setText("开通VIP");

		}

		 // Any exception while loading the user or the string arrays is logged under the
		 // ProfileView tag, and the dialog still opens.
		 try {
		 @SuppressWarnings("unused")
		String[] arr;
		 if (new UserAccount(context).loadUserInfo().getSex() == 384) {
		 arr = MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
		 } else {
		 arr = MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
		 }
		 } catch (Exception e) {
		 Logger.error("ProfileView", e.toString());
		 }

	}

	@Override
	public void onClick(View v) {
		// Cancel matches no branch and only reaches dismiss.
		int id = v.getId();
		if (id == R.id.btn_ok) {
			onOptionSelected(1);
		} else if (id == R.id.btn_vip) {
			context.startActivity(new Intent(context, MsApplication
					.getInstance().getVipPayActivityClass()));
		}
		// Every handled click closes the dialog, including after starting the VIP activity.
		dismiss();
	}

	@Override
	public void dismiss() {
		super.dismiss();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		onOptionSelected(position);
		dismiss();
	}

}
