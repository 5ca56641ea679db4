/*
 * Samples NetSpeed at regular intervals on a java.util.Timer thread and posts each reading as a
 * Message to the supplied Handler. The chained setters set the delay, period and message code,
 * which take effect at the next start. start calls stop first, so each instance has at most one
 * active schedule. Because a cancelled Timer cannot be reused, start always builds a new Timer and
 * task.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class NetSpeedTimer {
    /**
     * Sentinel meaning no code was set; the task then sends MSG_SPEED instead.
     */
    private static final int DEFAULT_WHAT = -101011010;
    public static final int MSG_SPEED = 101010;
    /**
     * With the defaults, the first sample comes after one second and then one comes every second.
     */
    private long delay = 1000;
    private long period = 1000;
    private int what = DEFAULT_WHAT;
    private Context context;
    private NetSpeed netSpeed;
    private Handler handler;
    private SpeedTimerTask task;
    private Timer timer;
    public NetSpeedTimer(Context context, NetSpeed netSpeed, Handler handler) {
        this.context = context;
        this.netSpeed = netSpeed;
        this.handler = handler;
    }
    public NetSpeedTimer setDelay(long delayInMillioSeconds) {
        delay = delayInMillioSeconds;
        return this;
    }
    public NetSpeedTimer setPeriod(long periodInMillioSeconds) {
        period = periodInMillioSeconds;
        return this;
    }
    public NetSpeedTimer setWhat(int what) {
        this.what = what;
        return this;
    }
    /**
     * Each call stops the previous Timer, then creates a new one and replaces task.
     */
    public void start() {
        // Without this stop, the old Timer thread would keep sending messages next to the new one.
        stop();
        timer = new Timer();
        task = new SpeedTimerTask(context, netSpeed, handler, what);
        timer.schedule(task, delay, period);
    }
    public void stop() {
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }
    /**
     计时
     */
    private static class SpeedTimerTask extends TimerTask {
        /**
         * The task holds its own copies of the settings, so setters called after start do not
         * change a running schedule.
         */
        private Context context;
        private NetSpeed netSpeed;
        private Handler handler;
        private int what;
        public SpeedTimerTask(Context context, NetSpeed netSpeed, Handler handler, int what) {
            this.context = context;
            this.handler = handler;
            this.netSpeed = netSpeed;
            this.what = what;
        }
        @Override
        public void run() {
            // A null NetSpeed or Handler makes every tick do nothing instead of throwing on the
            // timer thread.
            if(netSpeed == null || handler == null) {
                return;
            }
            Message msg = handler.obtainMessage();
            if (what != DEFAULT_WHAT){
                msg.what = what;
            } else {
                msg.what = MSG_SPEED;
            }
            // The reading for this app's uid becomes msg.obj as a string such as "12 kb/s", and
            // sendMessage delivers it on the Handler's own thread.
            msg.obj = netSpeed.getSpeed(context.getApplicationInfo().uid);
            handler.sendMessage(msg);
        }
    }
}
