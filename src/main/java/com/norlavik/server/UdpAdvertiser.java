/*
 * A daemon thread that repeatedly sends advertisement strings over UDP to one target address and
 * port. Each round, it binds a short-lived socket on port 13546 for every local address, sends
 * every payload from it and closes it. It then sleeps intervalMillis, and the local addresses and
 * payloads are looked up again every third round. shutdown stops the loop by clearing running and
 * interrupting any sleep.
 */
package com.norlavik.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpAdvertiser extends Thread {
    private final static Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    private final int port;
    private final int intervalMillis;
    private final InetAddress address;
    /**
     * Volatile because shutdown is called from another thread.
     */
    private volatile boolean running = true;
    private DatagramSocket socket;

    public UdpAdvertiser(InetAddress address, int port, int intervalMillis) {
        super("LocalUDPAdvertiser-Thread");
        this.setDaemon(true);
        this.address = address;
        this.port = port;
        this.intervalMillis = intervalMillis;
    }

    private static Collection<byte[]> toAsciiBytes(Collection<String> strings) {
        Collection<byte[]> bytes = new ArrayList<>(strings.size());
        for (String string : strings)
            try {
                bytes.add(string.getBytes("ASCII"));
            } catch (UnsupportedEncodingException e) {
                // The checked encoding exception is rethrown as an AssertionError rather than
                // skipping the string.
                throw new AssertionError(e);
            }
        return bytes;
    }

    public void shutdown() {
        running = false;
        this.interrupt();
    }

    @Override
    public void run() {
        Collection<InetAddress> interfaces = null;
        Collection<byte[]> payloads = null;
        // Starting at 3 forces a lookup in the first round. With the increment below, the lookup
        // repeats in rounds 1, 4, 7 and so on.
        int cnt = 3;
        while (running) {
            // refresh the local addresses and payloads every third round
            if (cnt == 3) {
                interfaces = NetworkUtils.getAddresses(NetworkUtils.getInterfaces());
                payloads = toAsciiBytes(NetworkUtils.getAdvertisements(interfaces));
                cnt = 0;
            }
            cnt++;
            for (InetAddress inetAddress : interfaces)
                try {
                    InetSocketAddress bindspec = new InetSocketAddress(inetAddress, 13546);
                    // Binding to each address sends the packets out from that address. If port
                    // 13546 is already taken there, the BindException skips only that address.
                    socket = new DatagramSocket(bindspec);
                    try {
                        for (byte[] bytes : payloads) {
                            DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, address, port);
                            socket.send(datagramPacket);
                        }
                    } catch (IOException e) {
                        log.debug("send broadcast datagram", e);
                    }
                } catch (BindException e) {
                    log.debug("", e);
                } catch (SocketException e) {
                    log.debug("", e);
                } finally {
                    if (socket != null) socket.close();
                }
            try {
                sleep(intervalMillis);
            } catch (InterruptedException e) {
                log.debug("advertiser shutdown", e);
                // An interrupt during sleep ends the loop by clearing running.
                shutdown();
            }
        }
    }
}
