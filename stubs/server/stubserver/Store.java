// Stand-in for the app server's data and methods (api.ashx), held in memory and seeded from seed.json.
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One method per api.ashx method name. A reply is plain text: a short number is a status code,
 * anything else is the record filled into the request's format. Billing answers unpaid: money
 * moves only out of a balance that a test set through StubServer.
 */
public class Store {

	static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
	static final String CARD_GOOD = "a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc";
	static final String VIP_GOOD = "42dbe655-0e10-4574-87fa-f49ee52d9ba1";
	static final int MALE = 384, FEMALE = 385;

	private final StubServer server;
	private final File dir;
	private final JSONObject seed;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, byte[]> tracks = new HashMap<String, byte[]>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final List<JSONObject> bottles = new ArrayList<JSONObject>();
	private final List<JSONObject> meets = new ArrayList<JSONObject>();
	private final List<JSONObject> packs = new ArrayList<JSONObject>();
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final Random random = new Random();
	private int nextId = 10001;

	public Store(StubServer server, File dir) throws Exception {
		this.server = server;
		this.dir = dir;
		seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), "UTF-8"));
		JSONObject f = seed.getJSONObject("files");
		for (Iterator<?> it = f.keys(); it.hasNext();) {
			String key = (String) it.next();
			files.put(key, Files.readAllBytes(new File(dir, f.getString(key)).toPath()));
		}
		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			u.put("logindate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			users.put(u.getString("username"), u);
			nextId = Math.max(nextId, u.getInt("userid") + 1);
		}
		addAll(bottles, seed.getJSONArray("bottles"));
		addAll(meets, seed.getJSONArray("meets"));
		for (JSONObject b : bottles) {
			b.put("time", now());
		}
		for (JSONObject m : meets) {
			m.put("dateline", now());
		}
	}

	// ---- calls from StubServer ----

	synchronized JSONObject user(String username) {
		return users.get(username);
	}

	synchronized byte[] file(String key) {
		return files.get(key);
	}

	synchronized String code(String mob) {
		return codes.get(mob);
	}

	synchronized void setField(String username, String field, Object value) throws Exception {
		users.get(username).put(field, value);
	}

	synchronized void setOwned(String username, String goodId, boolean owned) throws Exception {
		JSONObject u = users.get(username);
		removeGood(u, goodId);
		if (owned) {
			addGood(u, goodId, 1);
		}
	}

	synchronized void setAppVersion(int version) throws Exception {
		seed.getJSONObject("app").put("version", version);
	}

	synchronized void setConfig(String key, String value) throws Exception {
		seed.getJSONObject("config").put(key, value);
	}

	/**
	 * Runs one method for the caller me (null for the methods signed with a fixed key or by device)
	 * and returns the reply text.
	 */
	synchronized String call(String method, Map<String, String> p, JSONObject me, Template t) throws Exception {
		String format = p.get("format");
		if (method.equals("login")) {
			JSONObject u = byDevice(p.get("apikey"), p.get("ie"), p.get("is"));
			if (u == null) {
				return "-3";
			}
			u.put("logindate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			return t.fill(format, view(u, u));
		} else if (method.equals("SendCode")) {
			String mob = str(p, "mob");
			if (!mob.matches("1\\d{10}")) {
				return "0";
			}
			String code = String.valueOf(1000 + random.nextInt(9000));
			codes.put(mob, code);
			System.out.println("SMS code for " + mob + ": " + code);
			return "1";
		} else if (method.equals("regist")) {
			return regist(p, t);
		} else if (method.equals("getAcc")) {
			String acc = str(p, "acc");
			for (JSONObject u : users.values()) {
				if (acc.length() > 0 && str(p, "password").length() > 0 && (acc.equals(u.optString("mob")) || acc.equals(u.optString("account")))
						&& str(p, "password").equals(u.optString("accpw"))) {
					u.put("logindate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					return t.fill(format, view(u, u));
				}
			}
			return "-3";
		} else if (method.equals("track") || method.equals("click")) {
			return "1";
		} else if (method.equals("config")) {
			return seed.getJSONObject("config").toString();
		} else if (method.equals("getApp")) {
			JSONObject app = seed.getJSONObject("app");
			File f = new File(dir, app.getString("file"));
			JSONObject r = new JSONObject();
			r.put("version", app.getInt("version"));
			r.put("url", "download/" + f.getName());
			r.put("des", app.getString("des"));
			r.put("flag", "0");
			r.put("md5", md5(Files.readAllBytes(f.toPath())));
			return r.toString();
		} else if (method.equals("GetBottleWords")) {
			JSONArray w = seed.getJSONArray("words");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < w.length(); i++) {
				sb.append(i > 0 ? ";" : "").append(w.getString(i));
			}
			return sb.toString();
		} else if (method.equals("getGoodSet")) {
			List<JSONObject> sets = new ArrayList<JSONObject>();
			for (JSONObject s : list(seed.getJSONArray("goodsets"))) {
				if (s.getString("type").equals(str(p, "type"))) {
					sets.add(s);
				}
			}
			return t.fillList(format, sets);
		} else if (method.equals("getGoods")) {
			String cid = p.containsKey("cid") ? p.get("cid") : "1";
			List<JSONObject> goods = new ArrayList<JSONObject>();
			for (JSONObject g : list(seed.getJSONArray("goods"))) {
				if (g.getString("cid").equals(cid)) {
					goods.add(g);
				}
			}
			return t.fillList(format, goods);
		} else if (method.equals("GetList")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject a : list(seed.getJSONArray("articles"))) {
				if (a.getString("cid").equals(str(p, "cid"))) {
					found.add(article(a, t));
				}
			}
			return t.fillList(format, page(found, num(p, "pi", 1), num(p, "ps", 20)));
		} else if (method.equals("GetCon")) {
			for (JSONObject a : list(seed.getJSONArray("articles"))) {
				if (a.getString("id").equals(str(p, "id"))) {
					return t.fill(format, article(a, t));
				}
			}
			return "";
		}
		if (me == null) {
			return "9";
		}
		if (method.equals("setAcc")) {
			String acc = str(p, "username");
			for (JSONObject u : users.values()) {
				if (u != me && (acc.equals(u.optString("mob")) || acc.equals(u.optString("account")))) {
					return "2";
				}
			}
			me.put("account", acc);
			me.put("accpw", str(p, "password"));
			me.put("prostate", me.getInt("prostate") | 2);
			return "1";
		} else if (method.equals("logoff")) {
			if (!str(p, "accpw").equals(me.optString("accpw"))) {
				return "-3";
			}
			me.put("devices", new JSONArray());
			return "1";
		} else if (method.equals("getUserlist")) {
			return t.fillList(format, page(userList(me, p), num(p, "pageindex", 1), num(p, "pagesize", 24)));
		} else if (method.equals("getUserinfo")) {
			JSONObject u = users.get(str(p, "username"));
			if (num(p, "next", 0) == 1) {
				u = nextUser(me, u);
			}
			if (u == null) {
				return "";
			}
			if (u != me && format != null && format.contains("<Relate>")) {
				u.put("totalview", u.optInt("totalview") + 1);
				server.push(u.getString("username"), event(1, me, "#visit", new JSONObject()));
			}
			return format == null ? view(u, me).toString() : t.fill(format, view(u, me));
		} else if (method.equals("setUserinfo")) {
			String[] ints = { "height", "region", "native", "mar", "trade", "edu", "incom", "hous", "car", "blood",
					"part", "live", "trait", "hobby" };
			for (String k : ints) {
				if (p.containsKey(k)) {
					me.put(k, num(p, k, 0));
					me.put("prostate", me.getInt("prostate") | 1);
				}
			}
			for (String k : new String[] { "name", "birthday", "profile", "mob" }) {
				if (p.containsKey(k)) {
					me.put(k, p.get(k));
				}
			}
			return format == null ? "1" : t.fill(format, view(me, me));
		} else if (method.equals("setCond")) {
			JSONObject cond = me.getJSONObject("cond");
			for (String k : new String[] { "age1", "age2", "hei1", "hei2", "region", "native", "mar", "trade", "edu",
					"incom", "profile" }) {
				if (p.containsKey(k)) {
					cond.put(k, p.get(k));
				}
			}
			return format == null ? "1" : t.fill(format, view(me, me));
		} else if (method.equals("setUser")) {
			String ta = str(p, "username");
			if (!users.containsKey(ta)) {
				return "0";
			}
			int type = num(p, "type", -1);
			JSONArray set = me.getJSONArray(type == 0 || type == 2 ? "follows" : "blocks");
			remove(set, ta);
			if (type == 0 || type == 1) {
				set.put(ta);
			}
			return "1";
		} else if (method.equals("setTag")) {
			JSONObject ta = users.get(str(p, "username"));
			if (ta == null) {
				return "0";
			}
			String key = "tag" + num(p, "tag", 0);
			ta.getJSONObject("tags").put(key, ta.getJSONObject("tags").optInt(key) + 1);
			return "1";
		} else if (method.equals("setMsg")) {
			JSONObject r = new JSONObject();
			r.put("from", me.getString("username"));
			r.put("type", str(p, "type"));
			r.put("username", str(p, "username"));
			r.put("msg", str(p, "msg"));
			reports.add(r);
			System.out.println((str(p, "type").equals("0") ? "Report: " : "Feedback: ") + r);
			return "1";
		} else if (method.equals("delFile")) {
			String key = str(p, "key");
			if (key.equals("U" + me.getString("username"))) {
				me.put("prostate", me.getInt("prostate") & ~8);
			} else if (!remove(me.getJSONArray("alum"), key)) {
				return "0";
			}
			files.remove(key);
			return "1";
		} else if (method.equals("send")) {
			return send(me, p);
		} else if (method.equals("sendBottle")) {
			return sendBottle(me, str(p, "msg"));
		} else if (method.equals("getBottle")) {
			List<JSONObject> free = new ArrayList<JSONObject>();
			for (JSONObject b : bottles) {
				if (!b.has("picker") && !b.getString("from").equals(me.getString("username"))) {
					free.add(b);
				}
			}
			if (free.isEmpty()) {
				return "";
			}
			JSONObject b = free.get(random.nextInt(free.size()));
			b.put("picker", me.getString("username"));
			return bottleEvent(b).toString();
		} else if (method.equals("setBottle")) {
			for (JSONObject b : bottles) {
				if (b.getString("id").equals(str(p, "id")) && me.getString("username").equals(b.optString("picker"))) {
					b.put("accepted", true);
					return "1";
				}
			}
			return "0";
		} else if (method.equals("getUserGoods")) {
			return t.fillList(format, list(me.getJSONArray("goods")));
		} else if (method.equals("getfee")) {
			return String.valueOf(me.getInt("balance"));
		} else if (method.equals("pay")) {
			return pay(me, p, t);
		} else if (method.equals("setGift")) {
			return setGift(me, p);
		} else if (method.equals("BuyGoods")) {
			JSONObject g = good(str(p, "id"));
			if (g == null) {
				return "0";
			}
			if (!charge(me, g.getInt("shopprice"))) {
				return "3";
			}
			addGood(me, g.getString("contentid"), 1);
			return "1";
		} else if (method.equals("getMeets")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (int i = meets.size() - 1; i >= 0; i--) {
				JSONObject m = meets.get(i);
				boolean mine = m.getJSONObject("user").getString("username").equals(me.getString("username"))
						|| contains(m.getJSONArray("users"), me.getString("username"));
				if (mine == (num(p, "type", 0) == 0)) {
					found.add(meetView(m, me));
				}
			}
			return t.fillList(format, page(found, num(p, "pageindex", 1), num(p, "pagesize", 20)));
		} else if (method.equals("setMeet")) {
			JSONObject m = new JSONObject();
			m.put("id", String.valueOf(nextId++));
			m.put("dateline", now());
			m.put("subject", str(p, "subject"));
			m.put("meettime", str(p, "time"));
			m.put("fee", str(p, "fee"));
			m.put("plans", str(p, "plan"));
			m.put("user", brief(me));
			m.put("users", new JSONArray());
			m.put("unlocked", new JSONArray());
			meets.add(m);
			return t.fill(format, meetView(m, me));
		} else if (method.equals("addToMeet") || method.equals("buyMeet")) {
			JSONObject m = null;
			for (JSONObject x : meets) {
				if (x.getString("id").equals(str(p, "id"))) {
					m = x;
				}
			}
			if (m == null) {
				return "0";
			}
			if (method.equals("buyMeet")) {
				if (!charge(me, num(seed.getJSONObject("config"), "meetfee", 200))) {
					return "2";
				}
				m.getJSONArray("unlocked").put(me.getString("username"));
			} else if (!contains(m.getJSONArray("users"), me.getString("username"))) {
				m.getJSONArray("users").put(brief(me));
				JSONObject options = new JSONObject();
				options.put("meet", "1");
				server.push(m.getJSONObject("user").getString("username"), event(3, null,
						me.getString("name") + "响应了你的约会：" + m.getString("subject"), options));
			}
			return t.fill(format, meetView(m, me));
		} else if (method.equals("SetPack")) {
			JSONObject ta = users.get(p.containsKey("ta") ? p.get("ta") : str(p, "username"));
			int amount = num(p, "amount", 0);
			if (ta == null || amount <= 0) {
				return "0";
			}
			if (!charge(me, amount)) {
				return "3";
			}
			JSONObject pack = new JSONObject();
			pack.put("id", nextId);
			pack.put("redpackid", nextId++);
			pack.put("userid", me.getInt("userid"));
			pack.put("username", me.getString("username"));
			pack.put("name", me.getString("name"));
			pack.put("taid", ta.getInt("userid"));
			pack.put("taname", ta.getString("username"));
			pack.put("tname", ta.getString("name"));
			pack.put("amount", amount);
			pack.put("title", str(p, "title"));
			pack.put("state", 0);
			pack.put("createtime", now());
			packs.add(pack);
			return format == null ? pack.toString() : t.fill(format, pack);
		} else if (method.equals("OpenPack")) {
			for (JSONObject pack : packs) {
				if (pack.optString("id").equals(str(p, "id")) && pack.getString("taname").equals(me.getString("username"))) {
					if (pack.getInt("state") == 0) {
						if (System.currentTimeMillis() - parseDate(pack.getString("createtime")).getTime() > 24 * 3600 * 1000L) {
							pack.put("state", 2);
						} else {
							pack.put("state", 1);
							me.put("balance", me.getInt("balance") + pack.getInt("amount"));
						}
					}
					return format == null ? pack.toString() : t.fill(format, pack);
				}
			}
			return "0";
		}
		return "0";
	}

	/** Keeps a file sent with "track" (a crash report or the log) under its file name. */
	synchronized String track(Map<String, String> p, byte[] data) {
		tracks.put(str(p, "filename"), data);
		System.out.println("Track: " + str(p, "filename") + " (type " + str(p, "type") + ", " + data.length + " bytes)");
		return "1";
	}

	synchronized byte[] tracked(String filename) {
		return tracks.get(filename);
	}

	/** Stores an upload and returns its key: "U" + username for an avatar (type 11), else a new key. */
	synchronized String upload(JSONObject me, Map<String, String> p, byte[] data) throws Exception {
		String key;
		if (p.get("type") != null && p.get("type").equals("11")) {
			key = "U" + me.getString("username");
			me.put("prostate", me.getInt("prostate") | 8);
		} else {
			key = "F" + nextId++;
			if (p.get("type") != null && p.get("type").equals("13")) {
				me.getJSONArray("alum").put(new JSONObject().put("item", key));
			}
		}
		files.put(key, data);
		return key;
	}

	// ---- methods ----

	private String regist(Map<String, String> p, Template t) throws Exception {
		String mob = str(p, "mob");
		if (mob.length() > 0) {
			for (JSONObject u : users.values()) {
				if (mob.equals(u.optString("mob")) || mob.equals(u.optString("account"))) {
					return "3";
				}
			}
			if (!str(p, "code").equals(codes.get(mob))) {
				return "2";
			}
			codes.remove(mob);
		}
		String[] devices = { str(p, "username"), str(p, "ie"), str(p, "is") };
		for (JSONObject u : users.values()) {
			for (String d : devices) {
				remove(u.getJSONArray("devices"), d);
			}
		}
		int id = nextId++;
		JSONObject u = new JSONObject();
		u.put("userid", id);
		u.put("username", "u" + id);
		u.put("name", "u" + id);
		u.put("sex", num(p, "sex", MALE));
		u.put("birthday", (Calendar.getInstance().get(Calendar.YEAR) - num(p, "age", 22)) + "-01-01");
		u.put("mob", mob);
		u.put("accpw", str(p, "accpw"));
		u.put("appid", str(p, "appid"));
		u.put("groupid", 0);
		u.put("prostate", 0);
		u.put("balance", 0);
		u.put("card", false);
		u.put("isvip", false);
		u.put("totalview", 0);
		u.put("logindate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		JSONArray bound = new JSONArray();
		for (String d : devices) {
			if (d.length() > 0) {
				bound.put(d);
			}
		}
		u.put("devices", bound);
		for (String k : new String[] { "cond", "tags" }) {
			u.put(k, new JSONObject());
		}
		for (String k : new String[] { "alum", "gifts", "goods", "follows", "blocks" }) {
			u.put(k, new JSONArray());
		}
		users.put(u.getString("username"), u);
		return t.fill(p.get("format"), view(u, u));
	}

	private String send(JSONObject me, Map<String, String> p) throws Exception {
		String target = p.containsKey("target") ? p.get("target") : str(p, "username");
		String msg = str(p, "msg");
		JSONObject options = new JSONObject(p.containsKey("options") ? p.get("options") : "{}");
		if (target.startsWith("#")) {
			if (!me.getBoolean("isvip")) {
				return "2";
			}
			options.put("room", target.substring(1));
			options.put("top", str(p, "top").equals("1") ? "1" : "0");
			JSONObject e = event(6, me, msg, options);
			for (String name : server.connected()) {
				if (!name.equals(me.getString("username"))) {
					server.push(name, e);
				}
			}
			return "1";
		}
		JSONObject ta = users.get(target);
		if (ta == null) {
			return "0";
		}
		JSONObject e = event(0, me, msg, options);
		if (p.containsKey("tag")) {
			e.put("tag", p.get("tag"));
		} else if (ta.getInt("sex") == MALE && !ta.getBoolean("card") && !ta.getBoolean("isvip")
				&& !contains(list(ta, "unlocks"), me.getString("username"))) {
			// a man without a card or VIP sees a locked row until he buys one or sends the sender a gift
			e.put("tag", new JSONObject().put("type", "2").put("msg", "收到一条新消息，开通看信卡后查看").toString());
		}
		if (p.containsKey("parts")) {
			e.put("parts", p.get("parts"));
		}
		JSONObject log = new JSONObject();
		log.put("from", me.getString("username"));
		log.put("to", target);
		log.put("time", now());
		messages.add(log);
		if (!contains(ta.getJSONArray("blocks"), me.getString("username"))) {
			server.push(target, e);
		}
		return "1";
	}

	private String sendBottle(JSONObject me, String msg) throws Exception {
		if (msg.trim().length() == 0) {
			return "B0";
		}
		JSONArray banned = seed.getJSONArray("banned");
		for (int i = 0; i < banned.length(); i++) {
			if (msg.toLowerCase().contains(banned.getString(i).toLowerCase())) {
				return "B-1";
			}
		}
		JSONObject b = new JSONObject();
		b.put("id", String.valueOf(nextId++));
		b.put("from", me.getString("username"));
		b.put("msg", msg);
		b.put("time", now());
		bottles.add(b);
		for (String name : server.connected()) {
			JSONObject u = users.get(name);
			if (u != null && u != me && u.getInt("sex") != me.getInt("sex")) {
				b.put("picker", name);
				server.push(name, bottleEvent(b));
				break;
			}
		}
		return "B" + b.getString("id");
	}

	private String pay(JSONObject me, Map<String, String> p, Template t) throws Exception {
		JSONObject order = new JSONObject();
		order.put("id", String.valueOf(nextId++));
		order.put("username", me.getString("username"));
		order.put("type", str(p, "type"));
		order.put("amt", str(p, "amt"));
		order.put("gid", str(p, "gid"));
		order.put("state", "unpaid");
		orders.add(order);
		System.out.println("Order (unpaid): " + order);
		String type = str(p, "type");
		if (type.equals("9")) {
			return "out_trade_no=" + order.getString("id") + "&total_amount=" + order.getString("amt")
					+ "&notify_url=" + t.base() + "pay/notify";
		} else if (type.equals("7")) {
			JSONObject wx = new JSONObject();
			wx.put("prepayid", order.getString("id"));
			wx.put("noncestr", Long.toHexString(random.nextLong()));
			wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			wx.put("package", "Sign=WXPay");
			return wx.toString();
		}
		server.push(me.getString("username"), event(3, null, "订单" + order.getString("id") + "未支付，充值未到账", new JSONObject()));
		return "1";
	}

	private String setGift(JSONObject me, Map<String, String> p) throws Exception {
		JSONObject ta = users.get(str(p, "username"));
		JSONObject g = good(str(p, "goodid"));
		int qty = Math.max(1, num(p, "qty", 1));
		if (ta == null || g == null) {
			return "0";
		}
		if (num(p, "buy", 0) == 1) {
			if (!charge(me, g.getInt("shopprice") * qty)) {
				return "3";
			}
		} else {
			JSONObject owned = ownedGood(me, g.getString("contentid"));
			if (owned == null || owned.getInt("deposit") < qty) {
				return "2";
			}
			owned.put("deposit", owned.getInt("deposit") - qty);
		}
		if (!contains(list(me, "unlocks"), ta.getString("username"))) {
			list(me, "unlocks").put(ta.getString("username"));
		}
		JSONArray gifts = ta.getJSONArray("gifts");
		for (int i = 0; i < gifts.length(); i++) {
			JSONObject gift = gifts.getJSONObject(i);
			if (gift.getJSONObject("good").getString("contentid").equals(g.getString("contentid"))) {
				gift.put("qty", gift.getInt("qty") + qty);
				return "1";
			}
		}
		gifts.put(new JSONObject().put("qty", qty).put("good", g));
		return "1";
	}

	// ---- helpers ----

	private List<JSONObject> userList(JSONObject me, Map<String, String> p) throws Exception {
		String name = me.getString("username");
		int sty = num(p, "sty", 1);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject u : users.values()) {
			String un = u.getString("username");
			boolean keep;
			if (sty == 3) {
				keep = contains(me.getJSONArray("follows"), un);
			} else if (sty == 4) {
				keep = contains(u.getJSONArray("follows"), name);
			} else {
				keep = u != me && !contains(me.getJSONArray("blocks"), un) && u.getInt("sex") != me.getInt("sex");
			}
			int age = Calendar.getInstance().get(Calendar.YEAR) - num(u, "birthday", 0) / 10000;
			keep = keep && inRange(age, num(p, "age1", 0), num(p, "age2", 0))
					&& inRange(u.optInt("height"), num(p, "hei1", 0), num(p, "hei2", 0));
			for (String k : new String[] { "region", "edu", "mar", "incom" }) {
				keep = keep && (num(p, k, 0) <= 0 || u.optInt(k) == num(p, k, 0));
			}
			if (keep) {
				found.add(u);
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("logindate").compareTo(a.optString("logindate"));
			}
		});
		List<JSONObject> views = new ArrayList<JSONObject>();
		for (JSONObject u : found) {
			views.add(view(u, me));
		}
		return views;
	}

	/** The next user of the other sex after current, by user id, wrapping round. */
	private JSONObject nextUser(JSONObject me, JSONObject current) throws Exception {
		JSONObject first = null, next = null;
		int from = current == null ? 0 : current.getInt("userid");
		for (JSONObject u : users.values()) {
			if (u == me || u.getInt("sex") == me.getInt("sex")) {
				continue;
			}
			if (first == null || u.getInt("userid") < first.getInt("userid")) {
				first = u;
			}
			if (u.getInt("userid") > from && (next == null || u.getInt("userid") < next.getInt("userid"))) {
				next = u;
			}
		}
		return next != null ? next : first;
	}

	/** The user as viewer sees it: the stored fields plus the relation and today's counters. */
	private JSONObject view(JSONObject u, JSONObject viewer) throws Exception {
		JSONObject v = copy(u);
		v.remove("accpw");
		v.remove("devices");
		String un = u.getString("username"), vn = viewer.getString("username");
		int msgs = 0, sent = 0;
		String today = now().substring(0, 10);
		for (JSONObject m : messages) {
			if (m.getString("from").equals(un) && m.getString("to").equals(vn)) {
				msgs++;
			}
			if (m.getString("from").equals(un) && m.getString("time").startsWith(today)) {
				sent++;
			}
		}
		JSONObject relate = new JSONObject();
		relate.put("fav", contains(viewer.getJSONArray("follows"), un) ? 1 : 0);
		relate.put("denys", contains(viewer.getJSONArray("blocks"), un) ? 1 : 0);
		relate.put("msgs", msgs);
		v.put("relate", relate);
		v.put("counter", new JSONObject().put("count4", sent));
		JSONObject tags = copy(u.getJSONObject("tags"));
		for (int i = 0; i < 22; i++) {
			tags.put("tag" + i, tags.optInt("tag" + i));
		}
		v.put("tags", tags);
		return v;
	}

	private JSONObject meetView(JSONObject m, JSONObject viewer) throws Exception {
		JSONObject v = copy(m);
		String vn = viewer.getString("username");
		v.put("state", m.getJSONObject("user").getString("username").equals(vn) || contains(m.getJSONArray("users"), vn)
				|| contains(m.getJSONArray("unlocked"), vn) ? 1 : 0);
		return v;
	}

	/** An article with its picture and file keys turned into the URLs that DetailActivity loads. */
	private JSONObject article(JSONObject a, Template t) throws Exception {
		JSONObject v = copy(a);
		v.put("titleimage", t.fileUrl(a.getString("titleimage")));
		JSONArray atts = new JSONArray();
		for (JSONObject att : list(a.getJSONArray("attarray"))) {
			atts.put(copy(att).put("filepath", t.fileUrl(att.getString("filepath"))));
		}
		v.put("attarray", atts);
		return v;
	}

	private JSONObject event(int type, JSONObject from, String msg, JSONObject options) throws Exception {
		JSONObject e = new JSONObject();
		e.put("msgtype", type);
		e.put("taname", from == null ? "admin" : from.getString("username"));
		e.put("name", from == null ? "admin" : from.getString("name"));
		e.put("msg", msg);
		e.put("sendtime", now());
		e.put("options", options.toString());
		e.put("tag", "{}");
		e.put("parts", "");
		e.put("sex", from == null ? 0 : from.getInt("sex"));
		return e;
	}

	private JSONObject bottleEvent(JSONObject b) throws Exception {
		JSONObject from = users.get(b.getString("from"));
		JSONObject e = event(2, from, b.getString("msg"), new JSONObject().put("id", "B" + b.getString("id")));
		e.put("sendtime", b.getString("time"));
		e.put("tag", new JSONObject().put("type", "0").put("msg", from.getString("name")).toString());
		return e;
	}

	private static JSONObject brief(JSONObject u) throws Exception {
		return new JSONObject().put("username", u.getString("username")).put("name", u.getString("name"));
	}

	private JSONObject good(String contentId) throws Exception {
		for (JSONObject g : list(seed.getJSONArray("goods"))) {
			if (g.getString("contentid").equals(contentId)) {
				return g;
			}
		}
		return null;
	}

	private JSONObject ownedGood(JSONObject u, String goodId) throws Exception {
		for (JSONObject o : list(u.getJSONArray("goods"))) {
			if (o.getString("goodid").equals(goodId)) {
				return o;
			}
		}
		return null;
	}

	private void addGood(JSONObject u, String goodId, int qty) throws Exception {
		JSONObject o = ownedGood(u, goodId);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 30);
		if (o == null) {
			o = new JSONObject().put("goodid", goodId).put("good", good(goodId)).put("deposit", 0);
			u.getJSONArray("goods").put(o);
		}
		o.put("deposit", o.getInt("deposit") + qty);
		o.put("expiredate", new SimpleDateFormat(DATE_PATTERN).format(c.getTime()));
	}

	private void removeGood(JSONObject u, String goodId) throws Exception {
		JSONArray goods = u.getJSONArray("goods"), kept = new JSONArray();
		for (int i = 0; i < goods.length(); i++) {
			if (!goods.getJSONObject(i).getString("goodid").equals(goodId)) {
				kept.put(goods.getJSONObject(i));
			}
		}
		u.put("goods", kept);
	}

	/** Takes amount from the balance when it covers it. */
	private static boolean charge(JSONObject u, int amount) throws Exception {
		if (u.getInt("balance") < amount) {
			return false;
		}
		u.put("balance", u.getInt("balance") - amount);
		return true;
	}

	private JSONObject byDevice(String... ids) throws Exception {
		for (JSONObject u : users.values()) {
			for (String id : ids) {
				if (id != null && id.length() > 0 && contains(u.getJSONArray("devices"), id)) {
					return u;
				}
			}
		}
		return null;
	}

	private static boolean inRange(int v, int min, int max) {
		return (min <= 0 || v >= min) && (max <= 0 || v <= max);
	}

	private static <T> List<T> page(List<T> all, int index, int size) {
		int from = Math.max(0, (index - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	/** The user's array under key, made empty when missing. */
	private static JSONArray list(JSONObject u, String key) throws Exception {
		if (u.optJSONArray(key) == null) {
			u.put(key, new JSONArray());
		}
		return u.getJSONArray(key);
	}

	private static void addAll(List<JSONObject> to, JSONArray a) throws Exception {
		to.addAll(list(a));
	}

	/** True when the array holds the string, or an object whose username is it. */
	private static boolean contains(JSONArray a, String s) {
		for (int i = 0; i < a.length(); i++) {
			Object o = a.opt(i);
			if (s.equals(o) || (o instanceof JSONObject && s.equals(((JSONObject) o).optString("username")))) {
				return true;
			}
		}
		return false;
	}

	/** Removes the string, or the object whose item is it; true when one was there. */
	private static boolean remove(JSONArray a, String s) throws Exception {
		JSONArray kept = new JSONArray();
		boolean found = false;
		for (int i = 0; i < a.length(); i++) {
			Object o = a.opt(i);
			if (s.equals(o) || (o instanceof JSONObject && s.equals(((JSONObject) o).optString("item")))) {
				found = true;
			} else {
				kept.put(o);
			}
		}
		while (a.length() > 0) {
			a.remove(a.length() - 1);
		}
		for (int i = 0; i < kept.length(); i++) {
			a.put(kept.get(i));
		}
		return found;
	}

	private static JSONObject copy(JSONObject o) throws Exception {
		JSONObject c = new JSONObject();
		for (Iterator<?> it = o.keys(); it.hasNext();) {
			String k = (String) it.next();
			c.put(k, o.get(k));
		}
		return c;
	}

	private static String str(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** The field's digits as a number ("2001-05-12" gives 20010512), or def. */
	private static int num(JSONObject o, String key, int def) {
		try {
			return Integer.parseInt(o.getString(key).replaceAll("\\D", ""));
		} catch (Exception e) {
			return def;
		}
	}

	static String now() {
		return new SimpleDateFormat(DATE_PATTERN).format(new Date());
	}

	static Date parseDate(String s) throws Exception {
		if (s.matches("\\d{9,}")) {
			return new Date(Long.parseLong(s));
		}
		for (String f : new String[] { DATE_PATTERN, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd" }) {
			try {
				return new SimpleDateFormat(f).parse(s);
			} catch (Exception e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException(s);
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
