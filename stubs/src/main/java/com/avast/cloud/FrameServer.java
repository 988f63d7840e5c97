// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

/**
 * The host part: serves one handler over TCP. Each message, both ways, is a frame of a 4-byte length
 * and the bytes. A request whose handling throws gets no answer: its connection is closed.
 */
public class FrameServer {
    private final String host;
    private final int port;
    private final AbstractRequestHandler<ChannelBuffer, ChannelBuffer> handler;
    private ServerBootstrap bootstrap;
    private ExecutionHandler executionHandler;
    private final ChannelGroup channels = new DefaultChannelGroup();

    public FrameServer(String host, int port, AbstractRequestHandler<ChannelBuffer, ChannelBuffer> handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;
    }

    /**
     * Starts listening and returns the port it listens on (a free one when the port given was 0).
     */
    public int start() {
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(16, 0, 0));
        bootstrap.setPipelineFactory(() -> Channels.pipeline(
                new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                new LengthFieldPrepender(4),
                executionHandler,
                new SimpleChannelUpstreamHandler() {
                    @Override
                    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
                        channels.add(e.getChannel());
                    }

                    @Override
                    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
                        ChannelBuffer answer = handler.handleRequest(new RequestContext(), (ChannelBuffer) e.getMessage()).call();
                        e.getChannel().write(answer);
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
                        e.getChannel().close();
                    }
                }));
        Channel channel = bootstrap.bind(new InetSocketAddress(host, port));
        channels.add(channel);
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    public void stop() {
        channels.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
        executionHandler.releaseExternalResources();
    }
}
