/*
 * Supplies a config request built by createApiJson from "sdkConfig" and "obtain".
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;
import y.BaseConfigRequest;

public class SdkConfigVersionedConfig extends BaseConfigRequest {

    @Override
    protected JSONObject buildRequest() throws JSONException {
        return createApiJson("sdkConfig", "obtain");
    }

    @Override
    protected String getVersion() {
        // Fixed version string returned in place of the one inherited from BaseConfigRequest.
        return "5.0.0";
    }

}
