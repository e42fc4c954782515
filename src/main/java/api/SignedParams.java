/*
 * Collects request parameters in a map, storing each value with "+" rewritten as "(x)".
 * toSignedString joins lowercased keys and values and appends sig, the MD5 of that string followed
 * by the MD5 of the secret. getQueryString instead builds a URL-encoded string and keeps it once
 * built.
 */
package api;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自签名参数对象
 * 
 */
public class SignedParams extends HashMap<String, String> {

	private String queryString = "";

	private String tail = "";
	private String secret;

	@Override
	public String put(String key, String value) {
		// Routing put through addParam gives direct put calls the same "+" substitution.
		return addParam(key, value);
	}

	public String addParam(String key, String value) {
		// value must be non-null, since replace is called on it.
		return super.put(key, value.replace("+", "(x)"));
	}

	public String toSignedString() {
		String queryString = "";
		// Order follows HashMap key iteration, so the signed string has no fixed parameter order.
		for (String key : this.keySet()) {
			if (queryString.length() > 0) {
				queryString += "&";
			}
			queryString += key.toLowerCase() + "=" + this.get(key);
		}
		String secretMd5 = SignedParams.md5(secret);
		queryString += "&sig=" + md5(queryString + secretMd5);
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getQueryString() {
		// Built only while empty and then kept, so parameters added later are left out unless
		// setQueryString resets it.
		if (TextUtils.isEmpty(queryString)) {
			for (String key : this.keySet()) {
				if (key != "apikey" && key != "callid" && key != "secret") {
					queryString += "&" + key + "=" + URLEncoder.encode(this.get(key));
				}
			}
		}
		return queryString;
	}

	public static String md5(String value) {
		StringBuilder hex = new StringBuilder(32);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(value.getBytes("utf-8"));
			for (int i = 0; i < digest.length; ++i) {
				// OR-ing with 0x100 forces three hex digits and substring drops the leading 1:
				// byte 0x0a gives "10a", then "0a".
				hex.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).toLowerCase().substring(1, 3));
			}
		} catch (Exception e) {
			return null;
		}
		return hex.toString();
	}

	public String getServer() {
		return get("server");
	}

	public void setServer(String server) {
		this.addParam("server", server);
	}

	public String getApiKey() {
		return get("apikey");
	}

	public void setApiKey(String apiKey) {
		this.addParam("apikey", apiKey);
	}

	public String getCallId() {
		return get("callid");
	}

	public void setCallId(String callId) {
		this.addParam("callid", callId);
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getMethod() {
		return get("method");
	}

	public void setMethod(String method) {

		this.addParam("method", method);
	}

	public void putBase64Param(String key, String value) {
		this.addParam(key, this.base64(value));

	}

	private String base64(String value) {
		String base64 = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
		// Removes the line breaks that Base64.DEFAULT inserts, so the value stays on one line.
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(base64);
		return m.replaceAll("");
	}

	public String getTail() {
		return tail;
	}

	public void setTail(String tail) {
		this.tail = tail;
	}

}
