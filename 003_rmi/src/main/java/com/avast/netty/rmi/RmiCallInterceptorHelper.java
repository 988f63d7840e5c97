package com.avast.netty.rmi;

import com.google.common.collect.Lists;

import java.util.List;

public class RmiCallInterceptorHelper
{
    public static void before(RemoteCallRequest remoteCallRequest, List<RmiCallInterceptor> rmiCallInterceptors)
    {
        // The list runs innermost-first: for [a, b], before runs b then a. Lists.reverse gives a
        // view, so the caller's list is not changed.
        List<RmiCallInterceptor> rmiCallInterceptorsReversed = Lists.reverse(rmiCallInterceptors);
        for (RmiCallInterceptor interceptor : rmiCallInterceptorsReversed)
        {
            interceptor.before(remoteCallRequest);
        }
    }

    public static void after(RemoteCallResponse remoteCallResponse, List<RmiCallInterceptor> rmiCallInterceptors)
    {
        // after runs in plain list order (a then b), mirroring before.
        for (RmiCallInterceptor interceptor : rmiCallInterceptors)
        {
            interceptor.after(remoteCallResponse);
        }
    }
}
