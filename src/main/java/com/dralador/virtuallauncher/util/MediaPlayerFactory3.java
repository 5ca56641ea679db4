/*
 * Holds one shared OTVMediaPlayer3 in a static field and builds the TrackerInfo and VideoInfo
 * objects that configure it. getPlayer creates the player only when the field is empty, so any
 * later context and TrackerInfo are ignored until release clears the field. createTrackerInfo
 * pairs a Tracker with a play type and video info, and createVideoInfo fills a VideoInfo from
 * category and title data.
 */
package com.dralador.virtuallauncher.util;

import android.content.Context;

import com.dralador.tracker.OTVMediaPlayer3;
import com.dralador.tracker.Tracker;
import com.dralador.tracker.entity.VideoInfo;

public class MediaPlayerFactory3 {
    private static OTVMediaPlayer3 instance = null;
    private MediaPlayerFactory3() {
    }
    /**
     * The info argument only takes effect when no player exists yet; to play with different
     * tracking info, call release first.
     */
    public static OTVMediaPlayer3 getPlayer(Context context,OTVMediaPlayer3.TrackerInfo info) {
        if (instance == null) {
            instance = new OTVMediaPlayer3(context,info);
        }
        return instance;
    }
    public static OTVMediaPlayer3.TrackerInfo createTrackerInfo(Context context,VideoInfo videoInfo,String playType){
        Tracker tracker = Tracker.getInstance("920024", context,null);
        return new OTVMediaPlayer3.TrackerInfo(tracker, playType,videoInfo);
    }
    public static VideoInfo createVideoInfo(String categoryID, String categoryName, String firstClass,String secondClass,
                                            String title, int sequence, int totalEpisodes, int totalDuration, int releaseYear,
                                            int scoreType, String directorArray, String starring, String style,String alias){
        VideoInfo videoInfo = new VideoInfo(categoryID, title, sequence, totalEpisodes,
                totalDuration, releaseYear, scoreType, directorArray,
                starring, style, alias);
        // After construction, videoId is set to the category id, genre to the category name,
        // categoryPath to the first class and channelName to the second class, so these four
        // fields are derived from the category arguments.
        videoInfo.videoId = categoryID;
        videoInfo.genre = categoryName;
        videoInfo.categoryPath = firstClass;
        videoInfo.channelName = secondClass;
        return videoInfo;
    }
    public static void release() {
        if (instance == null) {
            return;
        }
        // The player is released before the field is cleared so the next getPlayer builds a new
        // one; calling release again while the field is null does nothing.
        instance.release();
        instance = null;
    }
}
