/*
 * Measures one remote call's duration and reports the address it targeted.
 */
package com.avast.netty.rmi.client.jmx;

import com.avast.netty.rmi.client.RemoteAddress;

import java.util.concurrent.TimeUnit;

public interface MonitoringStopWatch {
	long stopAndGetDuration(TimeUnit timeUnit);

	RemoteAddress getRemoteAddress();
}
