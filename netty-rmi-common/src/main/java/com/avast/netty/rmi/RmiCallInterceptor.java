package com.avast.netty.rmi;

public interface RmiCallInterceptor {
    /*
    order of calls
    interceptor1.before() called before call
    interceptor2.before()
    waiting for result
    interceptor2.after() called after call
    interceptor1.after()
    */

    void before(RemoteCallRequest remoteCallRequest);
    /**
     * Called in the reverse order of before, so each interceptor wraps the ones after it.
     */
    void after(RemoteCallResponse remoteCallResponse);
}
