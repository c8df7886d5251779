/*
 * Finds one of the device's IP addresses as text by walking each network interface and its
 * addresses in enumeration order.
 */
package com.obdaro.android.tools.data;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public enum NetworkUtils {;

    /**
     * The first non-loopback address of the device, IPv4 or IPv6 as asked; "" when there is none.
     */
    public static String getIPAddress(final boolean useIPv4) {
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first non-loopback address of the wanted family wins; passing false
                    // accepts any address that is not IPv4.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        final String text = address.getHostAddress();
                        final int zone = text.indexOf('%');
                        // IPv6 text can end in a zone suffix after '%', which is cut off, so
                        // "fe80::1%wlan0" gives "fe80::1".
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
            // An error while listing interfaces gives "", the same as finding no match.
            return "";
        }
        return "";
    }
}
