package com.dralador.tracker.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The tracker's HTTP: the rich-info lookup and the beacons sent to the tracking server.
 */
public class NetUtil {
    private static final String TAG = "NetUtil";
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * Asks url and returns the response body, or null when the request fails or the server does
     * not answer 200. A null body makes a GET; otherwise the body is POSTed.
     */
    public static byte[] request(String url, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                IOUtil.closeQuietly(out);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                TrackerLog.error(TAG, url + " answered " + connection.getResponseCode());
                return null;
            }
            return IOUtil.readBytes(connection.getInputStream());
        } catch (IOException e) {
            TrackerLog.error(TAG, url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends one beacon: a GET of url followed by query (which starts with "?").
     */
    public static void sendData(String url, String query) {
        byte[] answer = request(url + query, null);
        TrackerLog.info(TAG, "sent " + url + (answer != null ? " ok" : " failed"));
    }
}
