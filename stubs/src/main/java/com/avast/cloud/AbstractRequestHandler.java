// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud;

/**
 * A handler whose job runs {@link #handleRequest_}.
 */
public abstract class AbstractRequestHandler<Req, Resp> implements RequestHandler<Req, Resp> {

    /**
     * The two flags tune the host framework's scheduling, which this stand-in does not have; they are
     * accepted and left unused.
     */
    protected AbstractRequestHandler(boolean firstFlag, boolean secondFlag) {
    }

    protected abstract Resp handleRequest_(RequestContext requestContext, Req request) throws Exception;

    @Override
    public RequestJob<? extends Resp> handleRequest(RequestContext requestContext, Req request) {
        return () -> handleRequest_(requestContext, request);
    }
}
