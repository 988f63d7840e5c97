package com.avast.netty.rmi.server;

import com.avast.netty.rmi.RemoteCallRequest;

/**
 * Interface that is used to create a response in case of error occurrence. By default a {@link MessageOnlyExceptionHandler} is used. In an actual project
 * is better to use specialized classes that implement this interface to retrieve more data about exceptions.
 */
public interface ExceptionHandler {

    /**
     * Returns {@link Throwable} instance containing exception data. The instance is included in the response returned to client code.
     *
     * @param throwable         a throwable.
     * @param remoteCallRequest remote call request.
     * @return exception that will be included in the response.
     */
    Throwable handleException(Throwable throwable, RemoteCallRequest remoteCallRequest);

}
