/*
 * Opens seed user u10001's Settings and checks which goods each pay screen lists: VIP on the
 * service row, coins and balance on the recharge row, and packages behind the account screen's
 * card button. It ends with the extras a chosen package passes to PayTypeActivity.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class PayActivityTest extends HostTest {

	@Override
	protected void start() throws Exception {
		launchToSettings("u10001");
	}

	/** APP_ID 3: the service row lists VIP (type 3), the recharge row coins (type 1) with the balance, the card button packages (type 5). */
	@Test
	public void payListsFollowAppIdRules() throws Exception {
		host.act("tap server");
		assertEquals(PayVipActivity.class, host.top().getClass());
		String vip = host.screen();
		assertTrue(vip, vip.contains("\"VIP会员1个月\"") && vip.contains("\"￥80\""));
		// No coin goods may appear among the VIP items.
		assertFalse(vip, vip.contains("金币\""));
		host.act("back");

		// The balance is set before the recharge screen opens, so that screen shows 120.
		server.setBalance("u10001", 120);
		host.act("tap serversetting");
		assertEquals(PayActivity.class, host.top().getClass());
		String coins = host.screen();
		assertTrue(coins, coins.contains("#goldRemains \"120\"") && coins.contains("\"600金币\""));
		assertFalse(coins, coins.contains("VIP会员"));

		host.act("tap top_right_button");
		assertEquals(AccountActivity.class, host.top().getClass());
		host.act("tap cardButton");
		assertEquals(PayPackageActivity.class, host.top().getClass());
		String pack = host.screen();
		assertTrue(pack, pack.contains("\"看信卡套餐\"") && pack.contains("\"x30\"") && pack.contains("\"x2千\""));

		host.act("tap 看信卡套餐");
		assertEquals(PayTypeActivity.class, host.top().getClass());
		// The chosen package arrives with pay 50 and gid 501.
		assertEquals(50, host.top().getIntent().getIntExtra("pay", -1));
		assertEquals(501, host.top().getIntent().getIntExtra("gid", -1));
	}
}
