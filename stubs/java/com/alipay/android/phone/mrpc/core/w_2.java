// Stand-in for the Alipay mobile RPC library's service type (not served).
package com.alipay.android.phone.mrpc.core;

public interface w_2 {
    /** Gives a proxy of the RPC interface that calls the server with the given parameters. */
    <T> T a(Class<T> rpcInterface, aa_2 params);
}
