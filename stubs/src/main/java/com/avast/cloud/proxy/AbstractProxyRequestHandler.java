// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud.proxy;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;

import java.net.SocketTimeoutException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Sends each request through a pooled end point and reads its answer. A try that times out drops its
 * connection, waits the relax period and tries again, retryMaxAttempts tries in all; any other failure
 * fails the call at once.
 */
public abstract class AbstractProxyRequestHandler<Req, Resp, E extends SocketTunnelEndPoint> implements RequestHandler<Req, Resp> {
    private final AbstractTunnelClientEndPointPool<E> tunnelPool;
    private final long localTimeout;
    private final long retryRelaxPeriodAfterTimeout;
    private final int retryMaxAttempts;

    /**
     * oneWay is accepted and left unused: this stand-in always waits for the answer.
     */
    protected AbstractProxyRequestHandler(AbstractTunnelClientEndPointPool<E> tunnelPool, boolean oneWay, long localTimeout,
                                          long retryRelaxPeriodAfterTimeout, int retryMaxAttempts) {
        this.tunnelPool = tunnelPool;
        this.localTimeout = localTimeout;
        this.retryRelaxPeriodAfterTimeout = retryRelaxPeriodAfterTimeout;
        this.retryMaxAttempts = retryMaxAttempts;
    }

    protected abstract ChannelBuffer marshall(RequestContext requestContext, Req request);

    protected abstract Resp unmarshall(RequestContext requestContext, ChannelBuffer channelBuffer);

    @Override
    public RequestJob<? extends Resp> handleRequest(RequestContext requestContext, Req request) {
        return () -> {
            ChannelBuffer frame = marshall(requestContext, request);
            byte[] bytes = new byte[frame.readableBytes()];
            frame.getBytes(frame.readerIndex(), bytes);
            for (int attempt = 1; ; attempt++) {
                E endPoint = tunnelPool.borrowObject();
                byte[] answer;
                try {
                    answer = endPoint.send(bytes, localTimeout);
                } catch (SocketTimeoutException e) {
                    tunnelPool.invalidateObject(endPoint);
                    if (attempt >= retryMaxAttempts) {
                        throw e;
                    }
                    Thread.sleep(retryRelaxPeriodAfterTimeout);
                    continue;
                } catch (Exception e) {
                    tunnelPool.invalidateObject(endPoint);
                    throw e;
                }
                tunnelPool.returnObject(endPoint);
                return unmarshall(requestContext, ChannelBuffers.wrappedBuffer(answer));
            }
        };
    }
}
