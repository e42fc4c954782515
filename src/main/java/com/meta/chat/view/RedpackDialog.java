/*
 * Checks the coin amount and uses the title field's hint when no title is typed, then sends a
 * "SetPack" request whose reply comes to onMessage. The sent flag ties the reply to the dismiss
 * listener. It is set before dismiss on success, so onCancel runs only when the dialog closes
 * without a successful send.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;
import app.model.RedPacket;
import util.NumberUtils;

import com.qianshoulian.app.R;

/**
 * Lets the user put coins into a red packet for the chat partner. The "SetPack" request creates
 * the packet on the server, which answers with the packet; onSelected then receives it so it can
 * be sent as a message. Closing the dialog any other way calls onCancel.
 */
public abstract class RedpackDialog extends Dialog implements View.OnClickListener,
		ResponseHandler.MessageSink {

	Context context;
	String targetId;
	EditText amountEdit;
	EditText titleEdit;
	boolean sent = false;

	public RedpackDialog(Context context, String targetId) {
		super(context, R.style.mian_dialog);
		this.context = context;
		this.targetId = targetId;
		setCancelable(true);
		setContentView(R.layout.dialog_redpack);

		amountEdit = (EditText) findViewById(R.id.redpack_amount);
		titleEdit = (EditText) findViewById(R.id.redpack_title);
		findViewById(R.id.redpack_send).setOnClickListener(this);
		findViewById(R.id.redpack_cancel).setOnClickListener(this);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// This listener runs however the dialog closes: the cancel button, a successful
				// send, or cancelling while the dialog is cancelable.
				if (!sent)
					onCancel();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.redpack_send) {
			int amount = NumberUtils.parseIntOrDefault(amountEdit.getText().toString(), 0);
			// An amount of 0 or less stops the send, which includes the default of 0 that
			// parseIntOrDefault is given.
			if (amount <= 0) {
				Toast.makeText(context, "请输入红包金币数", Toast.LENGTH_SHORT).show();
				amountEdit.requestFocus();
				return;
			}
			String title = titleEdit.getText().toString();
			if (TextUtils.isEmpty(title))
				title = titleEdit.getHint().toString();
			ResponseHandler request = new ResponseHandler(context, this, "SetPack");
			request.putParam("ta", targetId);
			request.putParam("amount", amount);
			request.putParam("title", title);
			ApiTaskManager.getInstance().dispatch(request);
		} else if (v.getId() == R.id.redpack_cancel) {
			dismiss();
		}
	}

	@Override
	public void onMessage(int code, Object data, String tag) {
		// On code 1 the reply's string form builds the RedPacket. Code 3 gets its own toast about
		// too few coins, and any other code a general failure toast. In both failure cases the
		// dialog stays open and sent stays false.
		if (code == 1) {
			sent = true;
			onSelected(new RedPacket(data.toString()));
			dismiss();
		} else if (code == 3) {
			Toast.makeText(context, "金币不足，请先充值", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "红包发送失败", Toast.LENGTH_SHORT).show();
		}
	}

	public abstract void onSelected(RedPacket packet);

	public abstract void onCancel();
}
