package com.dralador.virtuallauncher.util;

import android.content.Context;

import com.dralador.virtuallauncher.App;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The box's network addresses, read from its network interfaces.
 */
public class IpUtil {

    /**
     * MAC of the wired interface, else of the first interface that has one, as "aa:bb:cc:dd:ee:ff";
     * "" when none can be read.
     */
    public static String getIptvMacString(Context context) {
        try {
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            byte[] mac = eth == null ? null : eth.getHardwareAddress();
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (mac == null || mac.length == 0) {
                    mac = nif.getHardwareAddress();
                }
            }
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    /**
     * The box's own IPv4 address, as the tracker reports it; "" when it has none.
     */
    public static String GetNetIp() {
        String ip = com.dralador.tracker.util.IpUtil.getIpAddress(App.getInstance());
        return ip == null ? "" : ip;
    }
}
