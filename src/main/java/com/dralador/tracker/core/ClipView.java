/*
 * Accumulates the seconds played within one clip and reports them rounded to whole seconds.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.config.TrackerConfig;

public class ClipView {
    private int clipId = -1;
    private double playedSeconds = 0;

    public ClipView(int clipId) {
        this.playedSeconds = 0;
        this.clipId = clipId;
    }

    public void addPlayed(double playTime) {
        this.playedSeconds += playTime;
    }

    public int getPlayedSeconds() {
        int t=(int) Math.round(this.playedSeconds);

        //四舍五入为0但超过最小片段时长时,按1计
        if (t == 0 && playedSeconds > TrackerConfig.getMinClipFraction()) t =1;
        return t;
    }

    public int getClipId() {
        return clipId;
    }
}
