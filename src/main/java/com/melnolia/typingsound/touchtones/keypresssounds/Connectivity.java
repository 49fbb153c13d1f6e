/*
 * Walks every network interface the runtime reports and returns at the first one that qualifies.
 * Only interface state is checked, so true does not mean any remote host can be reached.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Connectivity {
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return false;
    }
}
