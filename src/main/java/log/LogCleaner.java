/*
 * Deletes old log files in one directory after sending one of them, wrapped in JSON, through the
 * ReportService.
 */
package log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import util.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import service.ReportService;

/**
 * 日志清理类
 */
public final class LogCleaner {
	private File logDir = null;
	private ReportService reporter = null;
	
	public LogCleaner(String parentPath, ReportService r){
		logDir = new File(parentPath);
		reporter = r;
	}

	/**
	 * 把日志内容转换为json格式.
	 */
	private static  String errorJson(String log) {
		// Returns an empty string if building the JSON fails.
		JSONObject json = new JSONObject();
		try {
			json.put("type", "id");
			json.put("error", log);
		} catch (Exception e) {
			return "";
		}
		return json.toString();
	}

	/**
	 * 删除旧的log，上报最后一天的日志
	 */
	final synchronized void cleanOldLogs() throws JSONException {
		if (logDir == null) {
			return;
		}
		if (!logDir.exists()) {
			return;
		}
		if (!logDir.isDirectory()) {
			return;
		}
		if (logDir.list().length == 0) {
			return;
		}

		// 排序
		List<String> sortedLogFiles = new ArrayList<String>();
		for (String filename : logDir.list()) {
			sortedLogFiles.add(filename);
		}
		// File names sort as text. With names built as yyyyMMdd.log that order is chronological,
		// which the choice of the last file relies on.
		Collections.sort(sortedLogFiles);

		// 最后一个文件上报
		String lastFile = sortedLogFiles.get(sortedLogFiles.size() - 1);

		int reportMaxNum = sortedLogFiles.size(); // 默认全部删除

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String dateNow = formatter.format(Calendar.getInstance().getTime())
				+ ".log";

		// Example with three files where the last is today's: the second file is sent and
		// reportMaxNum becomes 2. On success the first two are deleted; on failure only the first.
		// If the last file is not today's, it is sent with reportMaxNum 3, and a failure deletes
		// only the first two, keeping the one sent.
		if (lastFile.equals(dateNow)) { // 如果最后一个文件是当天，不删除，不上报当天，上报倒数第二天
			if (sortedLogFiles.size() < 2) {
				return;
			}
			lastFile = sortedLogFiles.get(sortedLogFiles.size() - 2);
			reportMaxNum--;
		}

		String s = errorJson(FileUtils.readLogContent(logDir.getAbsolutePath(),
				lastFile));

		// 上报失败时保留该文件
		if (!reporter.sendJson(s)) {
			reportMaxNum--;
		}
		// 删除时间久远的
		for (int i = 0; i < reportMaxNum; ++i) {
			String fileName = sortedLogFiles.get(i);
			File logFile = new File(this.logDir, fileName);
			logFile.delete();
		}
	}


	/**
	 * 在新线程中执行清理logs的任务
	 */
	public final void start() {
		new Thread(new LogCleanTask(this)).start();
	}
}
