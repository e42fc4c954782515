package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import api.ApiTaskManager;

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
public class SplashActivityTest {

	private StubServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Fresh install: the splash asks for the permissions, logs the device in, and -3 (unknown device) opens registration. */
	@Test
	public void freshInstallGoesFromSplashToRegistration() throws Exception {
		ByteArrayOutputStream screens = new ByteArrayOutputStream();
		AppHost host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		assertEquals(RegistActivity.class, host.top().getClass());
		assertTrue(screens.toString("UTF-8").startsWith("== " + SplashActivity.class.getName()));
	}

	/** A stored account skips the device log-in: the splash opens the main screen as that user. */
	@Test
	public void storedAccountGoesStraightToMainScreen() throws Exception {
		new UserAccount(RuntimeEnvironment.getApplication()).setUsername("u10001");
		ByteArrayOutputStream screens = new ByteArrayOutputStream();
		AppHost host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(screens, true, "UTF-8"));
		host.launch();
		assertEquals(screens.toString("UTF-8"), MainActivity.class, host.top().getClass());
		assertFalse(screens.toString("UTF-8").contains(RegistActivity.class.getName()));
		assertEquals("u10001", ApiTaskManager.getInstance().getUserId());
	}
}
