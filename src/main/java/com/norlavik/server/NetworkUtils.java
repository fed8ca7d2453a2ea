package com.norlavik.server;

import com.norlavik.device.DeviceSession;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** This machine's network interfaces and addresses, and what the advertiser announces. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The interfaces that are up, loopback included. */
    public static Collection<NetworkInterface> getInterfaces() {
        Collection<NetworkInterface> up = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    up.add(networkInterface);
                }
            }
        } catch (SocketException e) {
            // no interface can be read: none is up
        }
        return up;
    }

    /** The IPv4 addresses of the interfaces, loopback last. */
    public static Collection<InetAddress> getAddresses(Collection<NetworkInterface> interfaces) {
        ArrayList<InetAddress> addresses = new ArrayList<>();
        for (NetworkInterface networkInterface : interfaces) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    addresses.add(address.isLoopbackAddress() ? addresses.size() : 0, address);
                }
            }
        }
        return addresses;
    }

    /** One announcement for each address: "INDOORS-AGENT <device id> <address>:13200". */
    public static Collection<String> getAdvertisements(Collection<InetAddress> addresses) {
        Collection<String> advertisements = new ArrayList<>();
        for (InetAddress address : addresses) {
            advertisements.add(Protocol.GREETING.split("/")[0] + " " + DeviceSession.INSTANCE.deviceId + " "
                    + address.getHostAddress() + ":13200");
        }
        return advertisements;
    }
}
