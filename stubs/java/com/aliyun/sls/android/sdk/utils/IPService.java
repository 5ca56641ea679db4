/*
 * Stand-in for the log service SDK's IPService, which no registry serves: it fetches the public
 * address from the given URL on a worker thread and hands it to the handler as message 1530101.
 */
package com.aliyun.sls.android.sdk.utils;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class IPService {

    public static final int HANDLER_MESSAGE_GETIP_CODE = 1530101;
    private static final IPService INSTANCE = new IPService();

    public static IPService getInstance() {
        return INSTANCE;
    }

    public void asyncGetIp(final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                    String ip = reader.readLine();
                    if (ip != null) {
                        handler.sendMessage(Message.obtain(handler, HANDLER_MESSAGE_GETIP_CODE, ip.trim()));
                    }
                } catch (Exception e) {
                    // no address: the caller keeps the one it has
                }
            }
        }).start();
    }
}
