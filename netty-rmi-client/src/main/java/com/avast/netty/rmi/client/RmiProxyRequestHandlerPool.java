/*
 * Lazily creates and caches one RmiProxyRequestHandler per RemoteAddress, and all of them share
 * the same configuration. init must run before getRequestHandler, either through @PostConstruct or
 * by a direct call, because the cache is only built there. On a miss, Guava's Cache.get runs a
 * ProxyHandlerLoader, and concurrent callers for the same key wait for that single load. Entries
 * are never evicted, and nothing here closes a handler.
 */
package com.avast.netty.rmi.client;

import com.avast.netty.rmi.NettyRmiException;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages {@link RmiProxyRequestHandler request handlers} per {@link RemoteAddress}.
 * For each {@link RemoteAddress} creates an instance of {@link RmiProxyRequestHandler}
 * which passes requests to pooled tunnel end points.
 *
 * @see com.avast.netty.rmi.client.RmiProxyRequestHandler
 */
@ConfigBean
public class RmiProxyRequestHandlerPool {

	private static Logger LOGGER = LoggerFactory.getLogger(RmiProxyRequestHandlerPool.class);

	private static final String MSG_REQUEST_HANDLER_CANNOT_BE_CREATED = "Request Handler for address [%s] could not be created, RMI call cannot be performed.";

	@ConfigProperty
	private RemoteConnectionConfiguration configuration;

	/**
	 * Sharing is decided by RemoteAddress equals and hashCode.
	 */
	private Cache<RemoteAddress, RmiProxyRequestHandler> handlers;

	public RmiProxyRequestHandlerPool() {
	}

	public RmiProxyRequestHandlerPool(RemoteConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	@PostConstruct
	public void init() {
		initializeCache();
	}

	private void initializeCache() {
		// With no size or expiry limit, the number of handlers grows with each distinct address
		// requested.
		handlers = CacheBuilder.newBuilder().build(); //no cleanup or constraints
	}

	public RmiProxyRequestHandler getRequestHandler(RemoteAddress remoteAddress) {
		try {
			// Checked exceptions from the loader arrive wrapped in an ExecutionException and are
			// rethrown as a NettyRmiException. Unchecked ones arrive as Guava's
			// UncheckedExecutionException and pass through unwrapped.
			return handlers.get(remoteAddress, new ProxyHandlerLoader(remoteAddress));
		} catch (ExecutionException e) {
			throw new NettyRmiException(String.format(MSG_REQUEST_HANDLER_CANNOT_BE_CREATED, remoteAddress), e);
		}
	}

	/*
			HELPER INNER CLASS
	 */

	private class ProxyHandlerLoader implements Callable<RmiProxyRequestHandler> {

		private final RemoteAddress remoteAddress;

		private ProxyHandlerLoader(RemoteAddress remoteAddress) {
			this.remoteAddress = remoteAddress;
		}

		@Override
		public RmiProxyRequestHandler call() throws Exception {
			LOGGER.debug(String.format("Creating a new RmiProxyRequestHandler for Address [%s].", remoteAddress));
			// The configuration is read at load time, so it must be set before the first request
			// for each address.
			return new RmiProxyRequestHandler(remoteAddress.getHost(), remoteAddress.getPort(), configuration);
		}
	}

}
