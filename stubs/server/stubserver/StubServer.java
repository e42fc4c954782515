// Stand-in for the app's server: api.ashx and img.ashx over HTTP, and the incoming-message channel.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Start with start(httpPort) or from the command line with the HTTP port (and optionally the
 * channel port, default 30463). Requests are signed as SignedParams signs them: the body (or, for
 * uploads, the query string) ends in "&amp;sig=md5(pairs + md5(secret))", the secret being the
 * apikey for the fixed keys and its first 5 characters otherwise. The channel takes one signed
 * "connect" line and then writes one ServerMessage JSON object per line for that user.
 */
public class StubServer {

	public static final int CHANNEL_PORT = 30463;
	private static final List<String> FIXED_KEYS = Arrays.asList("regist", "account", "SendCode", "track");
	private static final List<String> OPEN_METHODS = Arrays.asList("login", "regist", "SendCode", "getAcc", "track",
			"config", "getApp", "GetBottleWords", "getGoodSet", "getGoods", "GetList", "GetCon", "click");

	private final File dir;
	private final Store store;
	private HttpServer http;
	private ServerSocket channel;
	private ExecutorService pool;
	private final Map<String, List<PrintWriter>> connections = new HashMap<String, List<PrintWriter>>();
	private final Map<String, List<String>> pending = new HashMap<String, List<String>>();
	private final List<Socket> sockets = new ArrayList<Socket>();

	private StubServer() throws Exception {
		dir = new File(System.getProperty("stubserver.dir", "stubs/server/stubserver"));
		store = new Store(this, dir);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int channelPort = args.length > 1 ? Integer.parseInt(args[1]) : CHANNEL_PORT;
		start(port, channelPort);
		System.out.println("Stub server: http://localhost:" + port + "/api.ashx, channel port " + channelPort);
	}

	public static StubServer start(int httpPort) throws Exception {
		return start(httpPort, CHANNEL_PORT);
	}

	public static StubServer start(int httpPort, int channelPort) throws Exception {
		final StubServer s = new StubServer();
		s.pool = Executors.newCachedThreadPool();
		s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		s.http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				s.handle(ex);
			}
		});
		s.http.setExecutor(s.pool);
		s.http.start();
		s.channel = new ServerSocket(channelPort);
		s.pool.execute(new Runnable() {
			@Override
			public void run() {
				s.acceptLoop();
			}
		});
		return s;
	}

	public void stop() {
		http.stop(0);
		try {
			channel.close();
			synchronized (connections) {
				for (Socket socket : sockets) {
					socket.close();
				}
			}
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	// ---- test-only calls: the only way money, a card or VIP reaches a user ----

	public void setBalance(String username, int balance) throws Exception {
		store.setField(username, "balance", balance);
	}

	public void setCard(String username, boolean card) throws Exception {
		store.setField(username, "card", card);
		store.setOwned(username, Store.CARD_GOOD, card);
		push(username, admin("card"));
	}

	public void setVip(String username, boolean vip) throws Exception {
		store.setField(username, "isvip", vip);
		store.setOwned(username, Store.VIP_GOOD, vip);
		push(username, admin("vip"));
	}

	/** The last code SendCode printed for this number, or null. */
	public String getLastCode(String mobile) {
		return store.code(mobile);
	}

	public void setAppVersion(int version) throws Exception {
		store.setAppVersion(version);
	}

	/** The file last sent with "track" under this name, or null. */
	public byte[] getTracked(String filename) {
		return store.tracked(filename);
	}

	/** Sets one value that "config" answers, e.g. sendsty 3: every wish is picked from GetBottleWords. */
	public void setConfig(String key, String value) throws Exception {
		store.setConfig(key, value);
	}

	private static JSONObject admin(String option) throws Exception {
		JSONObject e = new JSONObject();
		e.put("msgtype", 3);
		e.put("taname", "admin");
		e.put("name", "admin");
		e.put("msg", option.equals("vip") ? "VIP会员已开通" : "看信卡已开通");
		e.put("sendtime", Store.now());
		e.put("options", new JSONObject().put(option, "1").toString());
		e.put("tag", "{}");
		e.put("parts", "");
		e.put("sex", 0);
		return e;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			Template t = new Template("http://" + ex.getRequestHeaders().getFirst("Host") + "/");
			if (path.endsWith("/api.ashx")) {
				String reply = "ok";
				if (ex.getRequestMethod().equals("POST")) {
					byte[] body = readAll(ex.getRequestBody());
					String ct = ex.getRequestHeaders().getFirst("Content-Type");
					if (ct != null && ct.startsWith("multipart/")) {
						// the device's HTTP stack escapes what a URL can't hold (a space, Chinese): read it decoded
						reply = api(ex.getRequestURI().getQuery(), multipart(body, ct.substring(ct.indexOf("boundary=") + 9)), t);
					} else {
						reply = api(new String(body, "UTF-8"), null, t);
					}
				}
				out = reply.getBytes("UTF-8");
			} else if (path.endsWith("/img.ashx") || path.contains("/upload/")) {
				String key = path.contains("/upload/") ? path.substring(path.indexOf("/upload/") + 8) : param(query, "key");
				out = key == null ? null : store.file(key.split("&")[0]);
			} else if (path.startsWith("/download/")) {
				File f = new File(dir, path.substring(10));
				out = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			} else if (path.equals("/web/help.html")) {
				out = Files.readAllBytes(new File(dir, "help.html").toPath());
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			} else {
				out = null;
			}
			if (out == null) {
				status = 404;
				out = new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = new byte[0];
		}
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Checks the signature of signed, runs its method and returns the reply. */
	private String api(String signed, byte[] upload, Template t) throws Exception {
		Map<String, String> p = parse(signed);
		if (p == null) {
			return "9";
		}
		JSONObject me = store.user(p.get("apikey"));
		String method = p.containsKey("method") ? p.get("method") : "";
		if (upload != null) {
			return method.equals("track") ? store.track(p, upload) : me == null ? "9" : store.upload(me, p, upload);
		}
		if (me == null && !OPEN_METHODS.contains(method)) {
			return "9";
		}
		return store.call(method, p, me, t);
	}

	/**
	 * Splits "k=v&amp;...&amp;sig=x" into its pairs, "(x)" back to "+", or null when the signature is
	 * wrong. Values are sent raw, so a piece that doesn't start with a key belongs to the value
	 * before it.
	 */
	static Map<String, String> parse(String signed) throws Exception {
		int s = signed == null ? -1 : signed.lastIndexOf("&sig=");
		if (s < 0) {
			return null;
		}
		String pairs = signed.substring(0, s);
		Map<String, String> p = new LinkedHashMap<String, String>();
		String last = null;
		for (String piece : pairs.split("&", -1)) {
			int eq = piece.indexOf('=');
			if (eq >= 0 && piece.substring(0, eq).matches("[a-z0-9_]*")) {
				last = piece.substring(0, eq);
				p.put(last, piece.substring(eq + 1));
			} else if (last != null) {
				p.put(last, p.get(last) + "&" + piece);
			}
		}
		String key = p.containsKey("apikey") ? p.get("apikey") : "";
		String secret = FIXED_KEYS.contains(key) || key.length() < 5 ? key : key.substring(0, 5);
		if (!md5(pairs + md5(secret)).equals(signed.substring(s + 5).trim())) {
			return null;
		}
		for (Map.Entry<String, String> e : p.entrySet()) {
			e.setValue(e.getValue().replace("(x)", "+"));
		}
		return p;
	}

	private static byte[] multipart(byte[] body, String boundary) throws Exception {
		String s = new String(body, "ISO-8859-1");
		int start = s.indexOf("\r\n\r\n") + 4;
		int end = s.indexOf("\r\n--" + boundary, start);
		return s.substring(start, end < 0 ? s.length() : end).getBytes("ISO-8859-1");
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String piece : query.split("&")) {
				if (piece.startsWith(name + "=")) {
					return piece.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static String md5(String value) throws Exception {
		return Store.md5(value.getBytes("UTF-8"));
	}

	// ---- channel ----

	private void acceptLoop() {
		while (!channel.isClosed()) {
			try {
				final Socket socket = channel.accept();
				pool.execute(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		String user = null;
		PrintWriter w = null;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Map<String, String> p = parse(r.readLine());
			if (p == null || !"connect".equals(p.get("method")) || store.user(p.get("apikey")) == null) {
				socket.close();
				return;
			}
			user = p.get("apikey");
			w = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			synchronized (connections) {
				sockets.add(socket);
				if (!connections.containsKey(user)) {
					connections.put(user, new ArrayList<PrintWriter>());
				}
				connections.get(user).add(w);
				List<String> queued = pending.remove(user);
				if (queued != null) {
					for (String line : queued) {
						w.print(line + "\n");
					}
					w.flush();
				}
			}
			while (r.readLine() != null) {
				// the app writes nothing more; reading notices the close
			}
		} catch (Exception e) {
			// connection dropped
		} finally {
			synchronized (connections) {
				sockets.remove(socket);
				if (user != null) {
					connections.get(user).remove(w);
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Writes the event to each of the user's connections, or keeps it until the user connects. */
	void push(String username, JSONObject event) {
		String line = event.toString();
		synchronized (connections) {
			List<PrintWriter> ws = connections.get(username);
			if (ws == null || ws.isEmpty()) {
				if (!pending.containsKey(username)) {
					pending.put(username, new ArrayList<String>());
				}
				pending.get(username).add(line);
				return;
			}
			for (PrintWriter w : ws) {
				w.print(line + "\n");
				w.flush();
			}
		}
	}

	/** Users with an open channel connection. */
	List<String> connected() {
		List<String> names = new ArrayList<String>();
		synchronized (connections) {
			for (Map.Entry<String, List<PrintWriter>> e : connections.entrySet()) {
				if (!e.getValue().isEmpty()) {
					names.add(e.getKey());
				}
			}
		}
		return names;
	}
}
