/*
 * Callback contract for timing remote calls. startRmiCall returns a watch that the caller hands to
 * one finish method, picked by whether the call failed, got an error response or succeeded.
 */
package com.avast.netty.rmi.client.jmx;

import com.avast.netty.rmi.RemoteCallRequest;
import com.avast.netty.rmi.client.RemoteAddress;

/**
 * Can be used to monitor invocation of remote calls
 */
public interface RmiMonitoringService {

	MonitoringStopWatch startRmiCall(RemoteCallRequest remoteCallRequest, RemoteAddress remoteAddress);

	void finishRmiCallFailed(MonitoringStopWatch monitoringStopWatch, Throwable throwable);

	void finishRmiCallErrorResponse(MonitoringStopWatch monitoringStopWatch, Throwable throwable);

	void finishRmiCallSuccessResponse(MonitoringStopWatch monitoringStopWatch);

}
