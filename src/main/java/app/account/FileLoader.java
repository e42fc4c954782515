/*
 * Loads a URL's bytes once and shares the result with every caller that asks for that URL while
 * the load runs. load answers at once from a soft-referenced memory map. Otherwise it attaches a
 * Handler to a FileLoaderThread already running for the same URL, or queues a new one on a small
 * pool. Each thread reads the file from FileCache, falls back to an HTTP download, and posts
 * progress (what 1) and the result (what 0) to all its Handlers. The loaders queue indexes
 * in-flight threads; threads remove themselves when done, and the rejection handler removes the
 * ones it evicts.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import util.BitmapUtils;
import util.DateFormatter;
import util.Logger;
import util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class FileLoader {

	private static final int BUFFER_SIZE = 1024 * 8;
	private static final int MAX_POOL_SIZE = 2;
	private static final int QUEUE_CAPACITY = 30;
	private final FileCache storage;
	/**
	 * Keyed by URL; the values are soft references, so the collector may clear them under memory
	 * pressure, and load then drops the emptied entry and loads again.
	 */
	private ConcurrentHashMap<String, SoftReference<byte[]>> cache = new ConcurrentHashMap<String, SoftReference<byte[]>>();
	private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(
			QUEUE_CAPACITY);
	/**
	 * One core thread and at most two; an idle extra thread ends after 20 seconds. Once 30 tasks
	 * are waiting, the rejection handler below takes over.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1,
			MAX_POOL_SIZE, 20, TimeUnit.SECONDS, taskQueue);
	private static FileLoader instance;
	private ConcurrentLinkedQueue<FileLoaderThread> loaders;

	private FileLoader(Context context) {
		super();
		executor
				.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy() {
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
						if (!e.isShutdown()) {
							// Evicts the oldest waiting download and drops it from loaders so
							// findLoader stops handing it new listeners, then retries the new
							// task; the evicted task's Handlers never get a result.
							removeLoader((FileLoaderThread) e.getQueue().poll());
							e.execute(r);
						}
					}
				});
		loaders = new ConcurrentLinkedQueue<FileLoaderThread>();
		storage = FileCache.getInstance(context);
	}

	/**
	 * Created lazily on the first call; later calls return the same instance and ignore their
	 * context.
	 */
	public static FileLoader getInstance(Context context) {
		if (instance == null) {
			instance = new FileLoader(context);
		}
		return instance;
	}

	public interface FileLoadCallback {
		public void onProgress(int idx);

		public void onLoaded(byte[] bytes, String url);
	}

	public byte[] load(final String url, final FileLoadCallback callback) {
		return load(url, callback, true);
	}

	/**
	 * Returns bytes directly only on a memory hit, after also calling onLoaded; otherwise it
	 * returns null and reports later through callback. With autoLoad false and no thread already
	 * running for the URL, nothing happens and callback is never called.
	 */
	public byte[] load(final String url, final FileLoadCallback callback,
			boolean autoLoad) {
		if (url != null && !url.equals("")) {
			if (cache.containsKey(url)) {
				byte[] bytes = cache.get(url).get();
				if (bytes != null) {
					callback.onLoaded(bytes, url);
					return bytes;
				} else {
					cache.remove(url);
				}
			}
			// Built on the calling thread, so that thread needs a Looper, and messages are handled
			// there. Non-null result bytes are saved to storage before onLoaded, even when they
			// were just read from storage; a null result still reaches onLoaded.
			Handler myHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						if (msg.obj != null) {
							saveToStorage((byte[]) msg.obj, url);
						}
						callback.onLoaded((byte[]) msg.obj, url);
					} else {
						int idx = NumberUtils
								.parseIntOrDefault(msg.obj.toString(), 0);
						callback.onProgress(idx);
					}
				}
			};
			// Threads are matched by name, which is set to the URL, so concurrent requests for one
			// URL share a single read.
			FileLoaderThread loader = findLoader(url);
			if (loader != null) {
				loader.addListener(myHandler);
			} else {
				if (autoLoad) {
					FileLoaderThread newLoader = new FileLoaderThread(url);
					newLoader.addListener(myHandler);
					addLoader(newLoader);
					executor.execute(newLoader);
				}
			}
			return null;
		}
		return null;
	}

	public void saveToStorage(byte[] bytes, String url) {
		storage.saveBytes(bytes, toFileName(url));
	}

	public static String toFileName(String url) {
		return DateFormatter.encodeName(url);
	}

	private void addLoader(FileLoaderThread loader) {
		loaders.add(loader);
		// Caps the index at 32 by dropping the oldest entry; a dropped thread still runs and
		// notifies its Handlers, but a new request for its URL starts a second download.
		if (loaders.size() > 32) {
			loaders.poll();
		}
	}

	private FileLoaderThread findLoader(String url) {
		for (FileLoaderThread loader : loaders) {
			if (loader.getName().equals(url)) {
				return loader;
			}
		}
		return null;
	}

	private void removeLoader(FileLoaderThread loader) {
		loaders.remove(loader);
	}

	class FileLoaderThread extends Thread {
		public String url;
		public List<Handler> listeners;

		public FileLoaderThread() {
		}

		public FileLoaderThread(String url) {
			this.url = url;
			this.setName(url);
			listeners = new CopyOnWriteArrayList<Handler>();
		}

		public void addListener(Handler h) {
			listeners.add(h);
		}

		@Override
		public void run() {
			// The disk copy comes first; a null stream means no cached file and leads to the HTTP
			// path.
			InputStream is = storage.openStream(storage.getCacheDir(),
					toFileName(url));
			byte[] buffer = new byte[BUFFER_SIZE];
			byte[] data = null;
			if (is == null) {
				Logger.info("AsyncFileLoader", "stream == null murl= " + url);
				if (url != null && !url.trim().equals("")) {
					InputStream fis = null;
					HttpURLConnection uc = null;
					try {
						URL pCon = new URL(url);
						uc = (HttpURLConnection) pCon.openConnection();
						int filesize = uc.getContentLength();
						String type = uc.getContentType();
						fis = uc.getInputStream();
						Logger.info("AsyncFileLoader", "type=" + type);
						// A reply typed exactly text/html counts as missing: every listener gets a
						// null result and the thread ends without caching anything.
						if ("text/html".equals(type)) {
							for (Handler h : listeners) {
								h.sendMessage(h.obtainMessage(0, null));
								Logger.info("AsyncFileLoader", "文件不存在/"
										+ filesize);
							}
							removeLoader(this);
							return;
						}

						if (!isInterrupted() && fis != null) {
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							int total = 0;
							while (true) {
								int read = fis.read(buffer);
								if (-1 == read) {
									break;
								}
								outStream.write(buffer, 0, read);
								total += read;

								for (Handler h : listeners) {
									// Percent of the announced length, or 0 when the length is
									// unknown; 8192 of 20480 bytes gives 40.
									int percent = filesize > 0 ? total * 100 / filesize : 0;
									h.sendMessage(h.obtainMessage(1, percent));
									Logger.info("AsyncFileLoader", percent + "%  "
											+ total + "/" + filesize);
								}
							}
							data = outStream.toByteArray();
							outStream.close();
							fis.close();
							uc.disconnect();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					data = BitmapUtils.readBytes(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A failed read or download leaves data null; nothing is cached, but listeners still
			// get a what 0 message carrying null.
			if (data != null) {
				if (!cache.containsKey(url)) {
					cache.put(url, new SoftReference<byte[]>(data));
				}
			}
			for (Handler h : listeners) {
				h.sendMessage(h.obtainMessage(0, data));
			}

			removeLoader(this);
		}
	}
}
