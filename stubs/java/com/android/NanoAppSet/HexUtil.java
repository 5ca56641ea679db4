// Stand-in for the dongle vendor SDK's HexUtil (com.android.NanoAppSet): byte-array formatting.
package com.android.NanoAppSet;

public class HexUtil {

    /** The first len bytes as upper-case hex pairs separated by spaces. */
    public static String toHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** One char per byte (ISO-8859-1), zero bytes included. */
    public static String bytesToString(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chars[i] = (char) (data[i] & 0xFF);
        }
        return new String(chars);
    }
}
