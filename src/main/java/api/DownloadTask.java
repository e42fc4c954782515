/*
 * Downloads a URL into a caller-supplied output stream, optionally resuming from a byte offset
 * through an HTTP Range header. start submits two jobs to TaskContext: DownloadCallable does the
 * request and the copy, and CompletionWatcher waits on its future and reports success or error to
 * listeners. cancel marks the task cancelled, cancels both futures, disconnects and reports
 * onCancel. downloaded and total are written by the download thread and read when progress is
 * reported.
 */
package api;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 下载任务
 */
@SuppressLint("HandlerLeak")
public class DownloadTask {
	private static final int bufferSize = 8 * 1024;

	private long downloaded;
	private long total;
	/**
	 * offset is only read and written through its accessors; the request itself uses rangeStart.
	 */
	private long offset;
	private boolean finished;
	private boolean cancelled;
	private List<TaskCallback<Void>> listeners;
	private HttpURLConnection connection;
	private Future<Void> downloadTask;
	private Future<?> watchTask;

	private String url;
	private FileOutputStream output;
	private long rangeStart;
	private Callable<Void> downloadCallable;

	public DownloadTask(String url, FileOutputStream output) {
		this(url, output, 0);
	}

	public DownloadTask(String url, FileOutputStream output, long rangeStart) {
		this.url = url;
		this.output = output;
		this.rangeStart = rangeStart;
		// The copy-on-write list lets listeners be added or removed while a notify loop iterates
		// over its snapshot.
		this.listeners = new CopyOnWriteArrayList<TaskCallback<Void>>();
		this.downloadCallable = new DownloadCallable();
	}

	private void onExecutionError(ExecutionException e) {
		this.cancelled = true;
		cancelTasks();
		// Listeners receive the cause, which is the exception thrown inside download.
		notifyError(e);
	}

	private void onFinished() {
		this.finished = true;
		// Success is reported before cancelTasks disconnects the connection.
		notifySuccess();
		cancelTasks();
	}

	public void addListener(TaskCallback<Void> listener) {
		listeners.add(listener);
	}

	public void removeListener(TaskCallback<Void> listener) {
		if (listeners != null && !listeners.isEmpty()) {
			listeners.remove(listener);
		}
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void start() {
		this.downloadTask = TaskContext.getInstance().submitCallable(downloadCallable);
		// The watcher is submitted after downloadTask is assigned, since it calls
		// downloadTask.get.
		this.watchTask = TaskContext.getInstance().submitRunnable(new CompletionWatcher());
	}

	public void cancel() {
		// A finished download is never reported as cancelled.
		if (isFinished()) {
			return;
		}
		this.cancelled = true;
		cancelTasks();
		notifyCancelled();
	}

	private void cancelTasks() {
		if (downloadTask != null) {
			// Cancelling with interruption stops the copy and the watcher; the watcher reports
			// nothing when interrupted, so callers of cancelTasks notify on their own.
			downloadTask.cancel(true);
		}
		if (watchTask != null) {
			watchTask.cancel(true);
		}
		if (connection != null) {
			connection.disconnect();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFinished() {
		return finished;
	}

	public static interface TaskCallback<Result> {
		void onStart();

		void onSuccess(Result result);

		void onError(Throwable e);

		void onCancel();
	}

	public static interface ProgressCallback extends TaskCallback<Void> {
		void onStart();

		void onInitialProgress(long total, long progress);

		void onError(Throwable e);

		void onResume();

		void onProgress(long total, long progress);

		void onCancel();

		void onConnecting();
	}

	/**
	 * Only ProgressCallback listeners hear onConnecting; this also starts the periodic timer.
	 */
	private void notifyStart() {
		for (TaskCallback<Void> listener : listeners) {
			if (listener instanceof ProgressCallback) {
				((ProgressCallback) listener).onConnecting();
			}
		}

		scheduleProgressTimer();
	}

	private void notifyProgress() {
		for (TaskCallback<Void> listener : listeners) {
			if (listener instanceof ProgressCallback) {
				((ProgressCallback) listener).onProgress(total, downloaded);
			}
		}
	}

	private void notifySuccess() {
		for (TaskCallback<Void> listener : listeners) {
			listener.onSuccess(null);
		}
		timer.cancel();
	}

	private void notifyError(Throwable e) {
		for (TaskCallback<Void> listener : listeners) {
			listener.onError(e.getCause());
		}
		timer.cancel();
	}

	private void notifyCancelled() {
		for (TaskCallback<Void> listener : listeners) {
			listener.onCancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	private void copyStream(InputStream in) throws Exception {
		// One progress report with the starting downloaded and total values, before any bytes are
		// copied.
		notifyProgress();
		try {
			byte[] buffer = new byte[bufferSize];
			int bytes = in.read(buffer);
			// read returns -1 at end of stream, which ends the loop; each chunk is written and
			// added to downloaded.
			while (bytes >= 0) {
				output.write(buffer, 0, bytes);
				downloaded += bytes;
				bytes = in.read(buffer);
			}
			output.flush();
			
			// Checked after the stream ends, so an ended stream counts as failure when TaskContext
			// reports the network unavailable.
			if (!TaskContext.getInstance().isAvailable()) {
				throw new Exception("network unavaliable!");
			}
		} finally {

			try {
				in.close();
				output.close();
			} catch (IOException e) {
			} finally {
				// output is dropped after closing, so the stream is written by only one download.
				output = null;
			}
		}
	}

	private class DownloadCallable implements Callable<Void> {

		@Override
		public Void call() throws Exception {
			return download();
		}

		public Void download() throws Exception {
			if (!TaskContext.getInstance().isAvailable()) {
				throw new Exception("network unavaliable!");
			}
			URL url = new URL(DownloadTask.this.url);
			connection = (HttpURLConnection) url.openConnection();

			// For example, rangeStart 1000 asks for "bytes=1000-", everything from byte 1000 to
			// the end.
			connection.setRequestProperty("Range", "bytes=" + rangeStart + "-"); // 设置获取实体数据的范围
			connection.setConnectTimeout(3000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			notifyStart();
			connection.connect();

			// Only 200 or 206 proceed; any other status fails with the code as the message.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				// getContentLength is the length of the returned body, or -1 when the server does
				// not send it.
				if (!hasSpaceFor(connection.getContentLength())) {
					throw new Exception("磁盘空间不足");
				}
				downloaded = rangeStart;
				// Example: rangeStart 1000 and a 4000-byte body give downloaded 1000 and total
				// 5000.
				total = connection.getContentLength() + rangeStart;
				InputStream in = connection.getInputStream();
				copyStream(in);
			} else {
				throw new Exception("" + connection.getResponseCode());
			}

			return null; // ignored, only capable of failing
		}
	}

	private class CompletionWatcher implements Runnable {
		@Override
		public void run() {
			try {
				// Blocks until download returns or throws; a thrown exception arrives wrapped in
				// ExecutionException.
				downloadTask.get();
				onFinished();
			} catch (InterruptedException e) {
				// cancelled, do not notify
			} catch (ExecutionException e) {
				onExecutionError(e);
			}
		}
	}

	/**
	 * A Handler built with no arguments binds to the constructing thread's Looper, so a
	 * DownloadTask must be created on a thread that has one.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 这个地方接受Timer线程的数据
		};
	};

	private final Timer timer = new Timer();
	private TimerTask progressTask;

	public void scheduleProgressTimer() {
		progressTask = new TimerTask() {
			@Override
			public void run() {

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// First tick after 100 ms, then every 500 ms, each sending a message with what = 1 to the
		// handler.
		timer.schedule(progressTask, 100, 500); // 隔多少毫秒执行一次
	}

	public boolean hasSpaceFor(long size) {
		final File externalFileDir = Environment.getExternalStorageDirectory();
		final long availableBytes = availableBytes(externalFileDir);
		// Free space must strictly exceed the requested size.
		return availableBytes > size;
	}

	private long availableBytes(File externalFileDir) {
		StatFs stat = new StatFs(externalFileDir.getPath());
		// Holding blockSize as long makes the product long arithmetic, so large volumes do not
		// overflow int.
		long blockSize = stat.getBlockSize();
		return stat.getAvailableBlocks() * blockSize;
	}
}
