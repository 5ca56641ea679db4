package com.dralador.virtuallauncher.util;

import android.net.TrafficStats;

/**
 * Keeps the previous sample, so each instance measures the rate since its own last call.
 */
public class NetSpeed {
    private static final String TAG = "NetSpeed";
    private long lastTime = 0;
    private long lastRxKb = 0;
    /**
     * 获取当前网速
     * speed = (当前下载字节byte-上次下载字节byte)/(当前时间-上次时间)
     * 单位为 kb/s
     *
     * @param uid 应用uid
     * @return 速度
     */
    public String getSpeed(int uid) {
        long currentRxKb = getRxKb(uid);
        long currentTime = System.currentTimeMillis();
        long speed = 0;
        // Equal timestamps give 0 instead of dividing by zero. Example: 5000 KB more over 2000 ms
        // gives 5000*1000/2000 = 2500 kb/s. On the first call lastTime is still 0.
        if (currentTime != lastTime) {
            speed = (currentRxKb - lastRxKb) * 1000 / (currentTime - lastTime);
        }
        lastTime = currentTime;
        lastRxKb = currentRxKb;
        return String.valueOf(speed) + " kb/s";
    }
    /**
     * 获取开机以来设备的总接收流量，指定uid不支持流量统计时返回0
     *
     * @param uid 指定uid
     * @return total Rx from boot in KB
     */
    public  long getRxKb(int uid) {
        return (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED) ? 0
                : (TrafficStats.getTotalRxBytes() / 1024);
        // convert to KB
    }
}
