/*
 * Supplies a config request whose JSON comes from createApiJson with "cashier" and "gentid".
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;
import y.BaseConfigRequest;

public class CashierGentidConfig extends BaseConfigRequest {
    @Override
    protected JSONObject buildRequest() throws JSONException {
        return createApiJson("cashier", "gentid");
    }

    @Override
    protected String getVersion() {
        // Replaces the inherited version with a fixed string for this request.
        return "5.0.0";
    }
}
