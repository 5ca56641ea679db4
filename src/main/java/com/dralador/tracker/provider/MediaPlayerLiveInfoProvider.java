/*
 * Live-stream provider that wraps an Android MediaPlayer and reports fixed values. Both setters
 * ignore their argument, so getDuration and getStartOffset return the same numbers for the life of
 * the object.
 */
package com.dralador.tracker.provider;

import android.media.MediaPlayer;

public class MediaPlayerLiveInfoProvider implements ILiveInfoProvider {
    private MediaPlayer player;
    // 直播的startOffset固定为0，duration固定为-1
    private double startOffset = 0f;
    private double duration = -1f;

    /**
     * The player is only stored and handed back by getPlayer; none of the reported values is read
     * from it.
     */
    public MediaPlayerLiveInfoProvider(MediaPlayer player) {
        this.player = player;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setDuration(double duration) {
        // DO NOTHING
    }

    public void setStartOffset(double startOffset) {
        // DO NOTHING
    }

    @Override
    public double getDuration() {
        return duration;
    }

    @Override
    public double getStartOffset() {
        return startOffset;
    }
}
