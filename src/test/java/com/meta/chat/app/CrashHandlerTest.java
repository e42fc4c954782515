package com.meta.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.security.Permission;

import launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppHost.Runner.class)
public class CrashHandlerTest {

	private StubServer server;
	private AppHost host;

	@Before
	public void startServer() throws Exception {
		int port = AppHost.freePort();
		server = StubServer.start(port, AppHost.freePort());
		host = new AppHost("http://127.0.0.1:" + port + "/", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		host.launch();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The app's start installs the crash handler; a crash leaves its report (its upload with "track"
	 * fails while the server is away). The process's end (System.exit) is refused here so that the
	 * test goes on.
	 */
	@Test
	public void crashLeavesItsReport() throws Exception {
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(LogService.getInstance() != null);

		server.stop(); // the report's upload fails: it stays for the next one
		server = null;
		crash();
		File[] left = reports();
		assertEquals(1, left.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(left[0].toPath()), "UTF-8")
				.contains("java.lang.IllegalStateException: boom"));
	}

	private static File[] reports() {
		File[] found = new File(LogService.LOG_DIR).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".cr");
			}
		});
		return found == null ? new File[0] : found;
	}

	@SuppressWarnings("removal")
	private static void crash() {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom"));
		} catch (SecurityException e) {
			// the process would end here
		} finally {
			System.setSecurityManager(before);
		}
	}
}
