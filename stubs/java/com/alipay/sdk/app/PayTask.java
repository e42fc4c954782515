// Stand-in for Alipay's PayTask (billing service, not served): every payment answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/**
	 * Answers "6001" (not paid) with a trade response whose msg is not "Success", under the keys
	 * resultStatus, result and memo.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"6001\",\"msg\":\"Unpaid\"}}");
		result.put("memo", "unpaid");
		return result;
	}
}
