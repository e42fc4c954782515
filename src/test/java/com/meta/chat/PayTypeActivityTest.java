package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class PayTypeActivityTest extends HostTest {

	@Override
	protected void start() throws Exception {
		launch("u10003");
		host.act("back"); // the update offer
	}

	/** From the search's VIP gate: WeChat and Alipay end unpaid; afterwards the gate still stops the user and the account is unchanged. */
	@Test
	public void wechatAndAlipayEndUnpaid() throws Exception {
		host.act("tap search");
		host.act("tap advanced_search");
		assertEquals(PayVipActivity.class, host.top().getClass());
		host.act("tap VIP会员3个月");
		host.act("tap paytype_weixin");
		assertTrue(shown(), shown().contains("toast: 你还没有安装微信,请使用其他方式支付"));
		host.act("tap paytype_alipay");
		host.act("wait 2");
		assertTrue(shown(), shown().contains("toast: 支付失败"));

		host.act("back");
		host.act("back");
		assertEquals(MainActivity.class, host.top().getClass());
		host.act("tap search");
		host.act("tap advanced_search");
		assertEquals(PayVipActivity.class, host.top().getClass());
		host.act("tap top_right_button");
		String account = host.screen();
		assertTrue(account, account.contains("#vipState \"普通会员\"") && account.contains("#cardState \"未开通\"")
				&& account.contains("#goldRemains \"0\"") && account.contains("#goodsEmpty"));
	}
}
