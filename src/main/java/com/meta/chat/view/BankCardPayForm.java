/*
 * Shows a bank-card top-up form whose amount and instructions come from setPay and whose submit
 * button hands the typed details to a subclass. The constructor inflates the layout into this
 * view, then binds the fields and the button. A click runs checkInput, and only if every field
 * passes does it call the abstract submitPayment with fixed codes "2" and "14". Nothing is sent to
 * the network here; the subclass decides what happens next.
 */
package com.meta.chat.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qianshoulian.app.R;

public abstract class BankCardPayForm extends LinearLayout {

	Context context;
	EditText cardNoEdit;
	EditText nameEdit;
	EditText idNoEdit;
	EditText phoneEdit;
	TextView tipView;
	TextView payAmountView;
	Button submitButton;
	/**
	 * Whole amount shown in the label and sent as its decimal string; it stays 0 until setPay is
	 * called, so submitting first sends "0".
	 */
	int payAmount = 0;

	public BankCardPayForm(Context context) {
		super(context);
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.pay_bankcardedit, this);
		// Must follow the inflate call, since findViewById only finds the children once the layout
		// is attached to this view.
		bindViews();
	}

	private void bindViews() {
		cardNoEdit = (EditText) findViewById(R.id.cardNo);
		nameEdit = (EditText) findViewById(R.id.uname);
		idNoEdit = (EditText) findViewById(R.id.uid);
		phoneEdit = (EditText) findViewById(R.id.phone);

		tipView = (TextView) findViewById(R.id.tip);
		payAmountView = (TextView) findViewById(R.id.payText);

		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The card form collects no CVV or expiry, so those three arguments go as null.
				if (checkInput()) {
					// 银行卡支付
					submitPayment("2", "14",
							cardNoEdit.getText().toString(), null,
							(payAmount + ""), phoneEdit.getText().toString(),
							idNoEdit.getText().toString(), nameEdit.getText()
									.toString(), null, null);
				}
			}

		});

	}

	/**
	 * Fields are checked top to bottom and the first failure stops the check, shows a toast and
	 * moves focus there. Only minimum lengths are tested, so a 10-character phone fails while 11
	 * passes.
	 */
	private boolean checkInput() {
		if (cardNoEdit.getText().toString().length() < 12) {
			Toast.makeText(context, "银行卡号错误", Toast.LENGTH_SHORT).show();
			cardNoEdit.requestFocus();
			return false;
		}
		if (TextUtils.isEmpty(nameEdit.getText().toString())) {
			Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
			nameEdit.requestFocus();
			return false;
		}

		if (idNoEdit.getText().toString().length() < 18) {
			Toast.makeText(context, "身份证号码错误", Toast.LENGTH_SHORT).show();
			idNoEdit.requestFocus();
			return false;
		}

		if (phoneEdit.getText().toString().length() < 11) {
			Toast.makeText(context, "手机号码错误", Toast.LENGTH_SHORT).show();
			phoneEdit.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Call this before the form is shown; for example, setPay(50) sets the label to the amount
	 * followed by 元.
	 */
	public void setPay(int payAmount) {
		this.payAmount = payAmount;
		showPayTips();
	}

	private void showPayTips() {
		payAmountView.setText("充值金额" + payAmount + "元");
		// Html.fromHtml turns the font tags into red spans and each br into a line break.
		tipView.setText(Html
				.fromHtml("<font color='#ff0033'>充值流程</font>" + "<br/>"
						+ "银行卡无需开通网银即可支付" + "<br/>" + "1、提交后接听银行电话；"
						+ "<br/>" + "2、语音提示输入银行密码；" + "<br/>" + "3、充值成功；" + "<br/>"
						+ "<font color='#ff0033'>提示：</font>"
						+ "连续输错两次密码，银行会将该账号冻结，第二天恢复使用，此冻结不会影响您正常存取款业务。"));
	}

	/**
	 * Implemented by the owner; all values arrive as strings.
	 */
	public abstract void submitPayment(String branchId, String productId,
			String cardNo, String cvv, String amount, String phone,
			String certId, String username, String year, String month);

}
