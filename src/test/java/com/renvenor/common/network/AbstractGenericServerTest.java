/*
 * Exercises the server lifecycle with EchoServer over real loopback sockets: binding and echoing,
 * pausing and resuming acceptance, termination and who owns the pools, and failed init or bind.
 * Each test gets a newly found free port, and tearDown terminates whichever server the field holds
 * at the end.
 */
package com.renvenor.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvenor.common.network.example.EchoServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.util.HashedWheelTimer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AbstractGenericServerTest {

    private static final String HOST = "127.0.0.1";

    private int port;

    private EchoServer server = new EchoServer();

    @Before
    public void setUp() throws IOException {
        // Binding port 0 makes the system pick a free port. The socket closes at once so the
        // server can bind that port afterwards.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.setHost(HOST);
        server.setPort(port);
    }

    @After
    public void tearDown() {
        server.terminate();
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket(HOST, port);
        // The five-second read timeout makes a missing echo fail with an exception instead of
        // hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static void assertEchoes(Socket socket) throws IOException {
        socket.getOutputStream().write('x');
        // read returns the byte as an int, so 'x' is compared as 120.
        assertEquals('x', socket.getInputStream().read());
    }

    @Test
    public void initBindsAndEchoes() throws IOException {
        assertTrue(server.init());
        assertTrue(server.isRunning());
        assertTrue(server.isAcceptingConnections());
        try (Socket client = connect()) {
            assertEchoes(client);
        }
    }

    @Test
    public void stopAndStartAcceptingConnections() throws IOException {
        assertTrue(server.init());
        try (Socket client = connect()) {
            assertEchoes(client);
            server.stopAcceptingConnections();
            // Refused, or on JDK 11+, where Netty 3 frees the port at its next selection, reset.
            assertThrows(IOException.class, () -> {
                try (Socket refused = connect()) {
                    assertEchoes(refused);
                }
            });
            // The client that was already connected still echoes, which shows that stopping
            // acceptance leaves existing connections open.
            assertEchoes(client);
            assertTrue(server.isRunning());
        }
        assertTrue(server.startAcceptingConnections());
        try (Socket client = connect()) {
            assertEchoes(client);
        }
    }

    @Test
    public void terminateClosesChannelsAndStopsOnlyItsOwnPools() throws IOException {
        assertTrue(server.init());
        server.terminate();
        // With the no-argument constructor, terminate is expected to shut down the worker pool the
        // server made for itself.
        assertTrue(((ExecutorService) server.workerPool).isShutdown());

        ExecutorService pool = Executors.newCachedThreadPool();
        HashedWheelTimer timer = new HashedWheelTimer();
        // This server gets its pools and timer from the test. setUp runs again to find a new free
        // port for it, and the checks below expect terminate to leave those pools and the timer
        // running.
        server = new EchoServer(pool, pool, timer);
        setUp();
        assertTrue(server.init());
        try (Socket client = connect()) {
            assertEchoes(client);
            server.terminate();
            // A result of -1 means the server closed the connection.
            assertEquals(-1, client.getInputStream().read());
        }
        assertFalse(server.isRunning());
        assertFalse(server.isAcceptingConnections());
        assertFalse(pool.isShutdown());
        // Scheduling a timeout only works on a timer that has not been stopped, so this shows
        // terminate left the timer running.
        timer.newTimeout(timeout -> { }, 1, TimeUnit.SECONDS);
        timer.stop();
        pool.shutdownNow();
    }

    @Test
    public void initOrBindFailuresReturnFalse() throws IOException {
        // Before init, startAcceptingConnections returns false.
        assertFalse(server.startAcceptingConnections());
        server.setPort(0);
        assertFalse(server.init());
        assertFalse(server.isAcceptingConnections());
        server.setPort(port);
        // Holding the port with a plain socket makes the bind fail, so init returns false.
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getByName(HOST))) {
            assertFalse(server.init());
        }
        assertFalse(server.isAcceptingConnections());
        // Even after two failed inits, terminate is expected to shut down the worker pool the
        // server made for itself.
        server.terminate();
        assertTrue(((ExecutorService) server.workerPool).isShutdown());
    }
}
