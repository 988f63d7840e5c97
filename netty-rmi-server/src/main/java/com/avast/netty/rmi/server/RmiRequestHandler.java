/*
 * Serves remote method calls. A request arrives as UTF-8 XML, XStream turns it into a call
 * description, the pool supplies the target object, and the method is invoked reflectively on it.
 * The result, or the exception handler's replacement for an error, is wrapped in a response and
 * sent back as UTF-8 XML. Interceptors run before the invocation and, in a finally block, after it
 * with the response. XStream's permitted types are set in two steps: the fixed types in the
 * constructor and the configured wildcards once configuration is injected.
 */
package com.avast.netty.rmi.server;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.annotations.QueryType;
import com.avast.netty.rmi.CallContext;
import com.avast.netty.rmi.ProviderDescriptor;
import com.avast.netty.rmi.RemoteCallRequest;
import com.avast.netty.rmi.RemoteCallResponse;
import com.avast.netty.rmi.RmiCallInterceptor;
import com.avast.netty.rmi.RmiCallInterceptorHelper;
import com.avast.syringe.config.ConfigProperty;
import com.google.protobuf.ByteString;
import com.thoughtworks.xstream.XStream;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty request handler that handles RMI call requests (i.e. invokes methods of specified providers).
 */
public class RmiRequestHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
	
	private final Logger LOGGER = LoggerFactory.getLogger(RmiRequestHandler.class);
	
    @ConfigProperty
    protected RmiProviderPool providerPool;

    @ConfigProperty
    private List<RmiCallInterceptor> rmiCallInterceptors;

    @ConfigProperty(optional = true)
    private ExceptionHandler exceptionHandler = new MessageOnlyExceptionHandler();

    /**
     * XStream type wildcards (for example {@code com.example.api.**}) naming the further types that requests
     * may carry; none by default.
     */
    @ConfigProperty(optional = true)
    private List<String> allowedTypeWildcards = new ArrayList<>();

    /**
     * Marshalling/unmarshalling tool used for (de)serialization of invocation data. It reads only XStream's
     * default safe types, the request's own types and the types that {@link #allowedTypeWildcards} names.
     */
    protected XStream xstream = new XStream();

    public RmiRequestHandler() {
        super(true, false);
        // Default security is set first so that the explicit allowances below are added on top of
        // it.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[] {RemoteCallRequest.class, ProviderDescriptor.class, CallContext.class});
    }

    @PostConstruct
    public void init() {
        // Runs after injection because the wildcard list is a config property; an empty list adds
        // no further types.
        xstream.allowTypesByWildcard(allowedTypeWildcards.toArray(new String[0]));
    }

    @QueryType
    public int getQueryType() {
        return 0;
    }

    @Override
    protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer channelBuffer) throws Exception {

        RemoteCallRequest request = unmarshall(channelBuffer);
        
        // Fail when no provider matches the request
        Object provider = providerPool.getProvider(request.getProviderDescriptor());
        // Thrown before the interceptors and outside the try block, so it leaves this method
        // without an error response and no interceptor sees the call.
        if (provider == null) {
            throw new IllegalArgumentException("provider " + request.getProviderDescriptor() + " not found");
        }

        // Interceptors
        RmiCallInterceptorHelper.before(request, rmiCallInterceptors);

        RemoteCallResponse response = null;
        try {
            Object result = invoke(request.getMethod(), provider, request.getArgs());
            response = new RemoteCallResponse(result);
        } catch (IllegalAccessException e) {
        	LOGGER.error("Cannot call specified method, because a SecurityManager doesn't permit that.", e);
            response = createErrorResponse(e, request);
        } catch (InvocationTargetException e) {
        	// Unwraps the provider's own exception so the exception handler and client see it
        	// rather than the reflection wrapper; it is logged only at debug level, unlike the
        	// other failures.
        	Throwable actualException = e.getCause() != null ? e.getCause() : e;
        	LOGGER.debug("An error occurred when invoking a provider method.", actualException);
            response = createErrorResponse(actualException, request);
        } catch (Throwable t) {
        	LOGGER.error("An error occurred when creating a response.", t);
            response = createErrorResponse(t, request);
        } finally {
            // Runs on every path out of the try and receives whichever success or error response
            // was built.
            RmiCallInterceptorHelper.after(response, rmiCallInterceptors);
        }

        return marshall(response);
    }

    private RemoteCallResponse createErrorResponse(Throwable throwable, RemoteCallRequest remoteCallRequest) {
        // The client receives the handler's replacement, not the original throwable.
        Throwable handledException = exceptionHandler.handleException(throwable, remoteCallRequest);
        return new RemoteCallResponse(handledException);
    }

    private Object invoke(Method method, Object provider, Object[] args) throws Throwable {
        return method.invoke(provider, args);
    }

    protected ChannelBuffer marshall(RemoteCallResponse remoteCallResponse) throws Exception {
        String xml = xstream.toXML(remoteCallResponse);
        return ChannelBuffers.wrappedBuffer(ByteString.copyFromUtf8(xml).toByteArray());
    }

    protected RemoteCallRequest unmarshall(ChannelBuffer channelBuffer) throws Exception {
        // Decodes the buffer's readable bytes as UTF-8; the cast throws ClassCastException if the
        // XML holds some other permitted type.
        String xml = ByteString.copyFrom(channelBuffer.toByteBuffer()).toStringUtf8();
        return (RemoteCallRequest) xstream.fromXML(xml);
    }
}
