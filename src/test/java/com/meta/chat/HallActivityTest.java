package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import api.SignedParams;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** The chat hall, reached from the wall's right tab; seed user 志强 (u10004, male, no VIP). */
@RunWith(AppHost.Runner.class)
public class HallActivityTest {

	private StubServer server;
	private int port;
	private ByteArrayOutputStream screens = new ByteArrayOutputStream();
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		port = AppHost.freePort();
		server = StubServer.start(port, 30463);
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		host.act("tap button_Login");
		host.act("type username 13800000004");
		host.act("type password 123456");
		host.act("tap login");
		host.act("back"); // the update offer
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Another (VIP) user's message to room 0, sent as that user's app sends it. */
	private void roomMessage(String user, String msg, int top) throws Exception {
		SignedParams p = new SignedParams();
		p.setServer("appv2");
		p.addParam("appid", "3");
		p.setApiKey(user);
		p.setSecret(user.substring(0, 5));
		p.addParam("sep", ",");
		p.setCallId(String.valueOf(System.currentTimeMillis()));
		p.setMethod("send");
		p.addParam("target", "#0");
		p.addParam("msg", msg);
		p.addParam("top", String.valueOf(top));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api.ashx").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(p.toSignedString().getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	/** History and carousel from stored room messages, a live one, 置顶 cost, a user's profile, unpaid send → pay, back → wall. */
	@Test
	public void hallShowsTheRoomAndSendsTheUnpaidToPay() throws Exception {
		server.setVip("u10001", true);
		roomMessage("u10001", "大家好", 0);
		roomMessage("u10001", "置顶的话", 1);
		host.act("wait 2");
		host.act("tap tab_right");
		assertEquals(HallActivity.class, host.top().getClass());
		String hall = host.screen();
		assertTrue(hall, hall.contains("大家好") && hall.contains("置顶的话") && hall.contains("消耗1个小喇叭=15金币"));

		roomMessage("u10001", "新来的", 0);
		host.act("wait 2");
		assertTrue(host.screen().contains("新来的"));
		host.act("tap btn_msgTop");
		assertTrue(host.screen().contains("消耗1个大喇叭=300金币"));

		host.act("tap head");
		assertEquals(TaProfileActivity.class, host.top().getClass());
		assertEquals("u10001", host.top().getIntent().getStringExtra("user"));
		host.act("back");

		host.act("tap send"); // nothing typed
		assertEquals(HallActivity.class, host.top().getClass());
		assertTrue(screens.toString("UTF-8").contains("toast: 发送信息不能为空"));
		host.act("type textbox 你好");
		host.act("tap send");
		assertEquals(PayActivity.class, host.top().getClass());
		host.act("back");
		host.act("back");
		assertEquals(MainActivity.class, host.top().getClass());
		assertTrue(host.screen().contains("#tab_left \"缘分墙\""));
	}
}
