/*
 * Opens Netty client channels either to a TCP host and port or to a Unix domain socket path. All
 * channels share one NIO event loop group held by a singleton. Each connect blocks until it
 * finishes. The channel comes back with auto-read off and an empty pipeline, so the client that
 * takes it chooses its handlers before any bytes are read.
 */
package com.torlelin.iosinfra.channel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDomainSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnixDomainSocketAddress;

public class SocketChannelFactory {

    private static final SocketChannelFactory INSTANCE = new SocketChannelFactory();

    /**
     * A thread count of 0 lets Netty choose its default. Daemon threads keep the group from
     * holding the JVM open.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("ios-infra", true));

    public static SocketChannelFactory getInstance() {
        return INSTANCE;
    }

    public Channel newChannelForUnixDomain(String path) {
        return connect(NioDomainSocketChannel.class, UnixDomainSocketAddress.of(path));
    }

    public Channel newChannel(String host, int port) {
        return connect(NioSocketChannel.class, new InetSocketAddress(host, port));
    }

    private Channel connect(Class<? extends Channel> channelClass, SocketAddress address) {
        // Bootstrap refuses to connect without a handler, so an initializer that adds nothing is
        // supplied.
        ChannelFuture future = new Bootstrap().group(group).channel(channelClass)
                .option(ChannelOption.AUTO_READ, false)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                    }
                })
                .connect(address).awaitUninterruptibly();
        if (!future.isSuccess()) {
            // A failed connect surfaces as an IllegalStateException that names the address and
            // wraps Netty's cause.
            throw new IllegalStateException("Unable to connect to " + address, future.cause());
        }
        return future.channel();
    }
}
