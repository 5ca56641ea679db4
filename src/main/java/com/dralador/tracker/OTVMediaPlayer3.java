/*
 * Wraps an OTVPlayer so that each playback call and player callback is also reported to a Play
 * session that the PlayFactory builds from the tracker id, the video info and the play type. The
 * six listener setters only store the caller's listener. The internal listeners installed on the
 * superclass report the state first, then forward to the stored listener. The play type picks the
 * position provider and the kind of MetaInfo sent when preparing ends. lastSeekTime, shared by
 * seekTo, the seek-complete callback, the info callback and reportState, drops buffering reports
 * within 2000 ms of a seek. A reset must run before any playback call, since those calls
 * dereference play.
 */
package com.dralador.tracker;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.dralador.player.OTVPlayer;
import com.dralador.tracker.entity.LiveMetaInfo;
import com.dralador.tracker.entity.MetaInfo;
import com.dralador.tracker.entity.ShiftMetaInfo;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.entity.VodMetaInfo;
import com.dralador.tracker.play.Play;
import com.dralador.tracker.play.PlayFactory;
import com.dralador.tracker.provider.IInfoProvider;
import com.dralador.tracker.provider.ILiveInfoProvider;
import com.dralador.tracker.provider.IShiftInfoProvider;
import com.dralador.tracker.provider.IVodInfoProvider;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

public class OTVMediaPlayer3 extends OTVPlayer {
    /**
     * The four play-type codes are compared with equals and used as switch labels. The ad type
     * shares the vod position provider and VodMetaInfo.
     */
    public static final String vodPlayerType = "vopl";
    public static final String livePlayerType = "lvpl";
    public static final String shiftPlayerType = "sfpl";
    public static final String adPlayerType = "adpl";

    /**
     * Held weakly, so get() can yield null once the context is collected, and that null is then
     * passed to PlayFactory.create.
     */
    private WeakReference<Context> contextRef;

    private Tracker tracker;
    private VideoInfo videoInfo;
    private String playerType;
    private Play play;
    /**
     * Wall-clock milliseconds of the last seekTo call or seek completion. At 0, any real clock
     * time exceeds the 2000 ms window, so the first buffering start is reported.
     */
    private long lastSeekTime = 0;

    /**
     * Caller listeners, stored by the overridden setters and set back to null by every
     * resetWithTrackerInfo.
     */
    private OTVPlayer.OnBufferingUpdateListener bufferingUpdateListener = null;
    private OTVPlayer.OnCompletionListener completionListener = null;
    private OTVPlayer.OnErrorListener errorListener = null;
    private OTVPlayer.OnInfoListener infoListener = null;
    private OTVPlayer.OnPreparedListener preparedListener = null;
    private OTVPlayer.OnSeekCompleteListener seekCompleteListener = null;
    /**
     * These wrappers are the only listeners the superclass receives, because this class's setters
     * never pass caller listeners on.
     */
    private OTVPlayer.OnBufferingUpdateListener internalBufferingUpdateListener;
    private OTVPlayer.OnCompletionListener internalCompletionListener;
    private OTVPlayer.OnErrorListener internalErrorListener;
    private OTVPlayer.OnInfoListener internalInfoListener;
    private OTVPlayer.OnPreparedListener internalPreparedListener;
    private OTVPlayer.OnSeekCompleteListener internalSeekCompleteListener;

    private IVodInfoProvider vodInfoProvider;
    private IShiftInfoProvider shiftInfoProvider;
    private IVodInfoProvider vodPlaybackProvider;
    private ILiveInfoProvider liveInfoProvider;
    /**
     * Set true only in the prepared callback and false on each reset. While false, an error with
     * no caller error listener closes the preparing phase as failed.
     */
    private boolean prepared;
    /**
     * Built lazily by the prepared or error callback when null, replaced by reportMetaInfo and
     * cleared by resetVideoTracker.
     */
    private MetaInfo metaInfo;

    public OTVMediaPlayer3(Context context, TrackerInfo info) {
        super();

        contextRef = new WeakReference<>(context);

        // The reset called next switches on playerType and calls tracker.getTrackerId(), so info
        // must carry a non-null play type and tracker.
        if (info != null) {
            tracker = info.tracker;
            videoInfo = info.videoInfo;
            playerType = info.playType;
        }

        // the constructor's error listener does not log errors
        resetWithTrackerInfo(info, false);


    }


    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;

        // With no session yet, the stored value is used when the next session is created.
        if (play != null)
            play.setVideoInfo(this.videoInfo);
    }

    public void setMetaInfo(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }

    /**
     * Stops the current session and clears meta info and the prepared flag so the next prepare
     * builds a fresh one. Listeners and the seek time are kept. playType and the tracker must be
     * non-null.
     */
    public void resetVideoTracker(Context context ,String playType, VideoInfo videoInfo) {
        if (play != null) {
            play.stop();
        }

        metaInfo = null;
        prepared = false;

        contextRef = new WeakReference<>(context);

        this.videoInfo = videoInfo;
        playerType = playType;

        IInfoProvider provider = null;

        // An unmatched type leaves provider null. The providers used here are the ones built by
        // the last resetWithTrackerInfo and are not rebuilt.
        if (playerType.equals(livePlayerType)) {
            provider = liveInfoProvider;
        } else if (playerType.equals(vodPlayerType)) {
            provider = vodPlaybackProvider;
        } else if (playerType.equals(shiftPlayerType)) {
            provider = shiftInfoProvider;
        } else if (playerType.equals(adPlayerType)) {
            provider = vodPlaybackProvider;
        }

        // Unlike resetWithTrackerInfo, this keeps the caller listeners and the internal listeners
        // already registered.
        play = PlayFactory.create(playerType, tracker.getTrackerId(), this.videoInfo, provider, contextRef.get());
    }


    /**
     * Carries the tracker, play type and video info that a reset copies into the player's fields.
     */
    public static class TrackerInfo {
        public TrackerInfo(Tracker tracker, String playType, VideoInfo videoInfo) {
            this.tracker = tracker;
            this.playType = playType;
            this.videoInfo = videoInfo;
        }

        public Tracker tracker;
        public String playType;
        public VideoInfo videoInfo;
    }

    /**
     * The public reset logs errors, while the constructor passes false.
     */
    public void resetWithTrackerInfo(TrackerInfo info) {
        resetWithTrackerInfo(info, true);
    }

    private void resetWithTrackerInfo(TrackerInfo info, final boolean logErrors) {
        // Cleared so that a buffering start right after the reset is not taken as seek-caused.
        lastSeekTime = 0;

        // A running session is ended before it is replaced.
        if (play != null) {
            play.stop();
        }
        play = null;

        // After a reset, callers must register their listeners again.
        bufferingUpdateListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        seekCompleteListener = null;

        if (info != null) {
            tracker = info.tracker;
            videoInfo = info.videoInfo;
            playerType = info.playType;
        }

        prepared = false;

        // Each provider is a new anonymous object that reads this player. getPosition turns
        // milliseconds into seconds, so 12345 ms gives 12.345.
        vodInfoProvider = new IVodInfoProvider() {
            @Override
            public double getPosition() {
                return OTVMediaPlayer3.this.getCurrentPosition() / 1000.0;
            }

            @Override
            public double getDuration() {
                return -1;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }
        };

        shiftInfoProvider = new IShiftInfoProvider() {
            @Override
            public Date getShiftTime() {
                return null;
            }

            @Override
            public double getDuration() {
                return 0;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }
        };

        vodPlaybackProvider = new IVodInfoProvider() {
            @Override
            public double getPosition() {
                return OTVMediaPlayer3.this.getCurrentPosition() / 1000.0;
            }

            @Override
            public double getDuration() {
                return -1;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }
        };

        liveInfoProvider = new ILiveInfoProvider() {
            @Override
            public double getDuration() {
                return 0;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }
        };

        IInfoProvider provider = null;

        // A switch on a String throws NullPointerException when playerType is null. An unmatched
        // type leaves provider null.
        switch (playerType) {
            case livePlayerType:
                provider = liveInfoProvider;
                break;
            case vodPlayerType:
                provider = vodPlaybackProvider;
                break;
            case shiftPlayerType:
                provider = shiftInfoProvider;
                break;
            case adPlayerType:
                provider = vodPlaybackProvider;
                break;
        }

        play = PlayFactory.create(playerType, tracker.getTrackerId(), videoInfo, provider, contextRef.get());

        internalBufferingUpdateListener = new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(OTVPlayer mp, int percent) {
                if (bufferingUpdateListener != null)
                    bufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        };

        internalCompletionListener = new OnCompletionListener() {
            @Override
            public void onCompletion(OTVPlayer mp) {
                // The session is marked stopped before the caller's completion listener runs.
                play.setState("stopped");

                if (completionListener != null)
                    completionListener.onCompletion(mp);
            }
        };

        internalErrorListener = new OnErrorListener() {
            @Override
            public boolean onError(OTVPlayer mp, int what, int extra, String url) {
                if (logErrors) {
                    Log.e("tttttttttttt", "onError: " + what + "," +extra + "," + url);
                }
                // Only the two named codes keep their names. Any other code,
                // MediaPlayer.MEDIA_ERROR_UNKNOWN included, is reported as MEDIA_ERROR_UNKNOWN.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        play.reportError("MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        play.reportError("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                        break;
                    default:
                        play.reportError("MEDIA_ERROR_UNKNOWN");
                        break;
                }

                play.setState("error_end");

                // With a caller listener, its return value is returned and endPreparing is not
                // called here. That caller can close preparing through reportMetaInfo instead.
                if (errorListener != null) {
                    return errorListener.onError(mp, what, extra, url);
                } else if (!prepared) {
                    if (metaInfo == null) {
                        metaInfo = createMetaInfo(mp);
                    }

                    play.endPreparing(false, metaInfo);
                }

                return false;
            }
        };

        internalInfoListener = new OnInfoListener() {
            @Override
            public boolean onInfo(OTVPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        long current = System.currentTimeMillis();
                        // Seek-caused buffering is skipped. With a seek at time t, a start at
                        // t+1500 gives 1500, not above 2000, so no state is set, while t+2500 sets
                        // buffering.
                        if (current - lastSeekTime > 2000) {
                            play.setState("buffering");
                        }
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        // A buffering end always sets playing, even when the matching start was
                        // skipped.
                        play.setState("playing");
                        break;
                }

                if (infoListener != null)
                    infoListener.onInfo(mp, what, extra);

                // False is returned whatever the caller's info listener returned.
                return false;
            }
        };

        internalPreparedListener = new OnPreparedListener() {
            @Override
            public void onPrepared(OTVPlayer mp) {
                // The caller's listener runs first, so by the time endPreparing(true) is sent it
                // may have set metaInfo through reportMetaInfo.
                if (preparedListener != null)
                    preparedListener.onPrepared(mp);

                if (metaInfo == null) {
                    metaInfo = createMetaInfo(mp);
                }

                prepared = true;

                play.endPreparing(true, metaInfo);
            }
        };

        internalSeekCompleteListener = new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(OTVPlayer mp) {
                // Refreshed here too, so the 2000 ms window also counts from seek completion.
                lastSeekTime = System.currentTimeMillis();
                play.setState("playing");

                if (seekCompleteListener != null)
                    seekCompleteListener.onSeekComplete(mp);
            }
        };

        // The superclass setters are called directly, because this class's own setters only store
        // the listener.
        super.setOnBufferingUpdateListener(internalBufferingUpdateListener);
        super.setOnCompletionListener(internalCompletionListener);
        super.setOnErrorListener(internalErrorListener);
        super.setOnInfoListener(internalInfoListener);
        super.setOnPreparedListener(internalPreparedListener);
        super.setOnSeekCompleteListener(internalSeekCompleteListener);
    }

    public boolean hasTracker() {
        return tracker != null;
    }

    public void reportState(String state) {
        if ("buffering".equals(state)) {
            long current = System.currentTimeMillis();

            // The bound here is strict in the other direction from the info callback. At exactly
            // 2000 ms after a seek, reportState sends buffering while the info callback skips it.
            if (current - lastSeekTime < 2000) {
                return;
            }
        }

        // Any state other than buffering passes straight to the session when one exists.
        if (play != null)
            play.setState(state);
    }

    private MetaInfo createMetaInfo(OTVPlayer player) {
        MetaInfo metaInfo = null;
        // The duration comes from integer division of the player's duration, so 90500 ms gives 90. An
        // unmatched type returns null.
        if (playerType.equals(adPlayerType) || playerType.equals(vodPlayerType)) {
            VodMetaInfo vodMetaInfo = new VodMetaInfo();
            vodMetaInfo.duration = player.getDuration() / 1000L;
            metaInfo = vodMetaInfo;
        } else if (playerType.equals(livePlayerType)) {
            metaInfo = new LiveMetaInfo();
        } else if (playerType.equals(shiftPlayerType)) {
            metaInfo = new ShiftMetaInfo();
        }
        return metaInfo;
    }

    /**
     * Each overridden playback call sets the session state before calling the superclass. If the
     * superclass throws, the state has already been recorded.
     */
    @Override
    public void pause() throws IllegalStateException {
        play.setState("paused");
        super.pause();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        // startIfNotPlaying runs before the preparing state is set, and both run before the
        // blocking prepare.
        play.startIfNotPlaying();
        play.setState("preparing");
        super.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        play.startIfNotPlaying();
        play.setState("preparing");
        super.prepareAsync();
    }

    @Override
    public void release() {
        // The session is stopped but play is kept, so later calls on this object still reach it.
        play.stop();
        super.release();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        // Set before calling the superclass so that buffering started by the seek falls inside the
        // 2000 ms window.
        lastSeekTime = System.currentTimeMillis();
        play.setState("seeking");

        super.seekTo(msec);
    }

    /**
     * The data-source and looping overrides add no tracking and only delegate.
     */
    @Override
    public void setDataSource(Context context, Uri uri, int playerType) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(context, uri, playerType);
    }

    @Override
    public void setDataSource(FileDescriptor assetFd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(assetFd, offset, length);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(fd);
    }

    @Override
    public void setDataSource(String path, int playerType) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(path, playerType);
    }

    @Override
    public void setLooping(boolean looping) {
        super.setLooping(looping);
    }

    /**
     * Only stores the listener. The internal wrapper set on the superclass calls it after
     * reporting to the session.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    @Override
    public void start() throws IllegalStateException {
        play.setState("playing");

        // Keeps the screen on during playback, and runs after the playing state is sent.
        setScreenOnWhilePlaying(true);
        super.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        play.setState("stopped");
        super.stop();
    }

    /**
     * A null argument keeps the cached meta info. If nothing is cached either, endPreparing is not
     * called at all.
     */
    public void reportMetaInfo(Boolean result, MetaInfo metaInfo) {
        if (metaInfo != null)
            this.metaInfo = metaInfo;

        if (this.metaInfo != null) {
            play.endPreparing(result, this.metaInfo);
        }
    }

    /**
     * Passes all four arguments through and returns the session's result.
     */
    public boolean sendEvent(String key, String value, String extraKey, int extraValue)
    {
        return play.recordEventWithArgs(key, value, extraKey, extraValue);
    }

    /**
     * The helpers fill missing arguments with "-" for strings and 1 for the count. Beginning an
     * event uses the same defaults.
     */
    public boolean sendEventWithValue(String key, String value)
    {
        return play.recordEventWithArgs(key, value, "-", 1);
    }

    public boolean sendCountEvent(String key, int value)
    {
        return play.recordEventWithArgs(key, "-", "-", value);
    }

    public boolean sendSimpleEvent(String key) {
        return play.recordEventWithArgs(key, "-", "-", 1);
    }

    /**
     * Returns whatever int the session's beginEvent gives back, with the defaults from the
     * helpers' comment used where arguments are left out.
     */
    public int beginEvent(String key, String value, String extraKey, int extraValue) {
        return play.beginEvent(key, value, extraKey, extraValue);
    }

    public int beginCountEvent(String key, int value) {
        return play.beginEvent(key, "-", "-", value);
    }

    /**
     * Forwards the flag to the session's setActive.
     */
    public void setTrackingEnabled(boolean enabled) {
        play.setActive(enabled);
    }

    public int beginEvent(String key)
    {
        return play.beginEvent(key, "-", "-", 1);
    }

    public int beginEventWithValue(String key, String value)
    {
        return play.beginEvent(key, value, "-", 1);
    }

    public boolean endEvent(int value)
    {
        return play.endEvent(value);
    }

    /**
     * Returns the value of the session's getCurrentPosition.
     */
    public int getSentCount()
    {
        return play.getCurrentPosition();
    }

    public void startSend()
    {
        // startSend and stopSend act on the session only, and leave the media player as it is.
        play.start();
    }

    public void stopSend()
    {
        // Logged at error level on each call, before the session is paused.
        Log.e("OTVMediaPlayer", "--------------------stopSend");
        play.pauseSession();
    }
}
