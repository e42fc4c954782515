// Stand-in for the Alipay data report RPC's request (not served).
package com.alipay.tscenter.biz.rpc.report.general.model;

import java.util.Map;

public class DataReportRequest {
    public String appId;
    public String deviceId;
    public String userId;
    public String version;
    public String channel;
    public String sign;
    public String timestamp;
    public String nonce;
    public String token;
    public Map<String, String> params;
}
