// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud;

/**
 * The context of one request; the server makes one per request, a client passes null.
 */
public class RequestContext {
}
