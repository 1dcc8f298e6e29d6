package com.evlanex.videotiktok11;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Returns true while a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the host has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Only interface state is checked, so a link without internet access still counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interface can be read: treated as no network
        }
        return false;
    }
}
