/*
 * Decides whether a viewing counts as a bounce, using the clips watched and the video length. The
 * thresholds are read from TrackerConfig on every call, so later setter changes apply at once.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.config.TrackerConfig;

public class BounceInfoProvider {

    public Boolean isBounce(ClipView clips[], double videoDuration) {
        // With no clip data the viewing counts as a bounce, whatever the duration.
        if (clips == null || clips.length == 0) {
            return true;
        }
        int countWatched = 0;
        int countAll = 0;
        for (ClipView c : clips) {
            countAll++;
            // A clip counts as watched by its rounded seconds, so 0.3 seconds of play counts,
            // because ClipView reports it as 1.
            if (c.getPlayedSeconds() > 0) {
                countWatched++;
            }
        }

        double bounceThreshold = TrackerConfig.getBounceThreshold();

        Double portVisited = Double.valueOf((double) countWatched / countAll);
        // Both conditions must hold. For example, 1 of 10 clips watched gives 0.1, which is under
        // the 0.2 default, and a 45-second video is under 60, so it is a bounce. A 60-second video
        // is not.
        if ((portVisited < bounceThreshold) && (videoDuration < TrackerConfig.getBounceTimeLimit())) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean isShortSession(double videoDuration) {
        if (videoDuration < TrackerConfig.getBounceTimeLimit())
            return true;
        return false;
    }

    public Boolean isShortSessionPrimitive(double videoDuration) {
        if (videoDuration < TrackerConfig.getBounceTimeLimit())
            return true;
        return false;
    }

}
