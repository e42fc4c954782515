/*
 * Turns a JSON object into a flat map from lowercased keys to string values, with typed getters
 * that fall back to fixed defaults instead of throwing. Subclasses expose named fields through
 * these getters. Nested objects and arrays stay as JSON text, so callers parse them again into
 * another model. parseArray turns array text, or a comma-terminated run of objects, into instances
 * through a JsonCreator. toString returns the JSON the object was built from.
 */
package app.model;

import android.text.TextUtils;

import util.NumberUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonModel {
	/**
	 * Keys are lowercased both on store and on lookup, so every getter ignores key case.
	 */
	private Map<String, String> values = new HashMap<String, String>();
	/**
	 * Stays null when the string constructor gets empty or invalid input.
	 */
	private String json;
	
	static JsonCreator<JsonItem> factory = new JsonCreator<JsonItem>() {
		@Override
		public JsonItem create(JSONObject jo) {
			return build(jo);
		}
		
		public JsonItem build(JSONObject jo) {
			return new JsonItem(jo);
		}
	}; 
	public static List<JsonItem> parseDataList(String json) {
		return parseArray(json, factory);
	}
	
	public interface JsonCreator<T extends Object> {
		public T create(JSONObject jo);
	}
	
	/**
	 * For example, "{'a':1},{'a':2}," loses its one trailing comma, is wrapped as "[...]" and
	 * yields two items. On a JSONException the list is returned as filled so far, so the result is
	 * never null but may be partial.
	 */
	public static <T> List<T> parseArray(String json, JsonCreator<T> creator) {
		List<T> list = new LinkedList<T>();
		try {
			if (json.endsWith(",")) {
				json = json.substring(0, json.length() - 1);
			}
			if (!json.startsWith("[")) {
				json = "[" + json + "]";
			}
			
			JSONArray ja = new JSONArray(json);
			for (int i = 0; i < ja.length(); i++) {
				list.add(creator.create(ja.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Values are stored as their toString form, so put("state", 3) is later read back by getInt as
	 * 3.
	 */
	public void put(String name, Object value) {
		values.put(name.toLowerCase(), value.toString());
	}
	
	/**
	 * Returns -1 both for a missing key and for a value that is not a whole number, such as "1.5";
	 * callers cannot tell these cases from a stored -1.
	 */
	public int getInt(String name) {
		name = name.toLowerCase();
		if (!values.containsKey(name)) {
			return -1;
		}
		
		try {
			return Integer.parseInt(values.get(name));
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Unlike getInt, a missing key falls back to 0, and 0 is also the default passed to
	 * NumberUtils.
	 */
	public short getShort(String name) {
		name = name.toLowerCase();
		if (values.containsKey(name)) {
			return NumberUtils.parseShort(values.get(name), (short)0);
		}
		return 0;
	}
	
	public double getDouble(String name) {
		name = name.toLowerCase();
		if (values.containsKey(name)) {
			return NumberUtils.parseDouble(values.get(name), 0);
		}
		return 0;
	}
	
	/**
	 * Only "1" or "true" in any case count as true; a stored null is caught and gives false.
	 */
	public boolean getBoolean(String name) {
		name = name.toLowerCase();
		if (!values.containsKey(name)) {
			return false;
		}
		
		try {
			String str = values.get(name);
			return str.equals("1") || str.toLowerCase().equals("true");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * A missing key gives "", but a key stored with a null value returns null.
	 */
	public String getString(String name) {
		name = name.toLowerCase();
		if (!values.containsKey(name)) {
			return "";
		}
		
		try {
			return values.get(name);
		} catch (Exception e) {
			return "";
		}
	}
	
	public JsonModel(String json) {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		
		JSONObject jo;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
        @SuppressWarnings("unchecked")
		Iterator<String> it = jo.keys();
        while (it.hasNext()) {
            String key = it.next();
            // If getString fails, the key is still stored with a null value, so containsKey
            // reports it as present.
            String val = null;
            try {
				val = jo.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            values.put(key.toLowerCase(), val);
        }
        // Assigned only after a successful parse, so empty or invalid input leaves both the map
        // and json empty.
        this.json = json;
	}
	
	public JsonModel(JSONObject jo) {
        @SuppressWarnings("unchecked")
		Iterator<String> it = jo.keys();
        while (it.hasNext()) {
            String key = it.next();
            String val = null;
            try {
				val = jo.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            values.put(key.toLowerCase(), val);
        }
        this.json = jo.toString();
	}
	
    @Override
    public String toString() {
    	// Later put calls change values but not json, so after a put this text no longer matches
    	// what the getters return.
    	return json;
    }

	/**
	 * Returns the live map, so changes made through it are seen by every getter.
	 */
	public Map<String, String> getValues() {
		return values;
	}

}
