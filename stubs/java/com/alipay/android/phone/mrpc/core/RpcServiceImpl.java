// Stand-in for the Alipay mobile RPC service: its report server can't be had, so every call fails as an unreachable server does.
package com.alipay.android.phone.mrpc.core;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RpcServiceImpl implements RpcService {

    public RpcServiceImpl(Context context) {
    }

    @Override
    public <T> T getRpcProxy(Class<T> rpcInterface, final RpcParams params) {
        return rpcInterface.cast(Proxy.newProxyInstance(rpcInterface.getClassLoader(),
                new Class<?>[] { rpcInterface }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        throw new IllegalStateException("rpc server unreachable: "
                                + method.getDeclaringClass().getName() + "." + method.getName());
                    }
                }));
    }
}
