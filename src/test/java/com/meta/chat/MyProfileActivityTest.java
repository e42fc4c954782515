package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppHost.Runner.class)
public class MyProfileActivityTest {

	private StubServer server;
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		int port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		host.launch();
		host.logInToSettings("13800000002");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A new name is saved with "setUserinfo"; back on Settings the header shows it, and the shown ID stays. */
	@Test
	public void renameShowsOnSettingsHeader() {
		host.act("tap myProfile");
		assertTrue(host.screen(), host.screen().contains("#tv_uname \"晓晴\"\n"));
		assertTrue(host.screen(), host.screen().contains("#iuseridtxt \"3610002\"\n"));
		host.act("tap iv_edit_name");
		host.act("type et_uname 晴天");
		host.act("tap btn_ok");
		assertTrue(host.screen(), host.screen().contains("#tv_uname \"晴天\"\n"));
		host.act("back");
		assertEquals(MainActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#userNameTitle \"晴天\"\n"));
		assertTrue(host.screen(), host.screen().contains("#iuseridtxt \"3610002\"\n"));
	}
}
