/*
 * Builds client-side stubs for a remote interface. The class- and descriptor-based createProxy
 * overloads return a RemoteProxy wired with this factory's handler pool, interceptor list and
 * monitoring service. The address-based overloads wrap that RemoteProxy in a JDK dynamic proxy
 * whose handler sends every interface call to one fixed address. The fields come either from the
 * three-argument constructor or from config injection, and they are read each time a RemoteProxy
 * is built.
 */
package com.avast.netty.rmi.client;

import com.avast.netty.rmi.ProviderDescriptor;
import com.avast.netty.rmi.RmiCallInterceptor;
import com.avast.netty.rmi.client.jmx.NoOpRmiMonitoringService;
import com.avast.netty.rmi.client.jmx.RmiMonitoringService;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

@ConfigBean
public class RemoteProxyFactory {

    @ConfigProperty
    private RmiProxyRequestHandlerPool rmiProxyRequestHandlerPool;

    @ConfigProperty
    private List<RmiCallInterceptor> rmiCallInterceptors;

    /**
     * Defaults to a no-op service, so the optional property can be left unset; the three-argument
     * constructor replaces this default with whatever it is given.
     */
    @ConfigProperty(optional = true)
    private RmiMonitoringService rmiMonitoringService = new NoOpRmiMonitoringService();

    public RemoteProxyFactory() {
    }

    public RemoteProxyFactory(RmiProxyRequestHandlerPool rmiProxyRequestHandlerPool,
                                List<RmiCallInterceptor> rmiCallInterceptors, RmiMonitoringService rmiMonitoringService) {
        this.rmiProxyRequestHandlerPool = rmiProxyRequestHandlerPool;
        this.rmiCallInterceptors = rmiCallInterceptors;
        this.rmiMonitoringService = rmiMonitoringService;
    }

    /**
     * Passing a null loader makes the overload below fall back to the loader of this factory
     * class.
     */
    public <I> I createProxy(Class<I> interfaceClass, RemoteAddress remoteAddress) {
        return createProxy(interfaceClass, remoteAddress, null);
    }

    /**
     * The chosen loader must be able to see interfaceClass, or Proxy.newProxyInstance throws
     * IllegalArgumentException.
     */
    public <I> I createProxy(Class<I> interfaceClass, RemoteAddress remoteAddress, ClassLoader classLoader) {
        final ClassLoader finalClassLoader;
        if (classLoader == null) {
            finalClassLoader = getClass().getClassLoader();
        } else {
            finalClassLoader = classLoader;
        }

        RemoteProxy<I> remoteProxy = createProxy(interfaceClass);
        SingleAddressInvocationHandler<I> invocationHandler = new SingleAddressInvocationHandler<>(remoteProxy, remoteAddress);
        // The unchecked cast holds because the generated proxy implements exactly interfaceClass.
        return (I) Proxy.newProxyInstance(finalClassLoader, new Class[] {interfaceClass}, invocationHandler);
    }

    /**
     * Returns a <code>RemoteProxy</code> for the given interface class.
     *
     * @param interfaceClass the interface class
     * @return the remote proxy
     */
    public <I> RemoteProxy<I> createProxy(Class<I> interfaceClass) {
        return new RemoteProxy<>(interfaceClass, rmiProxyRequestHandlerPool, rmiCallInterceptors, rmiMonitoringService);
    }

    /**
     * Returns a <code>RemoteProxy</code> for the given provider descriptor.
     *
     * @param providerDescriptor descriptor of the API class
     * @return the remote proxy
     */
    public <I> RemoteProxy<I> createProxy(ProviderDescriptor providerDescriptor) {
        return new RemoteProxy<>(providerDescriptor, rmiProxyRequestHandlerPool, rmiCallInterceptors, rmiMonitoringService);
    }

    private class SingleAddressInvocationHandler<I> implements InvocationHandler {

        private final RemoteProxy<I> remoteProxy;
        private final RemoteAddress remoteAddress;

        private SingleAddressInvocationHandler(RemoteProxy<I> remoteProxy, RemoteAddress remoteAddress) {
            this.remoteProxy = remoteProxy;
            this.remoteAddress = remoteAddress;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Goes through the context-free invoke, so no call context items are attached; the JDK
            // also routes equals, hashCode and toString here, so they become remote calls too.
            return remoteProxy.invoke(remoteAddress, method, args);
        }
    }

}
