package com.avast.netty.rmi.client;

import com.avast.netty.rmi.CallContext;
import com.avast.netty.rmi.NettyRmiException;
import com.avast.netty.rmi.ProviderDescriptor;
import com.avast.netty.rmi.RemoteCallRequest;
import com.avast.netty.rmi.RemoteCallResponse;
import com.avast.netty.rmi.RmiCallInterceptor;
import com.avast.netty.rmi.RmiCallInterceptorHelper;
import com.avast.netty.rmi.client.jmx.MonitoringStopWatch;
import com.avast.netty.rmi.client.jmx.RmiMonitoringService;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Remote interface proxy wrapping netty socket.
 * @param <I> remote interface
 */
public class RemoteProxy<I> {

    /**
     * Fixed at construction and shared by every call made through this proxy.
     */
    private final ProviderDescriptor providerDescriptor;
    private final RmiProxyRequestHandlerPool rmiProxyRequestHandlerPool;
    private final List<RmiCallInterceptor> rmiCallInterceptors;
    private final RmiMonitoringService rmiMonitoringService;

    /**
     * Creates new instance.
     * @param interfaceClass remote interface class
     * @param rmiProxyRequestHandlerPool handler pool to pass requests to
     * @param rmiCallInterceptors list of {@link RmiCallInterceptor}
     * @param rmiMonitoringService {@link RmiMonitoringService}
     */
    RemoteProxy(Class<I> interfaceClass, RmiProxyRequestHandlerPool rmiProxyRequestHandlerPool,
                List<RmiCallInterceptor> rmiCallInterceptors, RmiMonitoringService rmiMonitoringService) {
        // The descriptor is derived from the interface class here. The other constructor takes a
        // prebuilt one instead.
        this.providerDescriptor = new ProviderDescriptor(interfaceClass);
        this.rmiProxyRequestHandlerPool = rmiProxyRequestHandlerPool;
        this.rmiCallInterceptors = rmiCallInterceptors;
        this.rmiMonitoringService = rmiMonitoringService;
    }

    /**
     * Creates new instance.
     * @param providerDescriptor provider descriptor representing remote interface (for internal use <br/>
     *                           prefer to use {@link #RemoteProxy(Class, RmiProxyRequestHandlerPool, List, RmiMonitoringService)})
     * @param rmiProxyRequestHandlerPool handler pool to pass requests to
     * @param rmiCallInterceptors list of {@link RmiCallInterceptor}
     * @param rmiMonitoringService {@link RmiMonitoringService}
     */
    RemoteProxy(ProviderDescriptor providerDescriptor, RmiProxyRequestHandlerPool rmiProxyRequestHandlerPool,
                List<RmiCallInterceptor> rmiCallInterceptors, RmiMonitoringService rmiMonitoringService) {
        this.providerDescriptor = providerDescriptor;
        this.rmiProxyRequestHandlerPool = rmiProxyRequestHandlerPool;
        this.rmiCallInterceptors = rmiCallInterceptors;
        this.rmiMonitoringService = rmiMonitoringService;
    }

    /**
     * Invoke method on remote endpoint.
     * @param remoteAddress target address
     * @param method remote method
     * @param args method arguments
     * @return method call result
     * @throws Throwable an error which may be application specific or {@link NettyRmiException}
     */
    public Object invoke(RemoteAddress remoteAddress, Method method, Object[] args) throws Throwable {
        // Each call gets a fresh request object.
        RemoteCallRequest remoteCallRequest = new RemoteCallRequest(providerDescriptor, method, args);
        return invoke(remoteAddress, remoteCallRequest);
    }

    /**
     * Invoke method on remote endpoint.
     * @param remoteAddress target address
     * @param method remote method
     * @param args method arguments
     * @param context RMI call context
     * @return method call result
     * @throws Throwable an error which may be application specific or {@link NettyRmiException}
     */
    public Object invoke(RemoteAddress remoteAddress, Method method, Object[] args, Map<String, Object> context) throws Throwable {
        RemoteCallRequest remoteCallRequest = new RemoteCallRequest(providerDescriptor, method, args);
        // A null context sends the request with only the call context it was created with. The map
        // entries are added one by one to the request's own call context.
        if (context != null) {
            CallContext callContext = remoteCallRequest.getCallContext();
            for (Map.Entry<String, Object> contextEntry : context.entrySet()) {
                callContext.addItem(contextEntry.getKey(), contextEntry.getValue());
            }
        }

        return invoke(remoteAddress, remoteCallRequest);
    }

    /**
     * Invoke call defined by request parameter on remote endpoint.
     * @param remoteAddress target address
     * @param remoteCallRequest remote call request
     * @return method call result
     * @throws Throwable an error which may be application specific or {@link NettyRmiException}
     */
    public Object invoke(RemoteAddress remoteAddress, RemoteCallRequest remoteCallRequest) throws Throwable {

        RemoteCallResponse remoteCallResponse;

        // Timing starts before the pool lookup and the interceptors, so the recorded duration
        // includes both.
        MonitoringStopWatch monitoringStopWatch = rmiMonitoringService.startRmiCall(remoteCallRequest, remoteAddress);

        try {
            remoteCallResponse = doCall(remoteAddress, remoteCallRequest);
        } catch (Exception e) {
            rmiMonitoringService.finishRmiCallFailed(monitoringStopWatch, e);
            throw e;
        }

        // A server-side exception is recorded as an error response before it is rethrown.
        if (remoteCallResponse.hasException()) {
            rmiMonitoringService.finishRmiCallErrorResponse(monitoringStopWatch, remoteCallResponse.getException());
            // This call always throws. The return below is therefore reached only for a successful
            // response.
            handleAndRethrowException(remoteCallResponse);
        } else {
            rmiMonitoringService.finishRmiCallSuccessResponse(monitoringStopWatch);
        }

        return remoteCallResponse.getResult();
    }

    private RemoteCallResponse doCall(RemoteAddress remoteAddress, RemoteCallRequest remoteCallRequest)
            throws Exception {

        // The handler is taken before the before-interceptors run. If the pool throws, neither
        // before nor after runs, and the exception escapes without being wrapped.
        RmiProxyRequestHandler requestHandler = rmiProxyRequestHandlerPool.getRequestHandler(remoteAddress);
        RmiCallInterceptorHelper.before(remoteCallRequest, rmiCallInterceptors);
        RemoteCallResponse response = null;
        try {
            // Anything thrown here is wrapped in RemoteException.
            response = requestHandler.handleRequest(null, remoteCallRequest).call();
        } catch (Exception e) {
            throw new RemoteException("An error occurred during an RMI call.", e);
        } finally {
            // This runs in finally, so the after-interceptors also see a null response when the
            // handler threw.
            RmiCallInterceptorHelper.after(response, rmiCallInterceptors);
        }

        // By this point the after-interceptors have already been given the null response.
        if (response == null) {
            throw new RemoteException("An error occurred during an RMI call, response is null.");
        }

        return response;
    }

    /**
     * Always throws. Exception subclasses, checked or not, are rethrown as they are. Any other
     * Throwable, such as an Error, is wrapped in NettyRmiException.
     */
    private void handleAndRethrowException(RemoteCallResponse response) throws Exception {
        Throwable serverSideException = response.getException();
        if (serverSideException instanceof Exception) {
            throw (Exception) serverSideException;
        } else {
            throw new NettyRmiException("A fatal error occurred on the RMI server side.", serverSideException);
        }
    }

}
