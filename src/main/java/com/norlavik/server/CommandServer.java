/*
 * Runs the control endpoint that remote tools talk to, plus a UDP advertiser that announces it.
 * startMainServer listens on TCP port 13200 and hands every accepted connection to one shared
 * handler. The handler performs the protocol handshake, then loops reading Commands and
 * dispatching them to the overridable handleWifiOob, handleSensorOob and sendAgentInfo hooks. The
 * advertiser and the main server are started and stopped independently. Each start is skipped
 * while the previous instance is still running.
 */
package com.norlavik.server;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.norlavik.device.DeviceSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandServer {

    public static final CommandServer instance = new CommandServer();
    private static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    private volatile TcpServer tcpServer;
    private UdpAdvertiser advertiser;
    private ConnectionHandler handler;

    public CommandServer() {
        // The same handler object serves every connection, each on its own TcpServer thread, so it
        // keeps no per-connection state.
        handler = new ConnectionHandler() {

            @Override
            public void release(Connection connection) {
            }

            @Override
            public final void handle(final Connection connection) throws IOException {
                InputStream inputStream = connection.getInputStream();
                OutputStream outputStream = connection.getOutputStream();
                CodedInputStream reader = CodedInputStream.newInstance(inputStream);
                CodedOutputStream writer = CodedOutputStream.newInstance(outputStream);

                Protocol.handshake(log, reader, writer);

                // The loop ends when TcpServer cancels the task with interruption. It also ends
                // when reading or writing throws IOException, which propagates to TcpServer and
                // closes the socket.
                while (!Thread.currentThread().isInterrupted()) {
                    Messages.Command command = Protocol.readCommand(log, reader);
                    switch (command.getType()) {
                    case WIFI_OOB: {
                        handleWifiOob(log, reader, writer);
                        break;
                    }
                    case SENSOR_OOB: {
                        handleSensorOob(log, reader, writer);
                        break;
                    }
                    case AGENT_INFO: {
                        sendAgentInfo(log, writer);
                        break;
                    }
                    case NOP: {
                      Protocol.sendAck(log, writer);
                      break;
                    }
                    // Unrecognised command types get an error reply, and the connection stays open
                    // for the next command.
                    default: {
                        Protocol.sendError(log, writer, "Unknown Command");
                    }
                    }
                }
            }
        };
    }

    public void startAdvertiser() {
        // A running advertiser is reused, while a dead or stopped one is replaced.
        if ((advertiser != null) && advertiser.isAlive()) return;
        try {
            // The setting norlavik.advertiser ("address:port") points the advertisements elsewhere.
            String target = System.getProperty("norlavik.advertiser", "237.234.183.2:5000");
            // The target is split at the last colon: the text before it is the host and the text
            // after it is the port. The third constructor argument makes the advertiser send every
            // 5000 ms.
            int colon = target.lastIndexOf(':');
            advertiser = new UdpAdvertiser(Inet4Address.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1)), 5000);
            advertiser.start();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void stopAdvertiser() {
        if (advertiser != null)
            advertiser.shutdown();
    }

    /**
     * This base version replies with an error and reads nothing further from the stream.
     * Subclasses override it, along with handleSensorOob.
     */
    protected void handleWifiOob(Logger log, final CodedInputStream reader, CodedOutputStream writer)
            throws IOException {
        CommandServer.log.debug("enableWifiOob");
        Protocol.sendError(log, writer, "WIFI_OOB not implemented");
    }

    protected void handleSensorOob(Logger log, final CodedInputStream reader, CodedOutputStream writer)
            throws IOException {
        CommandServer.log.debug("enableSensorOob");
        Protocol.sendError(log, writer, "SENSOR_OOB not implemented");
    }

    public void startMainServer() {
        // A new server is made only if none exists or the old socket is closed. TcpServer's accept
        // loop closes the socket when it ends.
        if ((tcpServer == null) || tcpServer.serverSocket.isClosed()) {
            try {
                tcpServer = new TcpServer();
                // A null address binds port 13200 on all local interfaces.
                tcpServer.start(handler, null, 13200);
                log.debug("Starting TcpServer for mainTcpListener");
            } catch (IOException e) {
                e.printStackTrace();
                // a server that could not bind is not kept, so the next start tries again
                tcpServer = null;
            }
        } else return;

    }

    public void stopMainServer() {
        if (tcpServer != null)
            tcpServer.stop();
    }

    public void sendAgentInfo(Logger log, CodedOutputStream writer) throws IOException {
        String hostname = "unknown";
        // The device name is the host name of the first local address found, or "unknown" when
        // none is found.
        Collection<InetAddress> interfaces = NetworkUtils.getAddresses(NetworkUtils.getInterfaces());
        if (!interfaces.isEmpty())
            hostname = interfaces.iterator().next().getHostName();
        Messages.AgentInfo.Builder agentInfo = Messages.AgentInfo.newBuilder();
        agentInfo.setAgentId(DeviceSession.INSTANCE.deviceId);
        agentInfo.setAgentType(Messages.AgentInfo.AgentType.PC);
        agentInfo.setDevice(hostname);
        Protocol.sendMessage(log, writer, agentInfo.build());
    }
}
