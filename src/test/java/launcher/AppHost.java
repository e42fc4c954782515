package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import api.ApiClient;
import api.ApiTaskManager;

import app.account.UserAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part for the app under Robolectric: the application comes from the manifest, its
 * bound service is created for real ({@link Runner}), url_host points at the server, and the
 * activities that the app starts are created, stacked, resumed and finished as the system would.
 * Permission requests are answered as a user tapping Allow. Each screen that shows is printed.
 */
public class AppHost {

	/** Settled: the main thread idle and the screen the same QUIET_MS, nothing due within SOON_MS; at most MAX_MS. */
	private static final long QUIET_MS = 1000, SOON_MS = 4000, MAX_MS = 8000;
	/** The picture that the device's gallery and crop hand back. */
	private static final File PICTURE = new File("stubs/server/stubserver/photo_purple.png");

	private final Application app = RuntimeEnvironment.getApplication();
	private final PrintStream out;
	private final List<Shown> stack = new ArrayList<Shown>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;
	/** The bound service of the last launched app, which may still hold an incoming channel. */
	private static Service lastService;
	private ShadowActivity.PermissionsRequest answered;
	private int toasts = ShadowToast.shownToastCount();
	private String printed = "";

	/** An activity on the stack, with the request code it was started for (or -1). */
	private static class Shown {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Shown(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	/** Robolectric, with bound services created and bound for real, as on a device. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
			System.setProperty("robolectric.bindRealServices", "true");
			super.beforeTest(sandbox, method, bootstrappedMethod);
		}

		@Override
		protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
			super.afterTest(method, bootstrappedMethod);
			System.clearProperty("robolectric.bindRealServices");
		}
	}

	/** serverUrl like "http://127.0.0.1:8080/", written where ManageActivity writes it. */
	public AppHost(String serverUrl, PrintStream out) {
		this.out = out;
		newProcess();
		new UserAccount(app).putString("url_host", serverUrl);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19); // 2 GB free
		escapeUrlsAsTheDevice();
		// the device's player: any stream loads, a minute long, no sound
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
	}

	/**
	 * Names go raw into the app's URLs (a crash report's upload: "crash-12月16日 04:22.cr"). A device's
	 * HTTP stack escapes what a URL can't hold (a space, Chinese) as UTF-8 %XX; the JVM's sends it raw
	 * and the request is refused, so here http URLs are escaped as on the device. One factory a JVM:
	 * set once.
	 */
	private static void escapeUrlsAsTheDevice() {
		try {
			final URL plain = new URL("http://127.0.0.1/"); // keeps the JVM's own http handler
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return !protocol.equals("http") ? null : new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL u) throws IOException {
							StringBuilder escaped = new StringBuilder();
							for (byte b : u.toString().getBytes("UTF-8")) {
								escaped.append(b > ' ' && b < 127 && b != '"' && b != '<' && b != '>' ? String.valueOf((char) b)
										: String.format("%%%02X", b & 0xff));
							}
							return new URL(plain, escaped.toString()).openConnection();
						}
					};
				}
			});
		} catch (Error | MalformedURLException e) {
			// set by an earlier test
		}
	}

	/**
	 * Tests share one JVM, and Robolectric renews the Android state only: the app's own
	 * process-wide state that the last test left (stores opened on its context, its server URL, its
	 * user) starts again here, as in a new process.
	 */
	private void newProcess() {
		if (lastService != null) {
			lastService.onDestroy(); // the last test's service: its channel closes with the process
			lastService = null;
		}
		try {
			for (String c : new String[] { "app.account.ImageCache", "app.account.ImageLoader",
					"app.account.FileCache", "app.account.FileLoader" }) {
				Field f = Class.forName(c).getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
			Field prefs = ApiClient.class.getDeclaredField("prefs");
			prefs.setAccessible(true);
			prefs.set(null, new UserAccount(app));
			ApiTaskManager.getInstance().reset();
			for (String name : new String[] { "cache", "account" }) {
				Field f = ApiTaskManager.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(ApiTaskManager.getInstance(), null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Starts the launcher activity and lets the app run until its screen settles. */
	public void launch() {
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Starts intent's activity first, as the launcher's or as the screen that the system restores
	 * in a new process: created before the app's service is bound, as on a device. Then lets the
	 * app run until its screen settles.
	 */
	public void launch(Intent intent) {
		open(intent, -1);
		settle(0);
		try {
			Field f = app.getClass().getDeclaredField("service");
			f.setAccessible(true);
			lastService = (Service) f.get(app);
		} catch (ReflectiveOperationException e) {
			lastService = null; // an application without the app's service
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Reads commands until quit or the end of input; prints the screen after each. */
	public void run(BufferedReader in) throws Exception {
		out.println("commands: tap <id|text>, hold <id|text>, type <id|hint> <text>, back, wait [seconds], screen, quit");
		String line;
		while (top() != null && (line = in.readLine()) != null && !line.trim().equals("quit")) {
			String shown = printed;
			try {
				settle(command(line.trim()));
			} catch (RuntimeException e) {
				out.println("! " + e);
			}
			print(printed == shown);
		}
		if (top() == null) {
			out.println("(the app has closed)");
		}
	}

	/** Carries out one command and lets the app run until its screen settles, as for a typed line. */
	public void act(String line) {
		settle(command(line));
	}

	/** From registration, logs a seed user in (password 123456) and closes the update offer. */
	public void logIn(String mobile) {
		for (String line : new String[] { "tap button_Login", "type username " + mobile, "type password 123456",
				"tap login", "back" }) {
			act(line);
		}
	}

	/** Logs a seed user in and opens the "我的" tab. */
	public void logInToSettings(String mobile) {
		logIn(mobile);
		act("tap 我的");
	}

	/** Carries out one command; returns how long the app must at least run on after it. */
	private long command(String line) {
		String[] w = line.split(" ", 3);
		if (w[0].equals("tap") && w.length > 1) {
			tap(find(line.substring(4).trim()));
		} else if (w[0].equals("hold") && w.length > 1) {
			hold(find(line.substring(5).trim()));
		} else if (w[0].equals("type") && w.length > 2) {
			((TextView) find(w[1])).setText(w[2]);
		} else if (w[0].equals("back")) {
			Dialog d = dialog();
			PopupWindow p = shadowOf(app).getLatestPopupWindow();
			if (p != null && p.isShowing()) {
				p.dismiss(); // a focusable popup takes the back key first
			} else if (d != null) {
				d.onBackPressed();
			} else {
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		} else if (w[0].equals("wait")) {
			return w.length > 1 ? Long.parseLong(w[1]) * 1000 : SOON_MS;
		} else if (w[0].equals("screen")) {
			printed = "";
		} else {
			out.println("? " + line);
		}
		return 0;
	}

	/** Lets the app run, its clock following real time, for minMs and then until it settles. */
	private void settle(long minMs) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long start = System.currentTimeMillis(), last = start, stable = start;
		String seen = null;
		while (top() != null) {
			long now = System.currentTimeMillis();
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
			last = now;
			boolean ran = !looper.isIdle();
			looper.idle();
			host();
			String s = top() == null ? "" : screen();
			if (ran || !s.equals(seen)) {
				seen = s;
				stable = now;
			}
			long next = looper.getNextScheduledTaskTime().toMillis();
			boolean due = next > 0 && next - SystemClock.uptimeMillis() < SOON_MS;
			if (now - start >= minMs + MAX_MS || now - start >= minMs && now - stable >= QUIET_MS && !due) {
				break;
			}
			sleep();
		}
	}

	/** The host's work: new activities, finished ones, permission requests, toasts. */
	private void host() {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			open(started.intent, started.requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).controller.get().isFinishing()) {
				close(i);
			}
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			start(service);
		}
		Activity top = top();
		ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
		if (request != null && request != answered) {
			answered = request;
			out.println("permission request " + Arrays.toString(request.requestedPermissions) + ": Allow");
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] grants = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
			top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
		}
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (top() != null) {
			animate(top().getWindow().getDecorView());
		}
	}

	/** The device's drawing of endless animations, which Robolectric leaves after their first frame. */
	private static void animate(View v) {
		Animation a = v.getAnimation();
		if (a != null && a.hasStarted() && !a.hasEnded() && a.getRepeatCount() == Animation.INFINITE) {
			a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			animate(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Hands a started service its intent, creating it when it is not running (or stopped itself). */
	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> s = services.get(name);
		if (s != null && shadowOf(s.get()).isStoppedBySelf()) {
			s.destroy();
			s = null;
		}
		try {
			if (s == null) {
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, s);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		s.get().onStartCommand(intent, 0, ++startId);
	}

	private void open(Intent intent, int requestCode) {
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			return; // the system's permission dialog: answered in host()
		}
		if (gallery(intent, requestCode)) {
			return;
		}
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
			out.println("(outside the app: " + intent + ")");
			return;
		}
		try {
			Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
			Activity below = top();
			if (below != null) {
				stack.get(stack.size() - 1).controller.pause();
			}
			stack.add(new Shown(Robolectric.buildActivity(type, intent).setup(), requestCode));
			if (below != null && !below.isFinishing()) {
				stack.get(stack.size() - 2).controller.stop();
			}
			print(false);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device's gallery and crop: a pick of an image (also through a chooser) or a crop, started
	 * for a result, is answered with RESULT_OK and the URI of {@link #PICTURE}.
	 */
	private boolean gallery(Intent intent, int requestCode) {
		Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction())
				? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
		String action = asked.getAction(), type = asked.getType();
		boolean pick = (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
				&& type != null && type.startsWith("image/");
		if (requestCode < 0 || !pick && !"com.android.camera.action.CROP".equals(action)) {
			return false;
		}
		Uri picture = Uri.fromFile(PICTURE.getAbsoluteFile());
		out.println("(" + (pick ? "gallery" : "crop") + ": handed back " + picture + ")");
		shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picture));
		return true;
	}

	/** Destroys a finished activity; when it was on top, hands its result on and resumes the one below. */
	private void close(int i) {
		Shown gone = stack.remove(i);
		Activity activity = gone.controller.get();
		gone.controller.close();
		if (i == stack.size() && i > 0) {
			Shown below = stack.get(i - 1);
			if (gone.requestCode >= 0) {
				shadowOf(below.controller.get()).receiveResult(activity.getIntent(),
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			below.controller.restart().resume();
			print(false);
		}
	}

	/** Prints the screen when it has changed, else, when told, that it is unchanged. */
	private void print(boolean always) {
		String s = top() == null ? "" : screen();
		if (!s.equals(printed)) {
			out.print(s);
			printed = s;
		} else if (always) {
			out.println("(screen unchanged)");
		}
	}

	/** The top activity's class and its visible texts, then a showing dialog's or popup's. */
	public String screen() {
		StringBuilder b = new StringBuilder("== " + top().getClass().getName() + "\n");
		texts(top().getWindow().getDecorView(), b);
		Dialog d = dialog();
		if (d != null) {
			b.append("-- dialog\n");
			texts(d.getWindow().getDecorView(), b);
		}
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		if (p != null && p.isShowing()) {
			b.append("-- popup\n");
			texts(p.getContentView(), b);
		}
		return b.toString();
	}

	private void texts(View v, StringBuilder b) {
		if (!v.isShown()) {
			return;
		}
		String id = id(v);
		if (v instanceof TextView && (id != null || ((TextView) v).length() > 0 || ((TextView) v).getHint() != null)) {
			TextView t = (TextView) v;
			b.append("  ").append(id == null ? "" : "#" + id + " ").append(t instanceof EditText ? "[" : "\"")
					.append(t.getText().toString().replace('\n', ' ')).append(t instanceof EditText ? "]" : "\"");
			if (t.getHint() != null && t.getText().length() == 0) {
				b.append(" (").append(t.getHint()).append(")");
			}
			b.append("\n");
		} else if (id != null && v.isClickable()) {
			b.append("  #").append(id).append(" (").append(v.getClass().getSimpleName()).append(")\n");
		} else if (v instanceof ImageView && v.isClickable()) {
			b.append("  (").append(unnamed(v)).append(")\n"); // e.g. a paper on the wish wall, by its tag
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), b);
			}
		}
	}

	/** An image without an id that takes taps: "ImageView", or "ImageView tag" when it carries a text tag. */
	private static String unnamed(View v) {
		return v.getClass().getSimpleName() + (v.getTag() instanceof String ? " " + v.getTag() : "");
	}

	private static String id(View v) {
		try {
			return v.getId() == View.NO_ID || v.getId() == 0 ? null : v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The latest dialog still showing over the top activity (a dialog over a dialog closes back to it). */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && c == top()) {
				return d;
			}
		}
		return null;
	}

	/** A visible view of the dialog or screen by id name, else by its text or hint. */
	private View find(String key) {
		Dialog d = dialog();
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		View v = p == null || !p.isShowing() ? null : find(p.getContentView(), key);
		v = v != null || d == null ? v : find(d.getWindow().getDecorView(), key);
		v = v != null ? v : find(top().getWindow().getDecorView(), key);
		if (v == null) {
			throw new IllegalArgumentException("no view " + key);
		}
		return v;
	}

	private View find(View v, String key) {
		if (!v.isShown()) {
			return null;
		}
		if (key.equals(id(v)) || v instanceof ImageView && id(v) == null && v.isClickable() && key.equals(unnamed(v))
				|| v instanceof TextView && (key.equals(((TextView) v).getText().toString().trim())
				|| ((TextView) v).getHint() != null && key.equals(((TextView) v).getHint().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view or its nearest clickable parent; inside a list, clicks the list's item. */
	private static void tap(View view) {
		for (View v = view; v != null; ) {
			ViewParent p = v.getParent();
			if (v.isClickable()) {
				v.performClick();
				return;
			}
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (p instanceof TabHost && ((TabHost) p).indexOfChild(v) > 0) {
				// Robolectric's TabHost holds the tabs' indicators after its layout, with no click listener
				((TabHost) p).setCurrentTab(((TabHost) p).indexOfChild(v) - 1);
				return;
			}
			v = p instanceof View ? (View) p : null;
		}
		view.performClick();
	}

	/** Long-presses the view or, inside a list, the list's item. */
	private static void hold(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
				}
				return;
			}
		}
		view.performLongClick();
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
