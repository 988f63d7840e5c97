// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Pools {@link SocketTunnelEndPoint}s to one address. With randomize, a host name with several
 * addresses gets each new connection on a random one of them.
 */
public class TunnelClientEndPointPool extends AbstractTunnelClientEndPointPool<SocketTunnelEndPoint> {

    public TunnelClientEndPointPool(InetSocketAddress address, boolean randomize, int maxFrameLength) {
        super(new BasePooledObjectFactory<SocketTunnelEndPoint>() {
            @Override
            public SocketTunnelEndPoint create() throws Exception {
                InetSocketAddress target = address;
                if (randomize) {
                    InetAddress[] all = InetAddress.getAllByName(address.getHostString());
                    target = new InetSocketAddress(all[ThreadLocalRandom.current().nextInt(all.length)], address.getPort());
                }
                return new SocketTunnelEndPoint(target, maxFrameLength);
            }

            @Override
            public PooledObject<SocketTunnelEndPoint> wrap(SocketTunnelEndPoint endPoint) {
                return new DefaultPooledObject<>(endPoint);
            }

            @Override
            public boolean validateObject(PooledObject<SocketTunnelEndPoint> pooled) {
                return pooled.getObject().isOpen();
            }

            @Override
            public void destroyObject(PooledObject<SocketTunnelEndPoint> pooled) throws Exception {
                pooled.getObject().close();
            }
        });
    }
}
