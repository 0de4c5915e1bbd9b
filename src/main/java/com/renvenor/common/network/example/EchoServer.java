/*
 * Runs a minimal server on AbstractGenericServer that checks its port and writes each inbound
 * message back on the channel it came in on. The overridden members give the base class its
 * logger, the port check and the pipeline for each connection, and they use the inherited port
 * field and channel group. The main method reads the port and host, calls init, and calls
 * terminate once standard input yields.
 */
package com.renvenor.common.network.example;

import com.renvenor.common.Logger;
import com.renvenor.common.network.AbstractGenericServer;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.Timer;

/**
 * Example server: writes every message it receives back to its sender.
 */
public class EchoServer extends AbstractGenericServer {

    private static final Logger LOG = new Logger(EchoServer.class);

    public EchoServer() {
    }

    public EchoServer(final Executor bossPool, final Executor workerPool, final Timer timer) {
        super(bossPool, workerPool, timer);
    }

    @Override
    protected Logger log() {
        return LOG;
    }

    @Override
    protected boolean performPreLaunchValidations() {
        // Only 1 to 65535 passes, so both 0 and negative numbers make the check return false.
        if (port < 1 || port > 65535) {
            log().error("{} needs a port from 1 to 65535, not {}.", new Object[]{this, port});
            return false;
        }
        return true;
    }

    @Override
    protected ChannelPipelineFactory createPipelineFactory() {
        // The lambda builds a new handler each time it is called, so connections never share
        // handler state.
        return () -> Channels.pipeline(new SimpleChannelUpstreamHandler() {
            @Override
            public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
                // Adding the channel to the group lets a group-wide close reach this connection,
                // and the tests expect a connected client to read end of stream after terminate.
                getChannelGroup().add(e.getChannel());
            }

            @Override
            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                // With no decoder in the pipeline, whatever object the transport delivered is
                // written back unchanged.
                e.getChannel().write(e.getMessage());
            }
        });
    }

    /**
     * Arguments: the port, then the host. Serves until Enter is pressed.
     */
    public static void main(String[] args) throws IOException {
        EchoServer server = new EchoServer();
        // Integer.valueOf throws NumberFormatException on a non-numeric port, which ends main
        // before init.
        if (args.length > 0) {
            server.setPort(Integer.valueOf(args[0]));
        }
        if (args.length > 1) {
            server.setHost(args[1]);
        }
        // A failed init ends the process with status 1.
        if (!server.init()) {
            System.exit(1);
        }
        // Blocks until one byte or end of input arrives on standard input.
        System.in.read();
        server.terminate();
    }
}
