// Stand-in for the Alipay mobile RPC service: its report server can't be had, so every call fails as an unreachable server does.
package com.alipay.android.phone.mrpc.core;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class h_2 implements w_2 {

    public h_2(Context context) {
    }

    @Override
    public <T> T a(Class<T> rpcInterface, final aa_2 params) {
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
