/*
 * Accepts TCP connections on one port and runs a supplied ConnectionHandler for each one on a
 * cached thread pool. start binds the socket and submits an accept loop to the pool. Every
 * accepted socket becomes another pool task, and all their Futures are kept in tasks under the
 * server's monitor. stop cancels them all with interruption, closes the socket, calls
 * release(null) on the handler and shuts the pool down. A stopped TcpServer therefore cannot be
 * started again, and callers create a new one.
 */
package com.norlavik.server;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServer {
    private final static Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    protected ServerSocket serverSocket;
    /**
     * Holds the Futures of the accept loop and of every connection task so stop can interrupt
     * them. Guarded by the TcpServer monitor.
     */
    private final ArrayList<Future<?>> tasks = new ArrayList<Future<?>>();
    /**
     * Threads are created as needed: one for the accept loop plus one per live connection.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("TcpServerExecThread-%d").build());
    private ConnectionHandler handler;

    public TcpServer() {

    }

    public synchronized void stop() {
        for (Future<?> task : tasks) {
            // Passing true interrupts running tasks. That ends the accept loop and any handler
            // loop that checks for interruption.
            task.cancel(true);
        }
        tasks.clear();
        try {
            // Closing the socket also makes a blocked accept throw SocketException.
            serverSocket.close();
        } catch (IOException e) {
            log.debug("close server socket", e);
        }
        // release(null) tells the handler that the whole server is going away, as opposed to
        // release(connection) for a single client.
        handler.release(null);
        executor.shutdown();
    }

    public synchronized void start(ConnectionHandler handler, InetAddress address, int port) throws IOException {
        this.handler = handler;
        log.debug("Creating the server object on port " + port);
        if (address == null) {
            this.serverSocket = new ServerSocket(port);
        } else {
            // With an address, the socket binds only to that address, with a backlog of 50 pending
            // connections.
            this.serverSocket = new ServerSocket(port, 50, address);
        }
        // accept returns every second with SocketTimeoutException, so the loop rechecks
        // interruption at least once per second.
        serverSocket.setSoTimeout(1000);
        Future<?> acceptLoopTask = executor.submit(new AcceptLoop());
        tasks.add(acceptLoopTask);
    }

    final class AcceptLoop implements Callable<Void> {

        @Override
        public final Void call() {
            return acceptConnections();
        }

        private Void acceptConnections() {
            Socket clientSocket = null;
            try {
                // accept client connections
                // and handle every connection in a new thread
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        clientSocket = serverSocket.accept();
                        log.debug("TcpServer established new client connection on port {} from {}",
                                clientSocket.getLocalPort(), clientSocket.getInetAddress());
                        // Locks the same monitor as stop, so no connection is added to tasks while
                        // stop is iterating over it and clearing it.
                        synchronized (TcpServer.this) {
                            Future<?> connectionHandler = executor.submit(new ClientConnectionHandler(clientSocket));
                            tasks.add(connectionHandler);
                        }
                    }
                    catch (SocketTimeoutException ex) {
                        // stay listening
                    }
                    catch (SocketException e) {
                        // A SocketException, such as the one caused when stop closes the socket,
                        // is logged, and the loop goes round again to check for interruption.
                        log.debug(e.getMessage());
                    }
                    catch (Exception e) {
                        log.debug("TcpServer connection failure on port " + clientSocket.getLocalPort() + " from "
                                + clientSocket.getInetAddress().getHostAddress(), e);
                    }
                }
            }
            // close server socket before terminating
            finally {
                log.debug(Thread.currentThread().getName() + " finished");
                // Ending the loop closes the socket. Callers test that with isClosed to decide
                // whether to start a new server.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    }
                    catch (IOException e) {
                        log.error("Error while trying to close TCP connection for SmallTCPServer", e);
                    }
                }
            }
            return null;
        }
    }

    final class ClientConnectionHandler implements Callable<Void> {

        private final Socket socket;
        /**
         * Kept to reach the handler the enclosing server was started with.
         */
        private TcpServer server = TcpServer.this;

        /**
         * Handles a single client connection.
         */
        ClientConnectionHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public final Void call() {
            return handleConnection();
        }

        private Void handleConnection() {
            // Adapts the socket to a Connection in the SERVER role. The streams are taken from the
            // socket each time they are requested.
            Connection connection = new Connection() {

                @Override
                public final PeerRole getRole() {
                    return PeerRole.SERVER;
                }

                @Override
                public final OutputStream getOutputStream() throws IOException {
                    return socket.getOutputStream();
                }

                @Override
                public final InputStream getInputStream() throws IOException {
                    return socket.getInputStream();
                }

                @Override
                public final String getRemoteAddress() {
                    return socket.getInetAddress().getHostAddress();
                }

            };
            try {
                // Runs on this pool thread until the handler returns or throws.
                server.handler.handle(connection);
            } catch (IOException e) {
                // An IOException is logged at debug level as the likely sign that the peer went
                // away. Any other Throwable is logged as an error.
                log.debug(
                        "connection handler (from " + this.socket.getInetAddress().getHostAddress() + ":"
                                + this.socket.getLocalPort() +
                                ") received i/o error removing handler (maybe the remote was closed or got unavailable): {}",
                        e.getMessage());
            } catch (Throwable t) {
                log.error("unknown error.", t);
            } finally {
                // however the handler ends, its connection is closed and released
                try {
                    this.socket.close();
                } catch (IOException ioe) {
                    log.debug("failed closing socket client of handler: {}", ioe.getMessage());
                }
                // release runs after the socket is closed, whichever way the handler ended.
                server.handler.release(connection);
            }
            return null;
        }
    }

}
