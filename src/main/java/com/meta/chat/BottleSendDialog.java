/*
 * Dialog for writing a new bottle message. OK trims the typed text and passes it to the subclass's
 * onSend, then closes the dialog. An empty entry keeps the dialog open and shows a short toast
 * asking the user to write something. Cancel calls onCancel and closes. The window is sized to
 * wrap its content after the layout is set.
 */
package com.meta.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qianshoulian.app.R;

public abstract class BottleSendDialog extends Dialog {

	EditText nameInput;
	Button okButton;
	Button cancelButton;
	Context context;
	
	public BottleSendDialog(Context context) {
		super(context, R.style.mian_dialog);
		this.context = context;
		
		setCancelable(true);
		
		setContentView(R.layout.dialog_bottle_send);
		initViews();
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

	}
	
	private void initViews() {
		nameInput = (EditText)findViewById(R.id.et_uname);
		okButton = (Button)findViewById(R.id.btn_ok);
		cancelButton = (Button)findViewById(R.id.btn_cancel);
	
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String data = nameInput.getText().toString().trim();
				// Input of only spaces trims to empty and is rejected the same way as no input.
				if (!data.equals("")) {
					onSend(data);
					dismiss();
				} else {
					Toast.makeText(context, "瓶子是空的，说点什么吧", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancel();
				dismiss();
			}
		});
	}
	
	public abstract void onSend(String content);
	public abstract void onCancel();
}
