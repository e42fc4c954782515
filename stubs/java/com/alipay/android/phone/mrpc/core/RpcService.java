// Stand-in for the Alipay mobile RPC library's service type (not served).
package com.alipay.android.phone.mrpc.core;

public interface RpcService {
    /** Gives a proxy of the RPC interface that calls the server with the given parameters. */
    <T> T getRpcProxy(Class<T> rpcInterface, RpcParams params);
}
