/*
 * Dialog for sending a bottle either as free text or as one of a set of phrases from the server.
 * The constructor reads the sendsty config and the user's sex to choose the mode. In list mode it
 * requests the phrases, and a failed or empty reply falls back to input mode. Picking a list item
 * highlights it and copies it into the input field. OK then sends the field's trimmed text with
 * mode: 0 for input mode, 1 for list mode.
 */
package com.meta.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;

import util.NumberUtils;

import com.qianshoulian.app.R;

import java.util.ArrayList;

public abstract class TemplateSendDialog extends Dialog {

	LinearLayout inputLayout;
	LinearLayout listLayout;
	EditText input;
	ListView listView;
	ArrayAdapter<String> adapter;
	Button okButton;
	Button cancelButton;
	/**
	 * Backing list of the adapter. Phrases are appended here, and then the adapter is notified.
	 */
	ArrayList<String> items = new ArrayList<String>();

	/**
	 * Starts at 1, but both constructor branches call setInputMode, which sets it before any
	 * button can be pressed.
	 */
	int mode=1;
	
	Context context;

	public TemplateSendDialog(Context context) {
		super(context, R.style.mian_dialog);
		this.context = context;

		setCancelable(true);

		setContentView(R.layout.dialog_bottle_template_send);
		// initViews must run before setInputMode, which uses the two layouts it finds.
		initViews();

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		UserAccount ua = new UserAccount(context);

		// With the value 0, none of the list-mode conditions below match, so input mode is used.
		int sendStyle = NumberUtils.parseIntOrDefault(
				ua.getConfig("sendsty"), 0);
		int sex = ua.loadUserInfo().getSex();
		// List mode is chosen for style 3 for every user. Styles 1 and 2 choose it only when the
		// sex value equals the one paired with that style.
		if (sendStyle == 3 || (sendStyle == 1 && sex == 384)
				|| (sendStyle == 2 && sex == 385)) {
			setInputMode(false);
			loadBottleWords();
		} else {
			setInputMode(true);
		}
	}
	
	private void setInputMode(boolean input) {
		if(input) {
			this.inputLayout.setVisibility(View.VISIBLE);
			this.listLayout.setVisibility(View.GONE);
			this.mode=0;
		} else {
			this.inputLayout.setVisibility(View.GONE);
			this.listLayout.setVisibility(View.VISIBLE);
			this.mode=1;
		}
	}

	private void initViews() {

		inputLayout = (LinearLayout) findViewById(R.id.et_lay);
		listLayout = (LinearLayout) findViewById(R.id.list_lay);
		input = (EditText) findViewById(R.id.et_uname);

		adapter = new ArrayAdapter<String>(context,
				R.layout.item_message_bottle, items);
		listView = (ListView) findViewById(R.id.msgList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only visible rows exist as children, so the child index is offset by
				// getFirstVisiblePosition. For example, with first visible position 5 and position
				// 7, the third child is highlighted and the rest are cleared.
				for (int i = 0; i < parent.getChildCount(); i++) {
					View v = parent.getChildAt(i);
					if (position == parent.getFirstVisiblePosition() + i) {
						v.setBackgroundColor(context.getResources().getColor(R.color.item_selected));
					} else {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				// The phrase is copied into the hidden input field, so OK reads it the same way as
				// typed text.
				input.setText(items.get(position));
			}

		});
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String data = input.getText().toString().trim();
				if (!data.equals("")) {
					onSend(data,mode);
					dismiss();
				} else {
					Toast.makeText(context, "瓶子是空的，说点什么吧",
							Toast.LENGTH_SHORT).show();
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

	protected void loadBottleWords() {
		ResponseHandler rh = new ResponseHandler(context,
				new ResponseHandler.MessageSink() {

					@Override
					public void onMessage(int code, Object response, String tag) {
						// Replies with any other tag are ignored.
						if (tag.equals("GetBottleWords")) {
							if (code == 1) {
								if (TextUtils.isEmpty(response.toString())) {
									setInputMode(true);
								} else {
									// The reply is a semicolon-separated string, so "a;b;c" yields
									// three rows.
									String[] res = response.toString()
											.split(";");
									for (String r : res) {
										items.add(r);
									}

									adapter.notifyDataSetChanged();
									
									// select the first word once the list has been laid out
									listView.post(new Runnable() {
										
										@Override
										public void run() {
											// Clicking child 0 highlights the first row and copies
											// it into the input, so OK works without a tap.
											listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
										}
									});
								}
							} else {
								setInputMode(true);
							}
						}
					}
				}, "GetBottleWords");

		rh.putParam("", "2");

		ApiTaskManager.getInstance().dispatch(rh);
	}

	public abstract void onSend(String content,int type);

	public abstract void onCancel();
}
