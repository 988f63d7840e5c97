/*
 * Unchecked exception carrying a message and optionally a cause, so callers need not declare it.
 */
package com.avast.netty.rmi;

public class NettyRmiException extends RuntimeException {
    public NettyRmiException(String message) {
        super(message);
    }

    public NettyRmiException(String message, Throwable cause) {
        super(message, cause);
    }
}
