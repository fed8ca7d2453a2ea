/*
 * Extends the command server with out-of-band streams for Wi-Fi and sensor data on an Android
 * device. A WIFI_OOB or SENSOR_OOB command is followed by a second Command whose action starts or
 * stops the matching stream. Starting opens a dedicated TcpServer whose connection handler is the
 * measurement store feeding it: port 13100 for Wi-Fi and 13101 for sensors. Stopping closes that
 * server and detaches the data source. Agent info reports the Android Build properties instead of
 * a host name.
 */
package com.norlavik.server;

import android.os.Build;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.norlavik.device.DeviceSession;
import com.norlavik.measurement.Measurement;
import com.norlavik.measurement.MeasurementBuffer;
import com.norlavik.measurement.MeasurementStore;
import com.norlavik.radio.Platform;
import com.norlavik.radio.protocol.OobResponse;
import com.norlavik.sensor.ConfigProvider;
import com.norlavik.sensor.SensorSample;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OobCommandHandler extends CommandServer {

    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    private TcpServer sensorServer, wifiServer;
    private MeasurementStore<Measurement, OobResponse> wifiSource;
    private MeasurementStore<SensorSample, Measurement> sensorSource;
    /**
     * Supplies sensor samples to sensorSource once it is registered, and is asked to drop it when
     * the stream stops.
     */
    private ConfigProvider context;

    public OobCommandHandler(ConfigProvider context) {
        this.context = context;
    }

    public void startWifiOob() {
        // Repeated starts are ignored while the Wi-Fi server's socket is still open. After a stop
        // the socket is closed, so the next start builds a fresh server and source.
        if ((wifiServer == null) || wifiServer.serverSocket.isClosed()) {
            // Enabling Wi-Fi OOB on the platform returns the store that collects the data and also
            // serves it to clients as the connection handler.
            wifiSource = Platform.INSTANCE.setWifiOobEnabled(true);
            try {
                wifiServer = new TcpServer();
                wifiServer.start(wifiSource, null, 13100);
            } catch (IOException e) {
                logger.error("error starting wifi oob tcpserver", e);
            }
        }
    }

    public void stopWifiOob() {
        if (wifiServer != null)
            wifiServer.stop();
        // Disabling runs even when no server was started.
        Platform.INSTANCE.setWifiOobEnabled(false);
    }

    public void startSensorOob() {
        if ((sensorServer == null) || sensorServer.serverSocket.isClosed()) {
            // Each start makes a fresh buffered store and registers it for SensorSample data
            // before clients can connect.
            sensorSource = new MeasurementStore<SensorSample, Measurement>(new MeasurementBuffer());
            sensorSource.register(context, SensorSample.class);
            try {
                sensorServer = new TcpServer();
                sensorServer.start(sensorSource, null, 13101);
            } catch (IOException e) {
                logger.error("error starting sensor oob tcpserver", e);
            }
        }
    }

    public void stopSensorOob() {
        if (sensorServer != null)
            sensorServer.stop();
        context.unregister(sensorSource);
    }

    @Override
    protected void handleWifiOob(Logger log, final CodedInputStream reader, CodedOutputStream writer)
            throws IOException {
        // The action arrives in a second Command, read right after the one that selected WIFI_OOB.
        Messages.Command command = Protocol.readCommand(log, reader);
        // A request whose outgoing field is non-null gets an error reply, and nothing is started
        // or stopped.
        if (command.getOutgoing() != null) {
            Protocol.sendError(log, writer, "Outgoing WIFI_OOB not implemented");
            return;
        }

        // WRITE_ACK_RETVAL_START starts the stream and READ_NACK_STOP stops it, and both reply
        // with an ack. Any other action gets an error.
        if (Messages.Command.Action.WRITE_ACK_RETVAL_START.equals(command.getAction())) {
            startWifiOob();
            Protocol.sendAck(log, writer);
        } else if (Messages.Command.Action.READ_NACK_STOP.equals(command.getAction())) {
            stopWifiOob();
            Protocol.sendAck(log, writer);
        } else {
            Protocol.sendError(log, writer, "invalid action");
        }
    }

    @Override
    protected void handleSensorOob(Logger log, final CodedInputStream reader, CodedOutputStream writer)
            throws IOException {
        // Uses the same two-step exchange as handleWifiOob, acting on the sensor stream.
        Messages.Command command = Protocol.readCommand(log, reader);
        if (command.getOutgoing() != null) {
            Protocol.sendError(log, writer, "Outgoing SENSOR_OOB not implemented");
            return;
        }

        if (Messages.Command.Action.WRITE_ACK_RETVAL_START.equals(command.getAction())) {
            startSensorOob();
            Protocol.sendAck(log, writer);
        }
        else if (Messages.Command.Action.READ_NACK_STOP.equals(command.getAction())) {
            stopSensorOob();
            Protocol.sendAck(log, writer);
        }
        else {
            Protocol.sendError(log, writer, "invalid action");
        }
    }

    @Override
    public void sendAgentInfo(Logger log, CodedOutputStream writer) throws IOException {
        Messages.AgentInfo.Builder agentInfo = Messages.AgentInfo.newBuilder();
        agentInfo.setAgentId(DeviceSession.INSTANCE.deviceId);
        // Replaces the base host-name lookup with this device's Android build properties.
        agentInfo.setAgentType(Messages.AgentInfo.AgentType.ANDROID);
        agentInfo.setBoard(Build.BOARD);
        agentInfo.setBrand(Build.BRAND);
        agentInfo.setCpuAbi(Build.CPU_ABI);
        agentInfo.setDevice(Build.DEVICE);
        agentInfo.setDisplay(Build.DISPLAY);
        agentInfo.setFingerprint(Build.FINGERPRINT);
        agentInfo.setHost(Build.HOST);
        agentInfo.setBuildId(Build.ID);
        agentInfo.setManufacturer(Build.MANUFACTURER);
        agentInfo.setModel(Build.MODEL);
        agentInfo.setProduct(Build.PRODUCT);
        agentInfo.setTags(Build.TAGS);
        agentInfo.setType(Build.TYPE);
        agentInfo.setUser(Build.USER);
        agentInfo.setBuildTime(Build.TIME);
        Protocol.sendMessage(log, writer, agentInfo.build());
    }
}
