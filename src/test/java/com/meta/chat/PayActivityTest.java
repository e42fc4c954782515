package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.account.UserAccount;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(AppHost.Runner.class)
public class PayActivityTest {

	private StubServer server;
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		int port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
		new UserAccount(RuntimeEnvironment.getApplication()).setUsername("u10001");
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		host.launch();
		host.act("back"); // the update offer
		host.act("tap 我的");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** APP_ID 3: the service row lists VIP (type 3), the recharge row coins (type 1) with the balance, the card button packages (type 5). */
	@Test
	public void payListsFollowAppIdRules() throws Exception {
		host.act("tap server");
		assertEquals(PayVipActivity.class, host.top().getClass());
		String vip = host.screen();
		assertTrue(vip, vip.contains("\"VIP会员1个月\"") && vip.contains("\"￥80\""));
		assertFalse(vip, vip.contains("金币\""));
		host.act("back");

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
		assertEquals(50, host.top().getIntent().getIntExtra("pay", -1));
		assertEquals(501, host.top().getIntent().getIntExtra("gid", -1));
	}
}
