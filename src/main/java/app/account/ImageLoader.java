/*
 * Turns image URLs into Bitmaps using a memory LRU, a sampled disk cache and an HTTP fallback, and
 * can set the result on ImageViews. loadImage answers from memory keyed by URL plus corner radius.
 * Otherwise it hangs a Handler on the ImageTask already fetching that URL, or queues a new one on
 * a two-thread pool. Each task decodes from ImageCache or downloads, saves the image to disk, and
 * posts progress (what 1) and the Bitmap (what 0) to its Handlers. Those Handlers round the
 * corners and fill the memory cache. The loaders queue indexes in-flight tasks, and tasks remove
 * themselves when done.
 */
package app.account;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import util.BitmapUtils;
import util.DateFormatter;
import util.Logger;
import util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImageLoader {

	private static ImageLoader instance;
	private static final int MAX_POOL_SIZE = 2;
	private static final int QUEUE_CAPACITY = 22;
	private static final int TIMEOUT_MS = 60000;

	private LruCache<String, Bitmap> memoryCache;
	private BlockingQueue<Runnable> taskQueue;
	private ThreadPoolExecutor executor;
	private final ImageCache storage;

	private ConcurrentLinkedQueue<ImageTask> loaders;

	private ImageLoader(Context context) {
		// The budget is an eighth of the heap limit in kilobytes; a 64 MB limit gives 65536 KB and
		// a budget of 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8;
		this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weighs entries in kilobytes to match the budget's unit; a 100x100 ARGB_8888
				// bitmap has 400 row bytes times 100 rows, which gives 39.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		this.taskQueue = new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY);
		this.executor = new ThreadPoolExecutor(1, MAX_POOL_SIZE, 20,
				TimeUnit.SECONDS, taskQueue);
		this.executor
				.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy() {
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
						if (!e.isShutdown()) {
							// Once 22 tasks are waiting, the oldest waiting one is dropped and
							// removed from loaders before the new one is retried; the dropped
							// task's Handlers get nothing.
							removeTask((ImageTask) e.getQueue().poll());
							e.execute(r);
						}
					}
				});
		loaders = new ConcurrentLinkedQueue<ImageTask>();
		storage = ImageCache.getInstance(context);
	}

	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	public interface ImageCallback {

		public void onProgress(int idx);

		public void onLoaded(Bitmap drawable, String url);
	}

	public Bitmap loadImage(final String url, int width, int height, int px,
			final ImageCallback callback) {
		return loadImage(url, width, height, px, callback, true);
	}

	@SuppressLint("HandlerLeak")
	public Bitmap loadImage(final String url, final int width,
			final int height, final int px, final ImageCallback callback,
			boolean autoLoad) {
		if (url != null && !url.equals("")) {
			// Each corner radius of a URL is cached separately, so px 8 gives the key px=8&<url>.
			// Tasks are found by the bare URL, so these requests share one download and each
			// Handler rounds its own copy.
			final String cacheKey = px == 0 ? url : "px=" + px + "&" + url;
			if (getMemory(cacheKey) != null) {
				Bitmap drawable = getMemory(cacheKey);
				callback.onLoaded(drawable, url);
				return drawable;
			}
			removeMemory(cacheKey);
			// Created on the calling thread, which therefore needs a Looper. Only a non-null
			// Bitmap reaches onLoaded, so a failed load never calls back.
			Handler myHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						Bitmap data = (Bitmap) msg.obj;
						if (data != null) {
							if (getMemory(cacheKey) == null) {
								if (px != 0) {
									data = BitmapUtils.roundCorners(data,
											DateFormatter.dpToPx(px));
								}
								putMemory(cacheKey, data);
							}
							callback.onLoaded(data, url);
						}
					} else {
						callback.onProgress(NumberUtils.parseIntOrDefault(
								msg.obj.toString(), 0));
					}
				}
			};
			// Even with autoLoad false, a task already running for the URL is joined; only
			// starting a new one is skipped.
			ImageTask task = findTask(url);
			if (task != null) {
				task.addListener(myHandler);
			} else {
				if (autoLoad) {
					ImageTask newTask = new ImageTask(url, width, height);
					newTask.addListener(myHandler);
					addTask(newTask);
					executor.execute(newTask);
				}
			}
			return null;
		}
		return null;
	}

	private void saveDrawable(Drawable drawable, String url) {
		try {
			storage.saveDrawable(drawable, toFileName(url));
		} catch (Exception e) {
			Logger.error("saveImageDrawable(Drawable drawable, String url)",
					e.toString());
		}
	}

	private void saveBytes(byte[] bytes, String url) {
		try {
			storage.saveBytes(bytes, toFileName(url));
		} catch (Exception e) {
			Logger.error("saveImageDrawable(byte[] bytes, String url)",
					e.toString());
		}
	}

	private void saveBitmap(Bitmap bmp, String url) {
		try {
			storage.saveBitmap(bmp, toFileName(url));
		} catch (Exception e) {
			Logger.error("saveImageDrawable(byte[] bytes, String url)",
					e.toString());
		}
	}

	@SuppressLint("NewApi")
	private void putMemory(String url, Bitmap drawables) {
		if (getMemory(url) == null && drawables != null) {
			this.memoryCache.put(url, drawables);
		}
	}

	private Bitmap getMemory(String url) {
		return this.memoryCache.get(url);
	}

	public void removeMemory(String url) {
		this.memoryCache.remove(url);
	}

	public static String toFileName(String url) {
		return DateFormatter.encodeName(url);
	}

	private void addTask(ImageTask task) {
		loaders.add(task);
		// The index holds at most 24 tasks, the pool's queue plus its threads; older entries
		// pushed out keep running but can no longer be joined.
		if (loaders.size() > QUEUE_CAPACITY + MAX_POOL_SIZE) {
			loaders.poll();
		}
	}

	private ImageTask findTask(String url) {
		for (ImageTask task : loaders) {
			if (task.getName().equals(url)) {
				return task;
			}
		}
		return null;
	}

	private void removeTask(ImageTask task) {
		loaders.remove(task);
	}

	public Bitmap display(final ImageView imageView, final String url, int px) {
		return display(imageView, url, px, true);
	}

	/**
	 * Tags the view with the URL and sets the bitmap only on a view still carrying that tag, found
	 * by findViewWithTag on the view itself. A recycled view retagged for another URL is therefore
	 * left alone. A memory hit is also returned directly.
	 */
	public Bitmap display(final ImageView imageView, final String url, int px,
			boolean autoLoad) {
		if (url != null && !url.equals("")) {
			imageView.setTag(url);
			return loadImage(url, imageView.getWidth(), imageView.getHeight(),
					px, new ImageCallback() {

						@Override
						public void onProgress(int idx) {
						}

						@Override
						public void onLoaded(Bitmap drawable,
								String drawableurl) {
							ImageView aiv = (ImageView) imageView
									.findViewWithTag(drawableurl);
							if (aiv != null) {
								if (drawable != null) {
									aiv.setImageBitmap(drawable);
								}
							}
						}
					});
		}
		return null;
	}

	class ImageTask extends Thread {

		public String url;
		public int width;
		public int height;
		public List<Handler> listeners;
		int retryCount = 0;

		public ImageTask() {
		}

		public ImageTask(String url, int width, int height) {
			this.url = url;
			this.width = width;
			this.height = height;
			this.setName(url);
			listeners = new CopyOnWriteArrayList<Handler>();
		}

		public void addListener(Handler h) {
			listeners.add(h);
		}

		@Override
		public void run() {
			// The disk copy is decoded and sampled to the requested size; the sizes come from the
			// view and are 0 before it has been laid out.
			Bitmap bitmap = storage.loadSampledBitmap(storage.getImageDir(),
					toFileName(url), width, height);
			if (bitmap == null) {
				Logger.info("taskimg", url);
				if (url != null && !url.trim().equals("")) {
					// retryCount lives on the task, so it counts attempts across the recursive run
					// calls below.
					retryCount++;
					try {
						URL pCon = new URL(url);
						HttpURLConnection connection = (HttpURLConnection) pCon
								.openConnection();
						// Connecting and reading each time out after 60 seconds.
						connection.setConnectTimeout(TIMEOUT_MS);
						connection.setReadTimeout(TIMEOUT_MS);
						connection.setRequestProperty("Connection", "Close");
						int filesize = connection.getContentLength();
						InputStream is = connection.getInputStream();
						try {
							byte[] data = new byte[4096];
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int total = 0;
							while (true) {
								int read = is.read(data);
								if (-1 == read) {
									break;
								}
								baos.write(data, 0, read);
								total += read;

								for (Handler h : listeners) {
									int percent = total * 100 / filesize;
									h.sendMessage(h.obtainMessage(1, percent));
								}
							}
							// The decoded bitmap is written to the disk cache under the encoded
							// URL before listeners are told.
							bitmap = BitmapUtils.toBitmap(baos.toByteArray());
							baos.close();
							is.close();
							connection.disconnect();
							saveBitmap(bitmap, url);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} catch (SocketException er) {
						er.printStackTrace();

						if (retryCount < 5) {
							run();
							return;
						}
					} catch (Exception e) {
					}
				}
			}

			// A result goes out only when a Bitmap was produced; a failure sends no what 0
			// message, so callers get no onLoaded.
			if (!isInterrupted() && bitmap != null) {
				for (Handler h : listeners) {
					h.sendMessage(h.obtainMessage(0, bitmap));
				}
			}

			removeTask(this);
		}
	}

}
