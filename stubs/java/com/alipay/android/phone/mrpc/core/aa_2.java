// Stand-in for the Alipay mobile RPC library's call parameters (not served).
package com.alipay.android.phone.mrpc.core;

public class aa_2 {
    private String appKey;

    /** Sets the app key the calls are made with. */
    public void a(String appKey) {
        this.appKey = appKey;
    }
}
