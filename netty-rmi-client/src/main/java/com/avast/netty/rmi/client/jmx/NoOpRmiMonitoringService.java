/*
 * Implements RmiMonitoringService without recording anything, so monitoring costs nothing.
 */
package com.avast.netty.rmi.client.jmx;

import com.avast.netty.rmi.RemoteCallRequest;
import com.avast.netty.rmi.client.RemoteAddress;
import com.avast.syringe.config.ConfigBean;

/**
 * Does absolutely nothing :)
 */
@ConfigBean
public class NoOpRmiMonitoringService implements RmiMonitoringService {

	@Override
	public MonitoringStopWatch startRmiCall(RemoteCallRequest remoteCallRequest, RemoteAddress remoteAddress) {
		// Callers get null rather than a watch, and every finish method here ignores whatever it
		// receives.
		return null;
	}

	@Override
	public void finishRmiCallFailed(MonitoringStopWatch monitoringStopWatch, Throwable throwable) {
	}

	@Override
	public void finishRmiCallErrorResponse(MonitoringStopWatch monitoringStopWatch, Throwable throwable) {
	}

	@Override
	public void finishRmiCallSuccessResponse(MonitoringStopWatch monitoringStopWatch) {
	}


}
