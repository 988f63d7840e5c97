package com.avast.netty.rmi.client;

/**
 * Abstraction over a remote host and port.
 */
public interface RemoteAddress {

    /**
     * Get remote host name.
     * @return remote host name
     */
    String getHost();

    /**
     * Get remote port.
     * @return remote port
     */
    Integer getPort();
}
