package com.meta.chat.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.security.Permission;

import launcher.HostTest;

import org.junit.Test;

public class CrashHandlerTest extends HostTest {

	@Override
	protected void start() throws Exception {
		launch(null);
		for (File f : reports()) {
			f.delete(); // a report that an earlier test left in the same folder
		}
	}

	/**
	 * The app's start installs the crash handler; a crash writes its report, which reaches the server
	 * with "track" and is then removed. The process's end (System.exit) is refused here so that the
	 * test goes on.
	 */
	@Test
	public void crashReportReachesTheServer() throws Exception {
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		crash();
		File[] written = reports();
		assertEquals(1, written.length);
		byte[] report = Files.readAllBytes(written[0].toPath());
		assertTrue(new String(report, "UTF-8").contains("java.lang.IllegalStateException: boom"));
		host.act("wait 2");
		assertArrayEquals(report, server.getTracked(written[0].getName()));
		assertEquals(0, reports().length);
	}

	/** With the server down the upload fails (no reply): the report stays for a later upload. */
	@Test
	public void reportStaysWhenItsUploadFails() throws Exception {
		server.stop();
		crash();
		host.act("wait 2");
		File[] left = reports();
		assertEquals(1, left.length);
		assertEquals(null, server.getTracked(left[0].getName()));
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
