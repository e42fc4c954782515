/*
 * Tests LogCleaner on a temporary folder of logs named by yyyyMMdd date, checking which files are
 * left after cleanOldLogs. One test reports through the app's own ReportServiceImpl, whose server
 * can't be reached. The other uses a service that accepts every log and records the JSON it was
 * given.
 */
package log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import model.RequestInfo;
import model.ServerResult;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import service.ReportService;
import service.ReportServiceImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogCleanerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates or overwrites a file in the folder root holding text.
	 */
	private void write(String name, String text) throws IOException {
		FileWriter w = new FileWriter(new File(folder.getRoot(), name));
		w.write(text);
		w.close();
	}

	/**
	 * Sorted because File.list gives no order, and yyyyMMdd names sort in date order, so the
	 * expected lists can be written oldest first.
	 */
	private String[] remaining() {
		String[] names = folder.getRoot().list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void deletesOldLogsKeepingTodayAndTheOneThatFailedToReport() throws Exception {
		// Uses the same yyyyMMdd pattern as the old names, so today's file always sorts after
		// 20200103.log.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		write("20200101.log", "a");
		write("20200102.log", "b");
		write("20200103.log", "c");
		write(today, "d");
		// The report goes through the app's report chain, whose server can't be reached.
		ReportService service = ReportServiceImpl.getInstance(RuntimeEnvironment.getApplication(), "key");

		new LogCleaner(folder.getRoot().getPath(), service).cleanOldLogs();

		// The two oldest logs are gone, the newest old one stays because its report failed, and
		// today's log is not removed.
		assertEquals(Arrays.asList("20200103.log", today), Arrays.asList(remaining()));
	}

	@Test
	public void reportsTheLastLogAndDeletesItOnceSent() throws Exception {
		write("20200101.log", "old");
		write("20200102.log", "crash trace");
		// A one-element array lets the anonymous service hand back what it got; it stays null if
		// sendJson is never called.
		final String[] sent = new String[1];
		ReportService service = new ReportService() {
			@Override
			public ServerResult sendRequest(RequestInfo info) {
				return null;
			}

			@Override
			public boolean sendJson(String log) {
				sent[0] = log;
				return true;
			}
		};

		new LogCleaner(folder.getRoot().getPath(), service).cleanOldLogs();

		// The "error" field carries the newest old log's text, not the text of 20200101.log.
		assertEquals("crash trace", new JSONObject(sent[0]).getString("error"));
		// Once sendJson returns true the reported log is deleted too, so with no log of today
		// nothing remains.
		assertEquals(0, remaining().length);
	}
}
