// Stand-in for the Alipay SDK's config request base (not served): builds the request JSON.
package y;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseConfigRequest {

    /** The request JSON of this config call. */
    protected abstract JSONObject buildRequest() throws JSONException;

    /** The version sent with the request; subclasses may pin their own. */
    protected String getVersion() {
        return "1.0.0";
    }

    /** A request JSON naming the api, its method and the version. */
    protected JSONObject createApiJson(String api, String method) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("api", api);
        json.put("method", method);
        json.put("version", getVersion());
        return json;
    }
}
