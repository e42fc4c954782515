package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import api.ApiTaskManager;

import launcher.HostTest;

import org.junit.Test;

public class SplashActivityTest extends HostTest {

	/** Each test launches the app itself. */
	@Override
	protected void start() {
	}

	/** Fresh install: the splash asks for the permissions, logs the device in, and -3 (unknown device) opens registration. */
	@Test
	public void freshInstallGoesFromSplashToRegistration() throws Exception {
		launch(null);
		assertEquals(RegistActivity.class, host.top().getClass());
		assertTrue(shown().startsWith("== " + SplashActivity.class.getName()));
	}

	/** A stored account skips the device log-in: the splash opens the main screen as that user. */
	@Test
	public void storedAccountGoesStraightToMainScreen() throws Exception {
		launch("u10001");
		assertEquals(shown(), MainActivity.class, host.top().getClass());
		assertFalse(shown().contains(RegistActivity.class.getName()));
		assertEquals("u10001", ApiTaskManager.getInstance().getUserId());
	}
}
