// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud;

import java.util.concurrent.Callable;

/**
 * The work of answering one request; {@link #call()} runs it.
 */
public interface RequestJob<T> extends Callable<T> {
}
