/*
 * Times each remote call with a UuidMonitoringStopWatch and records its outcome in per-address
 * Yammer meters and a duration histogram. startRmiCall returns a started watch, and one finish
 * method should then be called with it. Each finish method stops the watch and looks up, or lazily
 * creates, the RmiInvocationCounter for the watch's address. It then marks the call meter and one
 * outcome meter, and adds the duration in milliseconds to the histogram. init must run before any
 * finish call, because it builds the cache.
 */
package com.avast.netty.rmi.client.jmx;

import com.avast.netty.rmi.RemoteCallRequest;
import com.avast.netty.rmi.client.RemoteAddress;
import com.avast.netty.rmi.client.RemoteProxy;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Yammer metrics to keep track of invocations
 */
@ConfigBean
public class MetricsRmiMonitoringService implements RmiMonitoringService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetricsRmiMonitoringService.class);
	/**
	 * Used both for the histogram's recorded durations and for the meters' rate unit.
	 */
	private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

	/**
	 * Becomes part of every metric's type name, so two services with the same name and address
	 * report into the same metric names.
	 */
	@ConfigProperty
	private String remoteSystemName;

	private Cache<RemoteAddress, RmiInvocationCounter> anyInvocationsPerRemoteAddress;

	public MetricsRmiMonitoringService() {
	}

	public MetricsRmiMonitoringService(String remoteSystemName) {
		this.remoteSystemName = remoteSystemName;
	}

	@PostConstruct
	public void init() {
		buildInvocationsCache();
	}

	@Override
	public MonitoringStopWatch startRmiCall(RemoteCallRequest remoteCallRequest, RemoteAddress remoteAddress) {
		final UuidMonitoringStopWatch monitoringStopWatch = UuidMonitoringStopWatch.newUuidMonitoringContext(remoteCallRequest, remoteAddress);
		monitoringStopWatch.start();

		return monitoringStopWatch;
	}

	@Override
	public void finishRmiCallFailed(MonitoringStopWatch monitoringStopWatch, Throwable throwable) {
		// A second finish call on the same watch throws IllegalStateException from the Guava
		// stopwatch, and a null watch throws a NullPointerException.
		final long duration = monitoringStopWatch.stopAndGetDuration(DEFAULT_TIME_UNIT);
		RmiInvocationCounter invocationCounter = getOrCreateInvocationCounter(monitoringStopWatch.getRemoteAddress());

		// The counter is null only when its creation failed; the call is then timed but not
		// recorded.
		if (invocationCounter != null) {
			// Every finish method marks the call meter, so the call count equals failed plus
			// errorResponse plus successResponse; for example, 5 calls can be 3 + 1 + 1.
			invocationCounter.getCallMeter().mark();
			invocationCounter.getFailedMeter().mark();
			invocationCounter.getDurationHistogram().update(duration);
		}
	}

	@Override
	public void finishRmiCallErrorResponse(MonitoringStopWatch monitoringStopWatch, Throwable throwable) {
		final long duration = monitoringStopWatch.stopAndGetDuration(DEFAULT_TIME_UNIT);
		RmiInvocationCounter invocationCounter = getOrCreateInvocationCounter(monitoringStopWatch.getRemoteAddress());

		if (invocationCounter != null) {
			invocationCounter.getCallMeter().mark();
			invocationCounter.getErrorResponseMeter().mark();
			invocationCounter.getDurationHistogram().update(duration);
		}
	}

	@Override
	public void finishRmiCallSuccessResponse(MonitoringStopWatch monitoringStopWatch) {
		final long duration = monitoringStopWatch.stopAndGetDuration(DEFAULT_TIME_UNIT);
		RmiInvocationCounter invocationCounter = getOrCreateInvocationCounter(monitoringStopWatch.getRemoteAddress());

		if (invocationCounter != null) {
			invocationCounter.getCallMeter().mark();
			invocationCounter.getSuccessResponseMeter().mark();
			invocationCounter.getDurationHistogram().update(duration);
		}
	}

	private void buildInvocationsCache() {
		// Never evicts, so each counter lives as long as the service.
		anyInvocationsPerRemoteAddress = CacheBuilder.newBuilder().build();
	}

	private RmiInvocationCounter getOrCreateInvocationCounter(final RemoteAddress remoteAddress) {
		RmiInvocationCounter invocationCounter = null;
		try {
			// The loader runs only on the first request for an address. Its metrics use the
			// package of RemoteProxy as their group.
			invocationCounter = anyInvocationsPerRemoteAddress.get(remoteAddress, new Callable<RmiInvocationCounter>() {
				@Override
				public RmiInvocationCounter call() throws Exception {
					return new RmiInvocationCounter(RemoteProxy.class.getPackage().getName(),
							remoteAddress, remoteSystemName,
							DEFAULT_TIME_UNIT);
				}
			});
		} catch (ExecutionException e) {
			// Only checked exceptions reach this branch, and the method then returns null.
			// Unchecked ones surface as UncheckedExecutionException and propagate to the finish
			// method.
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(String.format("RmiInvocationCounter for RemoteAddress [%s] couldn't be created.", remoteAddress), e);
			}
		}
		return invocationCounter;
	}

}
