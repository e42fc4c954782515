/*
 * Builds a config request from createApiJson with "cashier" and "main", keeping the inherited
 * version.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;
import y.BaseConfigRequest;

public class CashierMainConfig extends BaseConfigRequest {

    @Override
    protected JSONObject buildRequest() throws JSONException {
        return createApiJson("cashier","main");
    }
}
