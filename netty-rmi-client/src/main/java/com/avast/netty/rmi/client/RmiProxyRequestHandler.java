/*
 * Sends RemoteCallRequest objects to one remote host and port and returns jobs that yield
 * RemoteCallResponse objects. Both directions are encoded as XStream XML carried as UTF-8 bytes.
 * The constructor sets the XStream type permissions, then builds a tunnel end point pool from the
 * configuration, then an inner AbstractProxyRequestHandler subclass bound to that pool.
 * handleRequest delegates to the inner handler, which calls back into marshall and unmarshall, and
 * both share the outer xstream instance. close shuts the pool down.
 */
package com.avast.netty.rmi.client;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.proxy.AbstractProxyRequestHandler;
import com.avast.cloud.proxy.AbstractTunnelClientEndPointPool;
import com.avast.cloud.proxy.SocketTunnelEndPoint;
import com.avast.cloud.proxy.TunnelClientEndPointPool;
import com.avast.netty.rmi.RemoteCallRequest;
import com.avast.netty.rmi.RemoteCallResponse;
import com.google.protobuf.ByteString;
import com.thoughtworks.xstream.XStream;

import java.net.InetSocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Marshalls requests and unmarshalls responses as XStream XML and sends them via pooled tunnel end points.
 * @see com.avast.netty.rmi.client.RmiProxyRequestHandlerPool
 */
public class RmiProxyRequestHandler implements RequestHandler<RemoteCallRequest, RemoteCallResponse> {

	/**
	 * Owns dispatch, the local timeout and retries. It is built after tunnelPool because
	 * createRequestHandler reads that field.
	 */
	private final AbstractProxyRequestHandler<RemoteCallRequest, RemoteCallResponse, SocketTunnelEndPoint> requestHandler;
	private final TunnelClientEndPointPool tunnelPool;

	/**
	 * Reads only XStream's default safe types, the response's own type and the types that the configuration's
	 * allowed type wildcards name.
	 */
	private final XStream xstream = new XStream();

	/**
	 * The order of steps matters: createRequestHandler passes the tunnelPool field on, so swapping
	 * the last two lines would hand the inner handler a null pool.
	 */
	public RmiProxyRequestHandler(String remoteHost, Integer remotePort, RemoteConnectionConfiguration configuration) throws Exception {
		// Resets the permissions to XStream's default set before the two lines below widen it.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] {RemoteCallResponse.class});
		// An empty wildcard list adds no types, leaving only the defaults and RemoteCallResponse.
		xstream.allowTypesByWildcard(configuration.getAllowedTypeWildcards().toArray(new String[0]));
		tunnelPool = createTunnelPool(remoteHost, remotePort, configuration);
		requestHandler = createRequestHandler(configuration);
	}

	private TunnelClientEndPointPool createTunnelPool(String remoteHost, Integer remotePort, RemoteConnectionConfiguration configuration) throws Exception {
		// A null remotePort fails with a NullPointerException on unboxing, and a port outside
		// 0..65535 makes InetSocketAddress throw IllegalArgumentException.
		final InetSocketAddress remoteAddress = new InetSocketAddress(remoteHost, remotePort);
		// The pool is bound to this single address, and every sizing, eviction and blocking
		// setting below is copied from the configuration.
		final TunnelClientEndPointPool tunnelPool = new TunnelClientEndPointPool(remoteAddress, configuration.isRandomize(),
				configuration.getMaxProxyResponseFrameLengthBytes());
		tunnelPool.setMinIdle(configuration.getMinIdleConnectionsPerAddress());
		tunnelPool.setMaxIdle(configuration.getMaxIdleConnectionsPerAddress());
		tunnelPool.setMaxTotal(configuration.getMaxTotalConnectionsPerAddress());
		tunnelPool.setMinEvictableIdleTimeMillis(configuration.getMinEvictableIdleConnectionTimeMillis());
		tunnelPool.setTimeBetweenEvictionRunsMillis(configuration.getTimeBetweenEvictionRunsMillis());
		tunnelPool.setNumTestsPerEvictionRun(configuration.getNumTestsPerEvictionRun());
		tunnelPool.setBlockWhenExhausted(configuration.isBlockWhenExhausted());
		tunnelPool.setMaxWaitMillis(configuration.getMaxWaitMillis());
		tunnelPool.setTestWhileIdle(configuration.isTestConnectionWhileIdle());
		return tunnelPool;
	}

	private RmiProxyRequestHandlerInternal createRequestHandler(RemoteConnectionConfiguration configuration) {
		// The timeout and retry values are passed in the order the superclass constructor takes
		// them, and oneWay is fixed to false for every handler.
		return new RmiProxyRequestHandlerInternal(tunnelPool,
				false,
				configuration.getLocalTimeoutMillis(),
				configuration.getRetryRelaxPeriodAfterTimeoutMillis(),
				configuration.getRetryMaxAttempts());
	}

	@Override
	public RequestJob<? extends RemoteCallResponse> handleRequest(RequestContext requestContext, RemoteCallRequest remoteCallRequest) throws Exception {
		return requestHandler.handleRequest(requestContext, remoteCallRequest);
	}

	/**
	 * Closes the pool and then clears it; requestHandler keeps its reference to this same closed
	 * pool.
	 */
	public void close() {
		tunnelPool.close();
		tunnelPool.clear();
	}

	private class RmiProxyRequestHandlerInternal extends AbstractProxyRequestHandler<RemoteCallRequest, RemoteCallResponse, SocketTunnelEndPoint> {

		public RmiProxyRequestHandlerInternal(AbstractTunnelClientEndPointPool<SocketTunnelEndPoint> tunnelPool, boolean oneWay, long localTimeout, long retryRelaxPeriodAfterTimeout, int retryMaxAttempts) {
			super(tunnelPool, oneWay, localTimeout, retryRelaxPeriodAfterTimeout, retryMaxAttempts);
		}

		@Override
		protected ChannelBuffer marshall(RequestContext requestContext, RemoteCallRequest remoteCallRequest) {
			// The whole XML string becomes the frame: it is UTF-8 encoded into a fresh byte array,
			// which is wrapped without a further copy.
			String xml = xstream.toXML(remoteCallRequest);
			return ChannelBuffers.wrappedBuffer(ByteString.copyFromUtf8(xml).toByteArray());
		}

		@Override
		protected RemoteCallResponse unmarshall(RequestContext requestContext, ChannelBuffer channelBuffer) {
			// toByteBuffer covers the readable bytes of the frame, and they are decoded as UTF-8.
			String xml = ByteString.copyFrom(channelBuffer.toByteBuffer()).toStringUtf8();
			// XStream throws for types outside the allowed set, and an allowed type other than
			// RemoteCallResponse fails this cast with a ClassCastException.
			return (RemoteCallResponse) xstream.fromXML(xml);
		}
	}
}
