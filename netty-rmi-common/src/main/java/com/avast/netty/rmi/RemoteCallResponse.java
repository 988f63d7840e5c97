package com.avast.netty.rmi;

/**
 * The answer to a {@link RemoteCallRequest}: either the method's result or the exception it ended with.
 */
public class RemoteCallResponse {
    private final Object result;
    private final Throwable exception;

    public RemoteCallResponse(Object result) {
        this.result = result;
        this.exception = null;
    }

    public RemoteCallResponse(Throwable exception) {
        this.result = null;
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }

    public Object getResult() {
        return result;
    }
}
