/*
 * Checks that FileLoader answers its callback for a reachable and an unreachable URL alike. The
 * first load goes to the stub server on port; the second goes to a port from AppHost.freePort.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import launcher.AppHost;
import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FileLoaderTest extends HostTest {

	/** Only the server runs. */
	@Override
	protected void start() {
	}

	/** A clip served without a content type comes to the caller; an address that can't be reached comes back empty. */
	@Test
	public void loadAlwaysAnswersItsCaller() throws Exception {
		final List<String> told = new CopyOnWriteArrayList<String>();
		FileLoader.FileLoadCallback callback = new FileLoader.FileLoadCallback() {
			public void onProgress(int idx) {
			}

			public void onLoaded(byte[] bytes, String url) {
				told.add(bytes == null ? "none" : bytes.length + " bytes");
			}
		};
		FileLoader loader = FileLoader.getInstance(RuntimeEnvironment.getApplication());
		loader.load("http://127.0.0.1:" + port + "/img.ashx?type=1&key=V1&a=5", callback);
		loader.load("http://127.0.0.1:" + AppHost.freePort() + "/img.ashx?type=1&key=V2&a=5", callback);
		// Polls at most 100 times, about ten seconds, and idles the main looper each round so
		// callbacks posted to it run; it stops early once both answers are in.
		for (int i = 0; i < 100 && told.size() < 2; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, told.size());
		// 2044 is the byte count expected for the V1 clip; the unreachable load hands null bytes,
		// recorded as "none".
		assertTrue(told.toString(), told.contains("2044 bytes") && told.contains("none"));
	}
}
