// Stand-in for WeChat's payment SDK (billing, not served): never pays.
package com.qianshoulian.app.wxapi;

import android.content.Context;
import android.content.pm.PackageManager;

import app.model.JsonItem;

/**
 * WeChat payment of an order the server prepared. The WeChat SDK is not part of this build, so
 * no payment is ever made: pay answers -1 when the WeChat app is not installed and 0 (payment
 * failed) otherwise.
 */
public class WxPayHelper {

	static final String WECHAT_PACKAGE = "com.tencent.mm";

	private Context context;

	public WxPayHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returns -1 without WeChat installed, 0 when the payment could not be made.
	 */
	public int pay(JsonItem order) {
		try {
			context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		return 0;
	}
}
