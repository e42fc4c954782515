// Stand-in for the app server's reply templates: fills a request's "format" from a record.
package stubserver;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {field} and {field t=pattern} take the record's value; &lt;name&gt;...&lt;/name&gt; repeats its body
 * once per item of the record's list (or once for an object); &lt;ThumbnailAtt&gt;...&lt;/ThumbnailAtt&gt;
 * turns a file key into its URL. A value is escaped once per quote level it sits in, so each
 * JSON parse of the nested strings gives it back unchanged.
 */
public class Template {

	private static final Pattern FIELD = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_]*)(\\s+t=([^}]*))?\\}");
	private static final Pattern TAG = Pattern.compile("<([A-Za-z][A-Za-z0-9_]*)>");

	private final String baseUrl;

	public Template(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** Fills the format once per record and joins the results with commas. */
	public String fillList(String format, List<JSONObject> records) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject r : records) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(fill(format, r));
		}
		return sb.toString();
	}

	public String fill(String format, JSONObject record) {
		return fill(format, record, new ArrayList<Character>());
	}

	private String fill(String tpl, JSONObject ctx, List<Character> quotes) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < tpl.length()) {
			char c = tpl.charAt(i);
			if (c == '<') {
				Matcher m = TAG.matcher(tpl);
				if (m.find(i) && m.start() == i) {
					String name = m.group(1);
					int end = closingTag(tpl, name, m.end());
					if (end >= 0) {
						String body = tpl.substring(m.end(), end);
						out.append(block(name, body, ctx, quotes));
						i = end + name.length() + 3;
						continue;
					}
				}
			} else if (c == '{') {
				Matcher m = FIELD.matcher(tpl);
				if (m.find(i) && m.start() == i) {
					out.append(escape(value(ctx, m.group(1), m.group(3)), quotes.size()));
					i = m.end();
					continue;
				}
			} else if (c == '\'' || c == '"') {
				if (!quotes.isEmpty() && quotes.get(quotes.size() - 1) == c) {
					quotes.remove(quotes.size() - 1);
				} else {
					quotes.add(c);
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private String block(String name, String body, JSONObject ctx, List<Character> quotes) {
		if (name.equals("ThumbnailAtt")) {
			String key = fill(body, ctx, new ArrayList<Character>());
			return key.length() == 0 ? "" : escape(fileUrl(key), quotes.size());
		}
		Object v = ctx.opt(name.toLowerCase());
		StringBuilder sb = new StringBuilder();
		if (v instanceof JSONArray) {
			JSONArray list = (JSONArray) v;
			for (int k = 0; k < list.length(); k++) {
				JSONObject item = list.optJSONObject(k);
				if (item != null) {
					sb.append(fill(body, item, new ArrayList<Character>(quotes)));
				}
			}
		} else if (v instanceof JSONObject) {
			sb.append(fill(body, (JSONObject) v, new ArrayList<Character>(quotes)));
		}
		return sb.toString();
	}

	/** Index of the "&lt;/name&gt;" that closes the tag opened before from, counting nested ones. */
	private static int closingTag(String tpl, String name, int from) {
		String open = "<" + name + ">", close = "</" + name + ">";
		int depth = 1, i = from;
		while (true) {
			int o = tpl.indexOf(open, i), c = tpl.indexOf(close, i);
			if (c < 0) {
				return -1;
			}
			if (o >= 0 && o < c) {
				depth++;
				i = o + open.length();
			} else {
				if (--depth == 0) {
					return c;
				}
				i = c + close.length();
			}
		}
	}

	public String base() {
		return baseUrl;
	}

	public String fileUrl(String key) {
		return key.startsWith("http") ? key : baseUrl + "img.ashx?key=" + key;
	}

	private static String value(JSONObject ctx, String field, String pattern) {
		Object v = ctx.opt(field.toLowerCase());
		if (v == null || v == JSONObject.NULL) {
			return "";
		}
		String s = String.valueOf(v);
		if (pattern == null || pattern.trim().length() == 0 || s.length() == 0) {
			return s;
		}
		pattern = pattern.trim();
		try {
			if (pattern.matches("[0#.,]+")) {
				return new DecimalFormat(pattern).format(Double.parseDouble(s));
			}
			return new SimpleDateFormat(pattern).format(Store.parseDate(s));
		} catch (Exception e) {
			return s;
		}
	}

	/** Escapes text for a JSON string nested depth levels deep. */
	static String escape(String s, int depth) {
		for (int d = 0; d < depth; d++) {
			StringBuilder sb = new StringBuilder();
			for (char c : s.toCharArray()) {
				switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			s = sb.toString();
		}
		return s;
	}
}
