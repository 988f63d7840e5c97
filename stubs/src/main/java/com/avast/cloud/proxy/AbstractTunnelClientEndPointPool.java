// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud.proxy;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * A pool of connections (end points) to one server.
 */
public abstract class AbstractTunnelClientEndPointPool<E> extends GenericObjectPool<E> {
    protected AbstractTunnelClientEndPointPool(PooledObjectFactory<E> factory) {
        super(factory);
    }
}
