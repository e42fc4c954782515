/*
 * Inflates the phone-card layout into itself and waits for submit. On submit it checks that the
 * card number and password are filled in, then passes them to the abstract submitPayment together
 * with the carrier picked in the radio group and the amount last given to setPay. If setPay was
 * never called, the amount sent is "0".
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meta.chat.app.ApiConfig;
import com.qianshoulian.app.R;

/**
 * Phone top-up card form. A subclass sends the payment through submitPayment once the card
 * number and password are filled in; the card type is the carrier chosen in the form.
 */
public abstract class PhoneCardPayForm extends LinearLayout {

	Context context;
	RadioGroup carrierGroup;
	EditText cardNoEdit;
	EditText cardPassEdit;
	TextView tipView;
	TextView payAmountView;
	Button submitButton;
	int payAmount = 0;

	public PhoneCardPayForm(Context context) {
		super(context);
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the layout's views to the form, so bindViews can only
		// find them if it runs after this call.
		inflater.inflate(R.layout.pay_phonecard, this);
		bindViews();
	}

	private void bindViews() {
		carrierGroup = (RadioGroup) findViewById(R.id.carrier);
		cardNoEdit = (EditText) findViewById(R.id.cardNo);
		cardPassEdit = (EditText) findViewById(R.id.cardPass);

		tipView = (TextView) findViewById(R.id.tip);
		payAmountView = (TextView) findViewById(R.id.payText);

		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A failed check has already shown its toast and moved focus. The last five
				// parameters are always null on this path.
				if (checkInput()) {
					// 充值卡支付
					submitPayment(ApiConfig.TYPE_1, getCarrier(),
							cardNoEdit.getText().toString(),
							cardPassEdit.getText().toString(), (payAmount + ""),
							null, null, null, null, null);
				}
			}

		});
	}

	/**
	 * Unicom and Telecom map to their own constants. Any other id gives CARRIER_SZX, including -1
	 * when no button is checked.
	 */
	private String getCarrier() {
		int checked = carrierGroup.getCheckedRadioButtonId();
		if (checked == R.id.carrier_unicom) {
			return ApiConfig.CARRIER_UNICOM;
		} else if (checked == R.id.carrier_telecom) {
			return ApiConfig.CARRIER_TELECOM;
		}
		return ApiConfig.CARRIER_SZX;
	}

	/**
	 * Fields are checked in order and the first empty one stops the check, so only one toast shows
	 * at a time.
	 */
	private boolean checkInput() {
		if (TextUtils.isEmpty(cardNoEdit.getText().toString())) {
			Toast.makeText(context, "充值卡号不能为空", Toast.LENGTH_SHORT).show();
			cardNoEdit.requestFocus();
			return false;
		}
		if (TextUtils.isEmpty(cardPassEdit.getText().toString())) {
			Toast.makeText(context, "充值卡密码不能为空", Toast.LENGTH_SHORT).show();
			cardPassEdit.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Also refreshes the amount label and the tip text.
	 */
	public void setPay(int payAmount) {
		this.payAmount = payAmount;
		// The label and the submitted amount come from the same value: after setPay(50) the label
		// shows 50 and submit sends "50".
		payAmountView.setText("充值金额" + payAmount + "元");
		tipView.setText(Html.fromHtml("<font color='#ff0033'>提示：</font>"
				+ "请选择与充值卡相同的面值和运营商，面值不符可能导致充值失败。"));
	}

	public abstract void submitPayment(String branchId, String productId,
			String cardNo, String cardPass, String amount, String phone,
			String certId, String username, String year, String month);

}
