/*
 * Wraps the Android MediaPlayer so that each playback call and player callback also drives a
 * tracking session (play) built by PlayFactory for one of four type codes. The overridden listener
 * setters only store the caller's listeners. Internal listeners registered on the superclass
 * update the session state first and then forward to the caller, except onPrepared, which forwards
 * before marking the player prepared. The callbacks share metaInfo, prepared and lastSeekTime,
 * which together decide how preparation ends and when buffering is ignored after a seek. Use the
 * TrackerInfo constructor, or call configure after the bare constructor, before any playback call,
 * because those calls dereference play without a null check.
 */
package com.dralador.tracker;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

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
import java.util.Date;

public class OTVMediaPlayer extends MediaPlayer {
    /**
     * Type codes passed to PlayFactory.create and matched by the provider selection and by
     * createMetaInfo; AD_TYPE is handled exactly like VOD_TYPE in both places.
     */
    public final static String VOD_TYPE = "vopl";
    public final static String LIVE_TYPE = "lvpl";
    public final static String SHIFT_TYPE = "sfpl";
    public final static String AD_TYPE = "adpl";
    private Context context;
    private Tracker tracker;
    private VideoInfo videoInfo;
    private String type;
    /**
     * Current tracking session. configure and switchType replace it and the constructor with
     * TrackerInfo creates it; after the bare constructor it stays null.
     */
    private Play play;
    /**
     * Cached session metadata handed to endPreparing. onPrepared and onError build it only when it
     * is null, so a value set through setMetaInfo or reportPlayback is kept; only switchType
     * clears it.
     */
    private MetaInfo metaInfo;
    /**
     * Set true only in onPrepared; while false, an error with no caller error listener ends
     * preparation as failed.
     */
    private boolean prepared;
    /**
     * Wall-clock millis of the latest seekTo call or seek completion. At 0 the buffering window
     * never applies, because the current time minus 0 is far above 2000.
     */
    private long lastSeekTime = 0;

    private IVodInfoProvider vodProvider;
    /**
     * Shift provider with fixed zero duration and offset and a null shift time.
     */
    private IShiftInfoProvider shiftProvider;
    /**
     * Shared by VOD and AD sessions; reports position in seconds, e.g. 12345 ms from
     * getCurrentPosition gives 12.345, with a fixed duration of -1 and a start offset of 0.
     */
    private IVodInfoProvider playbackProvider;
    /**
     * Live provider with fixed zero duration and start offset.
     */
    private ILiveInfoProvider liveProvider;

    /**
     * 注册给用户使用的监听
     */
    private OnBufferingUpdateListener bufferingUpdateListener = null;
    private OnCompletionListener completionListener = null;
    private OnErrorListener errorListener = null;
    private OnInfoListener infoListener = null;
    private OnPreparedListener preparedListener = null;
    private OnSeekCompleteListener seekCompleteListener = null;

    /**
     * 注册给系统内部调用的监听
     */
    private OnBufferingUpdateListener internalBufferingListener;
    /**
     * Only these internal listeners are ever registered on the superclass; the overridden setters
     * below never replace them.
     */
    private OnCompletionListener internalCompletionListener;
    private OnErrorListener internalErrorListener;
    private OnInfoListener internalInfoListener;
    private OnPreparedListener internalPreparedListener;
    private OnSeekCompleteListener internalSeekCompleteListener;


    /**
     * Leaves tracker, type and play null, so isConfigured returns false and configure must run
     * before playback calls; the wake mode uses the application context and needs the WAKE_LOCK
     * permission.
     */
    public OTVMediaPlayer(Context context) {
        super();
        super.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        this.context = context;

    }

    /**
     * Ends a running session, resets user listeners, the session and the seek stamp, then rebuilds
     * everything. A null trackerInfo keeps the previous tracker, type and videoInfo. type and
     * tracker must be non-null by the switch, or a NullPointerException is thrown. metaInfo is not
     * cleared here.
     */
    public void configure(TrackerInfo trackerInfo) {
        bufferingUpdateListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        seekCompleteListener = null;
        // Stops the old session before it is replaced, so its state is closed before a new one
        // starts.
        if (play != null) {
            play.stop();
        }
        play = null;
        lastSeekTime = 0;
        if (trackerInfo != null) {
            this.tracker = trackerInfo.tracker;
            this.videoInfo = trackerInfo.videoInfo;
            this.type = trackerInfo.type;
        }
        prepared = false;
        vodProvider = new IVodInfoProvider() {
            @Override
            public double getPosition() {
                return OTVMediaPlayer.this.getCurrentPosition() / 1000.0;
            }

            @Override
            public double getDuration() {
                return -1D;
            }

            @Override
            public double getStartOffset() {
                return 0D;
            }
        };
        shiftProvider = new IShiftInfoProvider() {
            @Override
            public double getDuration() {
                return 0;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }

            @Override
            public Date getShiftTime() {
                return null;
            }
        };

        playbackProvider = new IVodInfoProvider() {
            @Override
            public double getPosition() {
                return OTVMediaPlayer.this.getCurrentPosition() / 1000.0;
            }

            @Override
            public double getDuration() {
                return -1D;
            }

            @Override
            public double getStartOffset() {
                return 0D;
            }
        };
        liveProvider = new ILiveInfoProvider() {
            @Override
            public double getDuration() {
                return 0;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }
        };

        IInfoProvider infoProvider = null;
        // A type that matches no case leaves infoProvider null, and the null is still passed to
        // the factory.
        switch (type) {
            case VOD_TYPE:
                infoProvider = playbackProvider;
                break;
            case LIVE_TYPE:
                infoProvider = liveProvider;
                break;
            case SHIFT_TYPE:
                infoProvider = shiftProvider;
                break;
            case AD_TYPE:
                infoProvider = playbackProvider;
                break;
        }
        this.play = PlayFactory.create(type, tracker.getTrackerId(), videoInfo, infoProvider, context);

        internalBufferingListener = new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        };
        /**
         * completion 监听接口
         */
        internalCompletionListener = new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Runs after errors too: when onError returns false, MediaPlayer also calls the
                // completion listener, so error_end is followed by stopped.
                play.setState("stopped");
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        };
        internalErrorListener = new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only what is mapped to a name; extra is passed to the caller's listener but
                // never reported to the session.
                switch (what) {
                    case MEDIA_ERROR_SERVER_DIED:
                        play.reportError("MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        play.reportError("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                        break;
                    default:
                        play.reportError("MEDIA_ERROR_UNKNOWN");
                        break;
                }
                // With a caller error listener, its return value is returned and preparation is
                // not ended here. Without one, an error before onPrepared ends preparation as
                // failed, building metaInfo from the player if none is cached.
                play.setState("error_end");
                if (errorListener != null) {
                    return errorListener.onError(mp, what, extra);
                } else if (!prepared) {
                    if (metaInfo == null) {
                        metaInfo = createMetaInfo(mp);
                    }
                    play.endPreparing(false, metaInfo);
                }
                return false;
            }
        };
        /**
         * info 监听接口
         */
        internalInfoListener = new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MEDIA_INFO_BUFFERING_START:
                        // seek结束两秒之内就来了buffer_start 基本都是seek引起
                        if ((System.currentTimeMillis() - lastSeekTime) > 2000) {
                            play.setState("buffering");
                        }
                        break;
                    case MEDIA_INFO_BUFFERING_END:
                        // Sets playing even when the matching buffering start was ignored.
                        play.setState("playing");
                        break;
                    default:
                        break;

                }
                if (infoListener != null) {
                    infoListener.onInfo(mp, what, extra);
                }
                // Always returns false, whatever the caller's listener returns.
                return false;
            }
        };
        /**
         * prepared 监听接口
         */
        internalPreparedListener = new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The caller's listener runs first, so inside it prepared is still false and
                // endPreparing has not been called.
                if (OTVMediaPlayer.this.preparedListener != null) {
                    OTVMediaPlayer.this.preparedListener.onPrepared(mp);
                }
                if (metaInfo == null) {
                    metaInfo = createMetaInfo(mp);
                }
                /**
                 * 准备完成
                 */
                prepared = true;
                // Ends preparation as successful, with cached or newly built metaInfo.
                play.endPreparing(true, metaInfo);
            }
        };

        internalSeekCompleteListener = new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Restarts the two-second buffering window from completion, since rebuffering can
                // follow the seek itself.
                lastSeekTime = System.currentTimeMillis();
                play.setState("playing");
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(mp);
                }
            }
        };

        // Must call the super setters, because this class's own setters only store the caller's
        // listeners.
        super.setOnBufferingUpdateListener(internalBufferingListener);
        super.setOnCompletionListener(internalCompletionListener);
        super.setOnErrorListener(internalErrorListener);
        super.setOnInfoListener(internalInfoListener);
        super.setOnPreparedListener(internalPreparedListener);
        super.setOnSeekCompleteListener(internalSeekCompleteListener);
    }

    /**
     * Carries the tracker, type code and video info that the constructor and configure copy into
     * the player.
     */
    public static class TrackerInfo {
        public Tracker tracker;
        public String type;
        public VideoInfo videoInfo;

        public TrackerInfo(Tracker tracker, String type, VideoInfo videoInfo) {
            this.tracker = tracker;
            this.type = type;
            this.videoInfo = videoInfo;
        }
    }

    /**
     * Builds the same providers, session and internal listeners as configure, but has no old
     * session to stop and no caller listeners to clear.
     */
    public OTVMediaPlayer(Context context, TrackerInfo trackerInfo) {
        super();
        super.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        this.context = context;
        if (trackerInfo != null) {
            this.tracker = trackerInfo.tracker;
            this.videoInfo = trackerInfo.videoInfo;
            this.type = trackerInfo.type;
        }
        prepared = false;
        vodProvider = new IVodInfoProvider() {
            @Override
            public double getPosition() {
                return OTVMediaPlayer.this.getCurrentPosition() / 1000.0;
            }

            @Override
            public double getDuration() {
                return -1D;
            }

            @Override
            public double getStartOffset() {
                return 0D;
            }
        };
        shiftProvider = new IShiftInfoProvider() {
            @Override
            public double getDuration() {
                return 0;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }

            @Override
            public Date getShiftTime() {
                return null;
            }
        };
        playbackProvider = new IVodInfoProvider() {
            @Override
            public double getPosition() {
                return OTVMediaPlayer.this.getCurrentPosition() / 1000.0;
            }

            @Override
            public double getDuration() {
                return -1D;
            }

            @Override
            public double getStartOffset() {
                return 0D;
            }
        };
        liveProvider = new ILiveInfoProvider() {
            @Override
            public double getDuration() {
                return 0;
            }

            @Override
            public double getStartOffset() {
                return 0;
            }
        };

        IInfoProvider infoProvider = null;
        // A null trackerInfo leaves type null, and this switch throws a NullPointerException.
        switch (type) {
            case VOD_TYPE:
                infoProvider = playbackProvider;
                break;
            case LIVE_TYPE:
                infoProvider = liveProvider;
                break;
            case SHIFT_TYPE:
                infoProvider = shiftProvider;
                break;
            case AD_TYPE:
                infoProvider = playbackProvider;
                break;
        }
        // Uses the caller's context here, whereas setWakeMode above uses the application context.
        this.play = PlayFactory.create(type, tracker.getTrackerId(), videoInfo, infoProvider, this.context);

        /**
         * 系统初始化注册的监听
         */
        internalBufferingListener = new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        };
        internalCompletionListener = new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play.setState("stopped");
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        };
        internalErrorListener = new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MEDIA_ERROR_SERVER_DIED:
                        play.reportError("MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        play.reportError("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                        break;
                    default:
                        play.reportError("MEDIA_ERROR_UNKNOWN");
                        break;
                }
                play.setState("error_end");
                if (errorListener != null) {
                    return errorListener.onError(mp, what, extra);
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
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MEDIA_INFO_BUFFERING_START:
                        // seek结束两秒之内就来了buffer_start 基本都是seek引起
                        if ((System.currentTimeMillis() - lastSeekTime) > 2000) {
                            play.setState("buffering");
                        }
                        break;
                    case MEDIA_INFO_BUFFERING_END:
                        play.setState("playing");
                        break;
                    default:
                        break;

                }
                if (infoListener != null) {
                    infoListener.onInfo(mp, what, extra);
                }
                return false;
            }
        };
        internalPreparedListener = new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
                if (metaInfo == null) {
                    metaInfo = createMetaInfo(mp);
                }
                //准备完成
                prepared = true;
                play.endPreparing(true, metaInfo);
            }
        };
        internalSeekCompleteListener = new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                lastSeekTime = System.currentTimeMillis();
                play.setState("playing");
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(mp);
                }

            }
        };

        super.setOnBufferingUpdateListener(internalBufferingListener);
        super.setOnCompletionListener(internalCompletionListener);
        super.setOnErrorListener(internalErrorListener);
        super.setOnInfoListener(internalInfoListener);
        super.setOnPreparedListener(internalPreparedListener);
        super.setOnSeekCompleteListener(internalSeekCompleteListener);
    }

    /**
     * Updates the running session too; a later configure with a TrackerInfo overwrites the stored
     * value.
     */
    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        if (play != null) {
            play.setVideoInfo(videoInfo);
        }
    }

    /**
     * A value set here is used as-is by onPrepared and onError instead of createMetaInfo, until
     * switchType clears it.
     */
    public void setMetaInfo(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }

    /**
     * Ends the current session and clears metaInfo and the prepared flag so the next onPrepared
     * rebuilds it for the new type, and an error before it ends preparation as failed. The tracker
     * and providers from construction or configure() are reused. type must be non-null.
     */
    public void switchType(Context context, String type, VideoInfo videoInfo) {
        // A null check, since switchType may run before any session exists.
        if(play != null) {
            play.stop();
        }
        metaInfo = null;
        prepared = false;
        this.context = context;
        this.videoInfo = videoInfo;
        this.type = type;
        IInfoProvider infoProvider = null;
        // Same type-to-provider mapping as the constructor's switch; an unknown type gives a null
        // provider.
        if (this.type.equals(LIVE_TYPE)) {
            infoProvider = liveProvider;
        } else if (this.type.equals(VOD_TYPE)) {
            infoProvider = playbackProvider;
        } else if (this.type.equals(SHIFT_TYPE)) {
            infoProvider = shiftProvider;
        } else if (this.type.equals(AD_TYPE)) {
            infoProvider = playbackProvider;
        }
        // Needs a tracker from construction or configure; without one this throws a
        // NullPointerException.
        this.play = PlayFactory.create(this.type, tracker.getTrackerId(), this.videoInfo, infoProvider, this.context);
    }

    /**
     * True once a tracker is set, which does not by itself mean play exists.
     */
    public boolean isConfigured() {
        if (tracker != null) {
            return true;
        }
        return false;
    }

    /**
     * Drops buffering reports less than 2000 ms after a seek, e.g. 1999 ms is dropped while 2000
     * passes; unlike the overrides, it does nothing when play is null.
     */
    public void reportState(String state) {
        if ("buffering".equals(state)) {
            if ((System.currentTimeMillis() - lastSeekTime) < 2000) return;
        }
        if (play != null) {
            play.setState(state);
        }
    }

    /**
     * Duration is integer-divided, so 90500 ms gives 90 s; if getDuration returns -1, it gives 0.
     * An unknown type returns null.
     */
    private MetaInfo createMetaInfo(MediaPlayer mediaPlayer) {
        MetaInfo metaInfo = null;
        if (type.equals(AD_TYPE) || type.equals(VOD_TYPE)) {
            VodMetaInfo vodMetaInfo = new VodMetaInfo();
            vodMetaInfo.duration = mediaPlayer.getDuration() / 1000L;
            metaInfo = vodMetaInfo;

        } else if (type.equals(LIVE_TYPE)) {
            metaInfo = new LiveMetaInfo();
        } else if (type.equals(SHIFT_TYPE)) {
            metaInfo = new ShiftMetaInfo();
        }
        return metaInfo;
    }

    /**
     * 复写所有系统接口、控制系统状态机
     */
    @Override
    public void pause() throws IllegalStateException {
        // The state is set before super.pause, so it has already changed if the player throws
        // IllegalStateException.
        play.setState("paused");
        super.pause();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        // 开启播放会话
        play.startIfNotPlaying();
        // The session is started and marked preparing before the blocking prepare, so preparation
        // time is tracked.
        play.setState("preparing");
        super.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // 开启播放会话
        play.startIfNotPlaying();
        // Same start as prepare; onPrepared or onError later ends preparation.
        play.setState("preparing");
        super.prepareAsync();
    }

    @Override
    public void release() {
        // Stops the session before the native player is freed; play is kept, so later calls on it
        // still reach the stopped session.
        play.stop();
        super.release();

    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        // Stamped at the request as well as at completion, so buffering during the seek is also
        // ignored.
        lastSeekTime = System.currentTimeMillis();
        play.setState("seeking");
        super.seekTo(msec);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        // These data-source and looping overrides pass straight to MediaPlayer with no tracking.
        super.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException,
            IllegalStateException {
        super.setDataSource(fd, offset, length);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(fd);
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(path);
    }

    @Override
    public void setLooping(boolean looping) {
        super.setLooping(looping);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // These setters only store the listener, null clears it, and configure resets all six, so
        // set them after configure.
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
        // Screen-on only takes effect when a display SurfaceHolder has been set.
        play.setState("playing");
        setScreenOnWhilePlaying(true);
        super.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        // Marks the session stopped before the player stops; the session object itself stays open
        // until release or the next configure.
        play.setState("stopped");
        super.stop();
    }

    /**
     * A given metaInfo replaces the cached one; with neither given nor cached, nothing is
     * reported.
     */
    public void reportPlayback(Boolean success, MetaInfo metaInfo) {
        if (metaInfo != null) {
            this.metaInfo = metaInfo;
        }
        if (this.metaInfo != null) {
            play.endPreparing(success, this.metaInfo);
        }
    }

    /**
     * Returns whatever recordEventWithArgs returns for the current session.
     */
    public boolean trackEvent(String name, String model, String details, int value) {
        return play.recordEventWithArgs(name, model, details, value);
    }

    /**
     * "-" fills unused fields and 1 is the default value, matching the begin methods below, so
     * trackLabel and beginLabel address the same event.
     */
    public boolean trackLabel(String name, String label) {
        return play.recordEventWithArgs(name, label, "-", 1);
    }

    /**
     * Fills model and details with "-".
     */
    public boolean trackCount(String name, int value) {
        return play.recordEventWithArgs(name, "-", "-", value);
    }

    public boolean trackSimple(String name) {
        return play.recordEventWithArgs(name, "-", "-", 1);
    }

    /**
     * Returns the int that endEvent takes as eventId.
     */
    public int beginEvent(String name, String model, String details, int value) {
        return play.beginEvent(name, model, details, value);
    }

    //返回数量
    public int beginCount(String name, int value) {
        return play.beginEvent(name, "-", "-", value);
    }

    /**
     * Forwarded to the current session only; configure and switchType create a new play without
     * reapplying it.
     */
    public void setEnabled(boolean flag) {
        play.setActive(flag);
    }

    /**
     * 返回数量
     */
    public int beginSimple(String name) {
        return play.beginEvent(name, "-", "-", 1);
    }

    public int beginLabel(String name, String label) {
        return play.beginEvent(name, label, "-", 1);
    }

    /**
     * 是否使能该日志
     */
    public boolean endEvent(int eventId) {
        return play.endEvent(eventId);
    }

    public int getSendCount() {
        // Returns the session's getCurrentPosition value.
        return play.getCurrentPosition();
    }

    public void startSending() {
        // Calls start directly, unlike prepare, which uses startIfNotPlaying.
        play.start();
    }

    /**
     * 停止发送
     */
    public void stopSending() {
        // Pauses the session instead of stopping it, so play is kept.
        Log.e("OTVMediaPlayer", "--------------------stopSend");
        play.pauseSession();
    }
}
