/*
 * Drives OobCommandHandler over loopback sockets as a client would. connect starts the main server
 * on port 13200, opens a socket and runs Protocol.handshake. Each command then goes out as a
 * varint length and a Messages.Command. Each answer comes back as a status varint, followed by a
 * payload for MESSAGE and ERROR. WIFI_OOB and SENSOR_OOB open streams on ports 13100 and 13101,
 * which carry length-delimited frames until a stop command closes the port again. close runs after
 * every test and stops the main server.
 */
package com.norlavik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.device.DeviceSession;
import com.norlavik.j.protocol.ScanMessages;
import com.norlavik.radio.Platform;
import com.norlavik.radio.RadioPlatformTest;
import com.norlavik.radio.protocol.ScanSample;
import com.norlavik.sensor.ConfigProvider;
import com.norlavik.sensor.SensorProtos.SensorReading;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class CommandServerTest {
    private static final Logger log = LoggerFactory.getLogger(CommandServerTest.class);
    private final SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);
    /**
     * One handler per test, since JUnit creates a new instance of the class for each test.
     */
    private final OobCommandHandler server = new OobCommandHandler(new ConfigProvider(RuntimeEnvironment.getApplication()));
    private Socket socket;
    private CodedInputStream in;
    private CodedOutputStream out;

    private void connect() throws IOException {
        server.startMainServer();
        // Port 13200 is the main server's fixed port; the advertiser test expects its payload to
        // end with it.
        socket = new Socket(InetAddress.getLoopbackAddress(), 13200);
        in = CodedInputStream.newInstance(socket.getInputStream());
        out = CodedOutputStream.newInstance(socket.getOutputStream());
        // The handshake must finish before any command is sent.
        Protocol.handshake(log, in, out);
    }

    @After
    public void close() throws IOException {
        // socket stays null in tests that never call connect, such as the advertiser test.
        if (socket != null) {
            socket.close();
        }
        server.stopMainServer();
    }

    private int send(Messages.Command.Type type, Messages.Command.Action action) throws IOException {
        Messages.Command.Builder command = Messages.Command.newBuilder().setType(type);
        if (action != null) {
            command.setAction(action);
        }
        // The length prefix comes first, so the handler knows where the command ends.
        out.writeRawVarint32(command.build().getSerializedSize());
        command.build().writeTo(out);
        out.flush();
        // Only the status is read; a MESSAGE or ERROR payload is left in the stream for the
        // caller.
        return in.readRawVarint32();
    }

    /** Reads the next frame of an OOB stream: its length, then the message. */
    private static void readFrame(CodedInputStream stream, GeneratedMessageLite.Builder<?, ?> builder)
            throws IOException {
        // The limit confines mergeFrom to this frame, so later bytes on the connection stay
        // unread.
        int limit = stream.pushLimit(stream.readRawVarint32());
        builder.mergeFrom(stream, null);
        stream.popLimit(limit);
    }

    @Test
    public void agentInfoAndUnknownCommands() throws IOException {
        connect();
        assertEquals(Protocol.MESSAGE, send(Messages.Command.Type.AGENT_INFO, null));
        Messages.AgentInfo.Builder builder = Messages.AgentInfo.newBuilder();
        readFrame(in, builder);
        Messages.AgentInfo info = builder.build();
        assertEquals(DeviceSession.INSTANCE.deviceId, info.getAgentId());
        assertSame(Messages.AgentInfo.AgentType.ANDROID, info.getAgentType());
        assertEquals(Build.MODEL, info.getModel());
        assertEquals(Long.valueOf(Build.TIME), info.getBuildTime());

        // A hand-built command of two bytes: tag 8 for field 1, then 99 as a one-byte varint, a
        // number that gets the Unknown Command error.
        out.writeRawVarint32(2);
        out.writeEnum(1, 99);
        out.flush();
        assertEquals(Protocol.ERROR, in.readRawVarint32());
        // The error text follows the status as a length-prefixed UTF-8 string.
        assertEquals("Unknown Command", in.readBytes().toStringUtf8());

        // a stopped server's handler ends, at the latest after the command it is reading, and
        // closes the connection
        server.stopMainServer();
        // If the connection is not closed within 3 s, the read throws SocketTimeoutException,
        // which is not a SocketException, so the test fails.
        socket.setSoTimeout(3000);
        try {
            out.writeRawVarint32(2);
            out.writeEnum(1, 1); // NOP
            out.flush();
            // Reads until end of stream; -1 means the handler closed the connection.
            while (socket.getInputStream().read() >= 0) {
                // the NOP's answer, if the handler read it
            }
        } catch (java.net.SocketException closedWithTheNopUnread) {
            // reset, which tells of a closed connection too
        }
    }

    @Test
    public void mainServerStartsOnceItsPortIsFree() throws Exception {
        // Starting while another socket holds port 13200 must not throw; the port is freed when
        // the try block ends.
        try (java.net.ServerSocket taken = new java.net.ServerSocket(13200)) {
            server.startMainServer();
        }
        // connect calls startMainServer again, now with the port free, and a NOP must be
        // acknowledged.
        connect();
        assertEquals(Protocol.ACK, send(Messages.Command.Type.NOP, null));
    }

    @Test
    public void wifiOobStreamsPlatformEnvelopesUntilStopped() throws Exception {
        connect();
        // START is acknowledged before the stream port is connected to.
        assertEquals(Protocol.ACK, sendAction(Messages.Command.Type.WIFI_OOB, Messages.Command.Action.WRITE_ACK_RETVAL_START));
        try (Socket stream = new Socket(InetAddress.getLoopbackAddress(), 13100)) {
            long deadline = System.currentTimeMillis() + 5000;
            // A sample is published every 20 ms until the stream has bytes, so the test does not
            // depend on when forwarding begins; after 5 s the loop gives up.
            while (stream.getInputStream().available() == 0 && System.currentTimeMillis() < deadline) {
                Platform.INSTANCE.getEventBus().publish(new ScanSample(7, "oob", "cc:dd", System.currentTimeMillis(), -40, 0));
                Thread.sleep(20);
            }
            // a frame of the radio stream: its length, then the envelope and the message it names
            CodedInputStream frames = CodedInputStream.newInstance(stream.getInputStream());
            // The outer frame length must cover exactly the envelope and the message, as the check
            // for zero remaining bytes shows.
            int limit = frames.pushLimit(frames.readRawVarint32());
            ScanMessages.ScanResult.ScanResultBuilder result = ScanMessages.ScanResult.newBuilder();
            assertSame(ScanMessages.EnvelopeType.DATA, RadioPlatformTest.readPacket(frames, result));
            assertEquals(0, frames.getBytesUntilLimit());
            frames.popLimit(limit);
            // These samples set no network type and arrive with radio type WLAN.
            assertSame(ScanMessages.RadioType.WLAN, result.build().getRadioType());
        }
        // After STOP is acknowledged, the stream port must refuse connections again.
        assertEquals(Protocol.ACK, sendAction(Messages.Command.Type.WIFI_OOB, Messages.Command.Action.READ_NACK_STOP));
        assertRefused(13100);
    }

    @Test
    public void outgoingOobCommandsGetOneErrorAndStartNothing() throws Exception {
        connect();
        for (Messages.Command.Type type : new Messages.Command.Type[]{Messages.Command.Type.WIFI_OOB, Messages.Command.Type.SENSOR_OOB}) {
            // Two commands per type are sent back to back: the bare type, then START with an
            // outgoing peer. They get a single answer, as in sendAction.
            for (Messages.Command command : new Messages.Command[]{Messages.Command.newBuilder().setType(type).build(),
                    Messages.Command.newBuilder().setType(type).setAction(Messages.Command.Action.WRITE_ACK_RETVAL_START)
                            .setOutgoing("peer").build()}) {
                out.writeRawVarint32(command.getSerializedSize());
                command.writeTo(out);
            }
            out.flush();
            assertEquals(Protocol.ERROR, in.readRawVarint32());
            // The enum name of the type appears in the text, for example Outgoing WIFI_OOB not
            // implemented.
            assertEquals("Outgoing " + type + " not implemented", in.readBytes().toStringUtf8());
            // the next command gets its own answer
            assertEquals(Protocol.MESSAGE, send(Messages.Command.Type.AGENT_INFO, null));
            // The AgentInfo frame is read, so the next round starts with no unread bytes.
            readFrame(in, Messages.AgentInfo.newBuilder());
        }
        // Neither stream port was opened by the refused commands.
        assertRefused(13100);
        assertRefused(13101);
    }

    /** An OOB command is answered after the command that carries its action. */
    private int sendAction(Messages.Command.Type type, Messages.Command.Action action) throws IOException {
        // This command, without an action, gets no answer of its own; only the one sent by send is
        // answered.
        Messages.Command first = Messages.Command.newBuilder().setType(type).build();
        out.writeRawVarint32(first.getSerializedSize());
        first.writeTo(out);
        out.flush();
        return send(type, action);
    }

    /** The port refuses connections within 3 s: a stopped server lets go of it once its accept times out. */
    public static void assertRefused(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            // A successful connect means the port is still open; the socket closes at once and the
            // check retries after 50 ms.
            try (Socket open = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(50);
            } catch (ConnectException expected) {
                return;
            }
        }
        fail("port " + port + " still open");
    }

    @Test
    public void sensorOobStreamsSensorReadingsUntilStopped() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("accelerometer");
        // Added before connect, so the accelerometer exists when the SENSOR_OOB stream starts.
        shadowOf(sensorManager).addSensor(accelerometer);
        connect();
        assertEquals(Protocol.ACK, sendAction(Messages.Command.Type.SENSOR_OOB, Messages.Command.Action.WRITE_ACK_RETVAL_START));
        try (Socket stream = new Socket(InetAddress.getLoopbackAddress(), 13101)) {
            long deadline = System.currentTimeMillis() + 5000;
            while (stream.getInputStream().available() == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(sensorManager).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 3f}).build());
                Thread.sleep(20);
            }
            SensorReading.SensorReadingBuilder reading = SensorReading.newBuilder();
            // Sensor frames carry no envelope: only a length and a SensorReading.
            readFrame(CodedInputStream.newInstance(stream.getInputStream()), reading);
            assertEquals("accelerometer", reading.build().getName());
        }
        assertEquals(Protocol.ACK, sendAction(Messages.Command.Type.SENSOR_OOB, Messages.Command.Action.READ_NACK_STOP));
        assertRefused(13101);
        // After stop, no sensor listener remains registered.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void advertiserSendsItsPayloadsToTheSetAddress() throws Exception {
        // Port 0 gives the receiver a free port on loopback.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            // The property, as host:port, is where startAdvertiser sends. It is set before the
            // start and cleared in finally, so later tests do not see it.
            System.setProperty("norlavik.advertiser", "127.0.0.1:" + receiver.getLocalPort());
            server.startAdvertiser();
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            receiver.receive(packet);
            String payload = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            // The ASCII payload starts with a fixed word and the device id, and ends with the main
            // server port 13200.
            assertTrue(payload, payload.startsWith("INDOORS-AGENT " + DeviceSession.INSTANCE.deviceId + " "));
            assertTrue(payload, payload.endsWith(":13200"));
        } finally {
            server.stopAdvertiser();
            System.clearProperty("norlavik.advertiser");
        }
    }
}
