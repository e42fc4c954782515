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
	 * Any value not starting with "http" (in any case) gets SERVER_BASE_URL prepended; the URL
	 * keeps its case.
	 */
	public String getUrl() {
        String url = getString("url");
        if (!url.toLowerCase().startsWith("http")) {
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
