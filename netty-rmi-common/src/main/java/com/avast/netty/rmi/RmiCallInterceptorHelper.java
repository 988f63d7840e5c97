package com.avast.netty.rmi;

import com.google.common.collect.Lists;

import java.util.List;

public class RmiCallInterceptorHelper
{
    public static void before(RemoteCallRequest remoteCallRequest, List<RmiCallInterceptor> rmiCallInterceptors)
    {
        // The list runs outermost-first: for [a, b], before runs a then b.
        for (RmiCallInterceptor interceptor : rmiCallInterceptors)
        {
            interceptor.before(remoteCallRequest);
        }
    }

    public static void after(RemoteCallResponse remoteCallResponse, List<RmiCallInterceptor> rmiCallInterceptors)
    {
        // after runs in reverse list order (b then a), mirroring before. Lists.reverse gives a
        // view, so the caller's list is not changed.
        List<RmiCallInterceptor> rmiCallInterceptorsReversed = Lists.reverse(rmiCallInterceptors);
        for (RmiCallInterceptor interceptor : rmiCallInterceptorsReversed)
        {
            interceptor.after(remoteCallResponse);
        }
    }
}
