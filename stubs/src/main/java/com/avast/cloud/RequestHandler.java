// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud;

public interface RequestHandler<Req, Resp> {
    RequestJob<? extends Resp> handleRequest(RequestContext requestContext, Req request) throws Exception;
}
