/*
 * Turns any failure into a new RuntimeException whose message names the request and the original
 * message, without attaching the original as its cause.
 */
package com.avast.netty.rmi.server;

import com.avast.netty.rmi.RemoteCallRequest;

public class MessageOnlyExceptionHandler implements ExceptionHandler {
    @Override
    public Throwable handleException(Throwable throwable, RemoteCallRequest remoteCallRequest) {
        return new RuntimeException(String.format("An error occurred when invoking Remote Method [%s]: [%s]", remoteCallRequest, throwable.getMessage()));
    }
}
