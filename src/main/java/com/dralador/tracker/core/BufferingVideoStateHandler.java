/*
 * Measures buffering time while the player sits in a buffering state. beginHandle starts a Timer
 * that calls tickBuffer every second. Each tick adds the elapsed milliseconds to the load offset
 * if buffering began while initializing or preparing; otherwise it adds them, in seconds, to the
 * last buffer entry. endHandle takes one last tick and then cancels the timer, so tickBuffer runs
 * both on the Timer thread and on the caller's thread.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.util.TrackerLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BufferingVideoStateHandler extends VideoStateHandler {
    private final static int BUFFER_GAP_MS = 1000; // Buffer时间设置为每秒钟
    private final int gapThresholdMs = BUFFER_GAP_MS;

    private Date _prevTime = null;
    private Timer _timer = null;
    private Date _lastTick;
    private Date _tick = null;
    private boolean _inLoading = false;

    public BufferingVideoStateHandler(PlayLogic manager) {
        super(manager);
    }

    @Override
    public void beginHandle(String stateName) {
        super.beginHandle(stateName);
        _lastTick = new Date();
        if (("initialized".equals(this.playLogic.state)) || ("preparing".equals(this.playLogic.state))) {
            TrackerLog.info("Buffer", "将时间加入到loading中");
            _inLoading = true;
        } else {
            TrackerLog.info("Buffer", "开始缓冲处理...");
            GeneralStatisticsVideoResult stats = this.playLogic.getStatistics();
            //首先上来增加一次buffer
            if (_prevTime == null || (_lastTick.getTime() - _prevTime.getTime()) > BUFFER_GAP_MS) {
                stats.addBufferDuration(0.0);
            }
        }
        // This is set in both branches, so the next gap check measures from this start.
        _prevTime = _lastTick;
        // Each beginHandle creates its own Timer, and endHandle cancels it.
        _timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                tickBuffer();
            }
        };
        // The first tick runs at once, then every BUFFER_GAP_MS.
        _timer.schedule(task, 0, BUFFER_GAP_MS);
    }

    private void tickBuffer() {
        _tick = new Date();
        double gap = _tick.getTime() - _lastTick.getTime();
        _lastTick = _tick;
        // Ticks are 1000 ms apart, so a gap over 2000 ms in either direction (a clock change) is
        // counted as 1000 ms.
        if (Math.abs(gap) > (2 * gapThresholdMs)) {
            TrackerLog.info("Buffer", "buffer增量重置为" + BUFFER_GAP_MS);
            gap = BUFFER_GAP_MS;
        }
        if (_inLoading) {
            GeneralStatisticsVideoResult s = this.playLogic.getStatistics();
            // loadOffset counts milliseconds, truncated to int, while extendLastBuffer below is
            // given seconds (gap / 1000).
            s.loadOffset += (int) (gap);
        } else
            this.playLogic.getStatistics().extendLastBuffer(gap / 1000);
    }

    @Override
    public void endHandle(String stateName) {
        super.endHandle(stateName);
        TrackerLog.info("Buffer", "缓存结束");
        // This final tick captures the time since the last scheduled tick. Ending 400 ms after a
        // tick adds 0.4 seconds.
        tickBuffer();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }
}
