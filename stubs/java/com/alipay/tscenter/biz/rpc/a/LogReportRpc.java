// Stand-in for the Alipay log report RPC interface (not served).
package com.alipay.tscenter.biz.rpc.a;

public interface LogReportRpc {
    /** Reports the log; answers a JSON text with a boolean "success". */
    String reportLog(String log);
}
