/*
 * On-demand provider that wraps an Android MediaPlayer. Duration stays at -1 and start offset at
 * 0, because both setters ignore their input. Only the position is read live from the player, on
 * every call.
 */
package com.dralador.tracker.provider;

import android.media.MediaPlayer;

public class MediaPlayerVodInfoProvider implements IVodInfoProvider {
    private MediaPlayer player;
    private double startOffset = 0f;
    private double duration = -1f;

    public MediaPlayerVodInfoProvider(MediaPlayer player) {
        this.player = player;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setDuration(double duration) {
        // DO NOTHING
    }

    /**
     * 点播的startOffset固定为0，设置不生效
     */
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

    @Override
    public double getPosition() {
        // Converts the player's millisecond position to seconds, so 12500 ms gives 12.5. Returns
        // -1 when there is no player or when the call throws.
        if (player != null) {
            try {
                int time = player.getCurrentPosition();
                return (double)time/1000f;
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }
}
