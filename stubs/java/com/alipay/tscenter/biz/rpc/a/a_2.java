// Stand-in for the Alipay log report RPC interface (not served).
package com.alipay.tscenter.biz.rpc.a;

public interface a_2 {
    /** Reports the log; answers a JSON text with a boolean "success". */
    String a(String log);
}
