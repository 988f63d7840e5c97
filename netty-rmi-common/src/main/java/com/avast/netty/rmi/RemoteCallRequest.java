package com.avast.netty.rmi;

import com.google.common.base.Objects;

import java.lang.reflect.Method;

/**
 * One remote method call: which provider, which method, its arguments and the call's own context.
 * It travels to the server as XStream XML, so it holds plain fields only.
 */
public class RemoteCallRequest {
    private final ProviderDescriptor providerDescriptor;
    private final Method method;
    private final Object[] args;
    private final CallContext callContext = new CallContext();

    public RemoteCallRequest(ProviderDescriptor providerDescriptor, Method method, Object[] args) {
        this.providerDescriptor = providerDescriptor;
        this.method = method;
        this.args = args;
    }

    public ProviderDescriptor getProviderDescriptor() {
        return providerDescriptor;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }

    public CallContext getCallContext() {
        return callContext;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("providerDescriptor", providerDescriptor)
                .add("method", method)
                .toString();
    }
}
