/*
 * Builds the same createApiJson("cashier","main") request as CashierMainConfig and keeps the
 * inherited version unchanged.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;
import y.BaseConfigRequest;

public class DefaultCashierConfig extends BaseConfigRequest {

    @Override
    protected JSONObject buildRequest() throws JSONException{
        return createApiJson("cashier","main");
    }
}
