package app.model;

import com.meta.chat.app.ApiConfig;

import org.json.JSONObject;

public class UpdateInfo extends JsonModel {
    public UpdateInfo(JSONObject jo) {
        super(jo);
    }

    public UpdateInfo(String json) {
        super(json);
    }
	
	public int getVersion() {
		return getInt("version");
	}

	/**
	 * The whole URL is lower-cased, path included; any value not starting with "http" gets
	 * SERVER_BASE_URL prepended.
	 */
	public String getUrl() {
        String url = getString("url").toLowerCase();
        if (!url.startsWith("http")) {
            url = ApiConfig.SERVER_BASE_URL + url;
        }
        return url;
	}
	
	public String getDescription() {
		return getString("des");
	}
	
	public boolean isForce() {
		return getBoolean("flag");
	}
	
	public String getMd5() {
		return getString("md5");
	}
}
