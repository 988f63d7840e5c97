/*
 * Registers, in Yammer's default registry, one duration histogram and four meters for a single
 * remote address, and exposes them for updating. The four meters are call, successResponse,
 * errorResponse and failed. Each metric name is built from the package as group,
 * connectionsPerRemoteAddress-<remoteSystemName> as type, the metric's own label as name, and
 * host-port as scope. All five metrics are created in the constructor and are never replaced.
 */
package com.avast.netty.rmi.client.jmx;

import com.avast.netty.rmi.client.RemoteAddress;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

public class RmiInvocationCounter {

	/**
	 * For example, a remoteSystemName of "search" gives the type
	 * "connectionsPerRemoteAddress-search".
	 */
	private static final String CONNECTIONS_PER_REMOTE_ADDRESS_JMX_NAME = "connectionsPerRemoteAddress-%s";

	private final Histogram durationHistogram;

	private final Meter callMeter;
	private final Meter successResponseMeter;
	private final Meter errorResponseMeter;
	private final Meter failedMeter;

	/**
	 * The timeUnit sets only the meters' rate unit; the histogram takes raw values from the
	 * caller.
	 */
	public RmiInvocationCounter(String packageName, RemoteAddress remoteAddress, String remoteSystemName, TimeUnit timeUnit) {
		this.durationHistogram = newHistogramConnections(packageName, "durationTracking", remoteAddress, remoteSystemName);
		callMeter = newMeterConnections(packageName, "call", remoteAddress, remoteSystemName, timeUnit);
		successResponseMeter = newMeterConnections(packageName, "successResponse", remoteAddress, remoteSystemName, timeUnit);
		errorResponseMeter = newMeterConnections(packageName, "errorResponse", remoteAddress, remoteSystemName, timeUnit);
		failedMeter = newMeterConnections(packageName, "failed", remoteAddress, remoteSystemName, timeUnit);
	}

	public Histogram getDurationHistogram() {
		return durationHistogram;
	}

	public Meter getCallMeter() {
		return callMeter;
	}

	public Meter getSuccessResponseMeter() {
		return successResponseMeter;
	}

	public Meter getErrorResponseMeter() {
		return errorResponseMeter;
	}

	public Meter getFailedMeter() {
		return failedMeter;
	}

	private String getRemoteAddressId(RemoteAddress remoteAddress) {
		return String.format("%s-%s", remoteAddress.getHost(), remoteAddress.getPort());
	}

	private Histogram newHistogramConnections(String packageName, String name, RemoteAddress remoteAddress, String remoteSystemName) {
		String remoteAddressId = getRemoteAddressId(remoteAddress);
		// Arguments follow MetricName's order of group, type, name and scope.
		MetricName metricName = new MetricName(packageName, String.format(CONNECTIONS_PER_REMOTE_ADDRESS_JMX_NAME, remoteSystemName), name, remoteAddressId);
		return Metrics.newHistogram(metricName);
	}

	private Meter newMeterConnections(String packageName, String eventType, RemoteAddress remoteAddress, String remoteSystemName, TimeUnit timeUnit) {
		String remoteAddressId = getRemoteAddressId(remoteAddress);
		MetricName metricName = new MetricName(packageName, String.format(CONNECTIONS_PER_REMOTE_ADDRESS_JMX_NAME, remoteSystemName), eventType, remoteAddressId);
		// eventType serves both as the metric name and as the meter's event label.
		return Metrics.newMeter(metricName, eventType, timeUnit);
	}

}
