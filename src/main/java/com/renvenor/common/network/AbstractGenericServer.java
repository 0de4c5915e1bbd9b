/*
 * Runs a Netty NIO TCP server whose subclasses supply the logger, pre-launch checks and pipeline
 * factory. init() fills in a default host and port, runs the checks, builds the bootstrap, channel
 * group and pipeline, then binds. startAcceptingConnections() and stopAcceptingConnections() can
 * later bind or unbind the acceptor while keeping the bootstrap. terminate() unbinds, closes the
 * grouped channels and frees the pools and timer only if this class created them. init, terminate
 * and both accepting methods lock the instance, while running is volatile so isRunning() reads it
 * without the lock.
 */
package com.renvenor.common.network;

import com.renvenor.common.Initializable;
import com.renvenor.common.Logger;
import com.renvenor.common.NamedThreadFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * Base for Netty servers: sets up the bootstrap and manages binding, unbinding and shutdown.
 */
public abstract class AbstractGenericServer implements Initializable {

    /**
     * A host equal to this binds to the wildcard address with only the port.
     */
    public static final String ANY_HOST = "*";

    public static final String HOST = ANY_HOST;

    public static final int PORT = 69;

    protected String host;

    protected Integer port;

    protected final Executor bossPool;

    protected final Executor workerPool;

    protected final Timer timer;

    /**
     * terminate() reads this so that executors and a timer passed in by the caller are left for
     * the caller to shut down.
     */
    protected boolean internalPoolsAndTimer;

    /**
     * Set true by a successful bind and false only at the end of terminate(); unbinding alone
     * leaves it true.
     */
    protected volatile boolean running;

    /**
     * Null means unbound, which is all that isAcceptingConnections() checks.
     */
    protected Channel acceptor;

    protected ChannelGroup channelGroup;

    protected ServerBootstrap bootstrap;

    public AbstractGenericServer(final Executor bossPool, final Executor workerPool, final Timer timer) {
        this.bossPool = bossPool;
        this.workerPool = workerPool;
        this.timer = timer;
        internalPoolsAndTimer = false;
    }

    public AbstractGenericServer() {
        workerPool = Executors.newCachedThreadPool(new NamedThreadFactory("Workers"));
        bossPool = Executors.newCachedThreadPool(new NamedThreadFactory("Boss"));
        timer = new HashedWheelTimer();
        internalPoolsAndTimer = true;
    }

    @Override
    public synchronized boolean init() {
        // Defaults are applied before validation, so the checks see a non-null host and port.
        setupDefaults();
        if (!performPreLaunchValidations()) {
            return false;
        }
        log().info("Launching {} on {}:{}...", new Object[]{this, host, port});
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossPool, workerPool));
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.reuseAddress", true);
        // Named from toString(), for example "EchoServer-all-channels" for a subclass named
        // EchoServer.
        channelGroup = new CleanupChannelGroup(this + "-all-channels");
        bootstrap.setPipelineFactory(createPipelineFactory());
        // If the bind fails, the bootstrap stays set, so a later startAcceptingConnections() can
        // retry.
        return startAcceptingConnections();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void terminate() {
        log().info("Shutting down {}...", new Object[]{this});
        stopAcceptingConnections();
        // Unbinding comes first, so a bound acceptor is closed even when running is false. After
        // that, only a server that init() set up, even if its bind failed, has channels and
        // resources to release.
        if (bootstrap == null) {
            return;
        }
        // Waits for every grouped channel to close before resources are released.
        channelGroup.close().awaitUninterruptibly();
        if (internalPoolsAndTimer) {
            timer.stop();
            // This also shuts down the executors held by the channel factory, which is why
            // external pools skip it.
            bootstrap.releaseExternalResources();
        }
        log().info("{} stopped.", new Object[]{this});
        running = false;
    }

    public synchronized void stopAcceptingConnections() {
        if (!isAcceptingConnections()) {
            return;
        }
        // Blocks until the close completes; clearing the field lets a later call bind again.
        acceptor.close().awaitUninterruptibly();
        acceptor = null;
        log().info("{} unbound acceptor from {}:{}; no longer accepting incoming connections.", new Object[]{this, host, port});
    }

    public synchronized boolean startAcceptingConnections() {
        if (isAcceptingConnections()) {
            return true;
        }
        // Without init() there is no bootstrap or pipeline to bind with.
        if (bootstrap == null) {
            log().error("{}'s startAcceptingConnections() cannot be called before init().", new Object[]{this});
            return false;
        }
        try {
            if (ANY_HOST.equals(host)) {
                acceptor = bootstrap.bind(new InetSocketAddress(port));
            } else {
                acceptor = bootstrap.bind(new InetSocketAddress(host, port));
            }
        } catch (ChannelException e) {
            // bind() throws, rather than return an unbound channel, when the address can't be taken.
            log().error("{} failed to bind acceptor to {}:{}.", new Object[]{this, host, port, e});
            return false;
        }
        if (!acceptor.isBound()) {
            log().error("{} failed to bind acceptor to {}:{}.", new Object[]{this, host, port});
            return false;
        }
        log().info("{} successfully bound to {}:{}; now accepting incoming connections.", new Object[]{this, host, port});
        running = true;
        return true;
    }

    public boolean isAcceptingConnections() {
        return (acceptor != null);
    }

    /**
     * Only null fields are filled, so values from setHost() or setPort() before init() are kept.
     */
    protected void setupDefaults() {
        if (host == null) {
            host = HOST;
        }
        if (port == null) {
            port = PORT;
        }
    }

    protected abstract Logger log();

    protected abstract boolean performPreLaunchValidations();

    protected abstract ChannelPipelineFactory createPipelineFactory();


    public String getHost() {
        return host;
    }

    /**
     * A new host takes effect only on the next bind; the current acceptor keeps its address.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public ChannelGroup getChannelGroup() {
        return channelGroup;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
