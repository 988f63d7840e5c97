/*
 * Pairs a Guava Stopwatch with one call's request and address under a random UUID. The factory
 * returns an unstarted watch, and start must be called once before stopAndGetDuration, which stops
 * the watch and reads it. Guava throws IllegalStateException if start or stop is repeated.
 * Equality and hashing use only the UUID, so two watches for the same request and address still
 * differ.
 */
package com.avast.netty.rmi.client.jmx;

import com.avast.netty.rmi.RemoteCallRequest;
import com.avast.netty.rmi.client.RemoteAddress;
import com.google.common.base.Stopwatch;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UuidMonitoringStopWatch implements MonitoringStopWatch {

	private final UUID id;
	private final RemoteCallRequest remoteCallRequest;
	private final RemoteAddress remoteAddress;
	private final Stopwatch stopwatch;

	private UuidMonitoringStopWatch(UUID id, RemoteCallRequest remoteCallRequest, RemoteAddress remoteAddress) {
		this.id = id;
		this.remoteCallRequest = remoteCallRequest;
		this.remoteAddress = remoteAddress;
		// The watch is created unstarted, so timing begins only when start is called, not when the
		// object is built.
		this.stopwatch = Stopwatch.createUnstarted();
	}

	public static UuidMonitoringStopWatch newUuidMonitoringContext(RemoteCallRequest remoteCallRequest, RemoteAddress remoteAddress) {
		return new UuidMonitoringStopWatch(UUID.randomUUID(), remoteCallRequest, remoteAddress);
	}

	public RemoteCallRequest getRemoteCallRequest() {
		return remoteCallRequest;
	}

	@Override
	public RemoteAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void start() {
		this.stopwatch.start();
	}

	@Override
	public long stopAndGetDuration(TimeUnit timeUnit) {
		// elapsed truncates to the given unit; for example, 1.9 ms reads as 1 in MILLISECONDS.
		return stopwatch.stop().elapsed(timeUnit);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UuidMonitoringStopWatch that = (UuidMonitoringStopWatch) o;

		if (!id.equals(that.id)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		// The stopwatch state is left out of this text.
		return "UuidMonitoringStopWatch{" +
				"id=" + id +
				", remoteCallRequest=" + remoteCallRequest +
				", remoteAddress=" + remoteAddress +
				'}';
	}

}
