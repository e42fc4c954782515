package model;

import java.util.Map;

/**
 * Result of an Alipay PayTask.payV2 call: a map with the entries resultStatus, result and memo.
 */
public class AliPayResult {

	private String result = "";

	public AliPayResult(Map<String, String> rawResult) {
		if (rawResult != null && rawResult.get("result") != null) {
			result = rawResult.get("result");
		}
	}

	/**
	 * The "result" entry: the JSON text of the payment response, "" when there is none.
	 */
	public String getResultString() {
		return result;
	}
}
