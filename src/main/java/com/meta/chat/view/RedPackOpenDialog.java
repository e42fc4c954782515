/*
 * Shows a red packet taken from a chat message and lets the user open it. The constructor parses
 * the packet from the message's "redpackobj" option, then bindViews fills in the sender's avatar,
 * name and title. The amount view's look depends on the packet state. Only an unopened packet
 * (state 0) is clickable, and tapping it dispatches an "OpenPack" request with the packet id. The
 * reply updates the amount view and reaches the subclass through onPacketUpdated.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import api.ApiTaskManager;
import api.ResponseHandler;
import app.model.ChatMessage;
import app.model.RedPacket;
import app.model.UserInfo;
import com.qianshoulian.app.R;

public abstract class RedPackOpenDialog extends Dialog {

	Context context;
	RedPacket packet;
	TextView amountView;
	TextView nameView;
	TextView statusView;
	ImageView avatarView;

	public RedPackOpenDialog(Context context, ChatMessage msg) {
		super(context, R.style.mian_dialog);
		this.context = context;

		// Must be parsed before bindViews, which reads the packet throughout.
		packet = new RedPacket(msg.getOptionsJson().getString("redpackobj"));
		setCancelable(true);
		setContentView(R.layout.dialog_redpack_open);
		bindViews();

		WindowManager.LayoutParams params = getWindow().getAttributes(); // 获取对话框当前的参数值

		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Wrap-content sizing lets the layout set the dialog's size.
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
	}

	private void bindViews() {
		avatarView = (ImageView) findViewById(R.id.head_ta);
		ImageLoader.getInstance(context).display(avatarView,
				UserInfo.buildUserUrl(packet.getUserName()),
				0);
		((TextView) findViewById(R.id.tv_name)).setText(packet.getName()
				+ "的红包");
		((TextView) findViewById(R.id.tv_message)).setText(packet.getTitle());

		amountView = (TextView) findViewById(R.id.tv_amount);

		int state = packet.getState();
		// 1 means already received and 2 means expired; both show text on a plain background.
		if (state == 1) {
			// received
			amountView.setText(packet.getAmount() + "金币");
			amountView.setBackgroundResource(R.color.transparent);
		} else if (state == 2) {
			// expired
			amountView.setText("红包已过期");
			amountView.setBackgroundResource(R.color.transparent);

		} else if (state == 0) {
			amountView.setBackgroundResource(R.drawable.icon_open);
			amountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ResponseHandler queryHandler = new ResponseHandler(context,
							new ResponseHandler.MessageSink() {

								@Override
								public void onMessage(int state, Object data,
										String tag) {
									// Only replies tagged OpenPack, the tag given to this handler,
									// are acted on.
									if (tag.equals("OpenPack")) {

										// Disabled after any reply, success or failure, so each
										// dialog makes at most one open attempt.
										amountView.setClickable(false);
										amountView
												.setBackgroundResource(R.color.transparent);

										// State 1 means the request succeeded; the returned data
										// is parsed as the updated packet, and the subclass sees
										// it before the text changes.
										if (state == 1) {
											RedPacket pack = new RedPacket(
													data.toString());
											onPacketUpdated(pack);
											int s = pack.getState();
											if (s == 1) {
												amountView.setText(
														pack.getAmount()
																+ "金币");
											} else if (s == 2) {
												amountView.setText("红包已过期");
											}

										} else {
											amountView.setText("红包领取失败");

										}
									}

								}

							}, "OpenPack");
					// The server is told which packet to open by its id.
					queryHandler.putParam("id", packet.getId());
					ApiTaskManager.getInstance().dispatch(queryHandler);

				}

			});

		} else {
			// Any other state gets a fixed label and no click handler.
			amountView.setText("未知类型");
		}

	}

	public abstract void onOpenRequested();

	public abstract void onPacketUpdated(RedPacket packet);

}
