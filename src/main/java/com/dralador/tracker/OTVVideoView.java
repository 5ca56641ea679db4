/*
 * Mirrors a VideoView's playback into a Play tracking object. Its own completion, error and
 * prepared listeners are registered with VideoView; they report state or metadata to the Play and
 * then forward to listeners the client stored through the overridden setters. setup or
 * setupWithType must run first: it picks an info provider by play type and builds the Play through
 * PlayFactory. After that, setVideoURI, start, pause, seekTo and stopPlayback push VideoState
 * values. start also runs a Timer that checks for play/pause changes and stalled position once a
 * minute, and the event methods forward to the Play with "-" filling unused slots.
 */
package com.dralador.tracker;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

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

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OTVVideoView extends VideoView {
    /**
     * Kept only to pass to PlayFactory.create in setup.
     */
    private Context context;

    /**
     * Built by setup and null until then; pause, seekTo, setVideoURI, start, stopPlayback and the
     * event methods dereference it directly, so setup must come first.
     */
    private Play play;
    /**
     * Client listeners, held here by the overridden setters so that the internal listeners stay
     * the ones registered with VideoView.
     */
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // STOPPED is reported before the client's listener runs, so the Play already holds the
            // final state when client code reacts.
            play.setState(VideoState.STOPPED);
            if(completionListener!=null) {
                completionListener.onCompletion(mp);
            }
        }
    };
    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Only the two named codes get their own name; any other value of what reports
            // MEDIA_ERROR_UNKNOWN, and extra is never reported.
            switch(what)
            {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    play.reportError("MEDIA_ERROR_SERVER_DIED");
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    play.reportError("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                default:
                    play.reportError("MEDIA_ERROR_UNKNOWN");
            }
            play.setState(VideoState.ERROR_END);

            // The client listener's result is passed on: true tells VideoView the error is handled.
            // Otherwise VideoView applies its default error handling, which can end in the
            // completion callback and a STOPPED state.
            if(errorListener!=null) {
                return errorListener.onError(mp, what, extra);
            }

            return false;
        }
    };
    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A meta set through setMeta is kept. Otherwise one is built from playType, and an
            // unrecognised type leaves meta null. Either is cleared once reported, so the next
            // video's preparation does not reuse it.
            if(meta == null) {
                if (playType.equals(OTVVideoView.LIVE_TYPE)) {
                    meta = new LiveMetaInfo();
                }else if (playType.equals(OTVVideoView.VOD_TYPE)){
                    // For VOD and AD, the duration is in whole seconds: 125 400 ms
                    // gives 125.
                    meta = new VodMetaInfo();
                    ((VodMetaInfo)meta).duration = mp.getDuration() / 1000L;
                } else if (playType.equals(OTVVideoView.SHIFT_TYPE)) {
                    meta = new ShiftMetaInfo();
                } else if (playType.equals(OTVVideoView.AD_TYPE)) {
                    meta = new VodMetaInfo();
                    ((VodMetaInfo)meta).duration = mp.getDuration() / 1000L;
                }
            }
            // The meta reported here is the one from setMeta or the one built above by type.
            play.endPreparing(true, meta);
            meta = null;
            if(preparedListener!=null){
                preparedListener.onPrepared(mp);
            }
        }
    };
    /**
     * Timer, lastPosition, wasPlaying and buffering are shared by start, stopPlayback and
     * checkPlaybackState.
     */
    private Timer timer;
    private long lastPosition;
    private boolean wasPlaying;
    private boolean buffering;

    public final static int ERROR_SERVER_DIED = 100;

    public OTVVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.play = null;
        this.completionListener = null;
        this.errorListener = null;
        this.preparedListener = null;
        this.context = context;
        this.tracker = null;
        this.videoInfo = null;
        this.playType = null;

        // These super calls are needed because this class's own setters only store client
        // listeners and would never reach VideoView.
        super.setOnCompletionListener(internalCompletionListener);
        super.setOnErrorListener(internalErrorListener);
        super.setOnPreparedListener(internalPreparedListener);

        // Reads the "playtype" attribute without a namespace; if it is absent, playType stays null
        // and must come from setupWithType or setPlayType before setup.
        if (attrs.getAttributeValue(null, "playtype") != null) {
            this.playType = attrs.getAttributeValue(null, "playtype");
        }
    }

    public OTVVideoView(Context context){
        super(context);
        this.play = null;
        this.completionListener = null;
        this.errorListener = null;
        this.preparedListener = null;
        this.context = context;
        this.tracker = null;
        this.videoInfo = null;
        this.playType = null;

        super.setOnCompletionListener(internalCompletionListener);
        super.setOnErrorListener(internalErrorListener);
        super.setOnPreparedListener(internalPreparedListener);
    }

    public OTVVideoView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        this.play = null;
        this.completionListener = null;
        this.errorListener = null;
        this.preparedListener = null;
        this.context = context;
        this.tracker = null;
        this.videoInfo = null;
        this.playType = null;

        super.setOnCompletionListener(internalCompletionListener);
        super.setOnErrorListener(internalErrorListener);
        super.setOnPreparedListener(internalPreparedListener);

        if (attrs.getAttributeValue(null, "playtype") != null) {
            this.playType = attrs.getAttributeValue(null, "playtype");
        }
    }

    private Tracker tracker;
    private VideoInfo videoInfo;

    private String playType;

    public final static String VOD_TYPE = "vopl";
    public final static String LIVE_TYPE = "lvpl";
    public final static String SHIFT_TYPE = "sfpl";
    public final static String AD_TYPE = "adpl";

    /**
     * Requires a non-null tracker, a non-null videoInfo and a known play type; otherwise it throws
     * after the tracker and videoInfo fields have already been overwritten.
     */
    public void setup(Tracker tracker, VideoInfo videoInfo){
        this.tracker = tracker;
        this.videoInfo = videoInfo;

        // Unknown play types are cleared so that the argument check below rejects them
        if(this.playType != null && !this.playType.equals(LIVE_TYPE) && !this.playType.equals(SHIFT_TYPE)
                && !this.playType.equals(AD_TYPE) && !this.playType.equals(VOD_TYPE)){
            this.playType = null;
        }

        IInfoProvider provider = null;

        // AD_TYPE shares vodProvider with VOD_TYPE, so an ad reports position and duration the
        // same way as a VOD video.
        if(LIVE_TYPE.equals(this.playType)){
            provider = this.liveProvider;
        } else if(VOD_TYPE.equals(this.playType)){
            provider = vodProvider;
        } else if(SHIFT_TYPE.equals(this.playType)){
            provider = shiftProvider;
        } else if(AD_TYPE.equals(this.playType)){
            provider = vodProvider;
        }

        if(this.tracker == null || !(this.videoInfo != null & this.playType != null)){
            throw new IllegalArgumentException("Illegal Argument For VideoTracker");
        }

        // The factory receives only the tracker's id, not the Tracker object.
        this.play = PlayFactory.create(this.playType, this.tracker.getTrackerId(), videoInfo, provider, context);

    }

    public void setupWithType(Tracker tracker, VideoInfo videoInfo, String playType){
        this.playType = playType;
        this.setup(tracker, videoInfo);
    }

    /**
     * The type is read again at the next setup and at each onPrepared, where it decides which meta
     * to build.
     */
    public void setPlayType(String type){
        this.playType = type;
    }

    /**
     * The meta is used at the next onPrepared only and then cleared.
     */
    public void setMeta(MetaInfo info){
        this.meta = info;
    }

    private MetaInfo meta;

    public void reportEvent(String eventType)
    {
        // The only state method here that tolerates a missing Play.
        if(this.play != null)
        {
            this.play.setState(eventType);
        }
    }

    @Override
    public void pause(){
        // PAUSED is reported before VideoView pauses. The same order holds for SEEKING in seekTo
        // and PLAYING in start.
        this.play.setState(VideoState.PAUSED);
        super.pause();
    }

    @Override
    public void seekTo(int msec){
        this.play.setState(VideoState.SEEKING);
        super.seekTo(msec);
    }

    @Override
    public void setMediaController(MediaController controller){
        super.setMediaController(controller);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l){
        // Stored for the internal listener to call; VideoView keeps the internal one.
        this.completionListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l){
        this.errorListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l){
        this.preparedListener = l;
    }

    @Override
    public void setVideoPath(String path){
        super.setVideoPath(path);
    }

    @Override
    public void setVideoURI(Uri uri){
        // The Play is started if needed and marked PREPARING before loading begins, so the
        // endPreparing call from onPrepared follows this state.
        this.play.startIfNotPlaying();
        this.play.setState(VideoState.PREPARING);
        super.setVideoURI(uri);
    }

    @Override
    public void start() {
        this.play.setState(VideoState.PLAYING);
        super.start();
        // Each call cancels the previous Timer and keeps only the fresh one in this field.
        if(this.timer != null){
            this.timer.cancel();
        }
        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                checkPlaybackState();
            }
        };
        // No delay and a period of 60 000 ms, so the first check runs at once and then every
        // minute on the Timer's background thread.
        this.timer.schedule(task, 0, 60 * 1000);
    }

    /**
     * wasPlaying starts false, so the first tick after start reports PLAYING. Example: ticks at
     * positions 60 000 and 60 000 report BUFFERING and set buffering; a later tick at 120 000
     * reports PLAYING and clears it.
     */
    private void checkPlaybackState(){
        if(this.wasPlaying != this.isPlaying()){
            this.wasPlaying = this.isPlaying();
            if(this.isPlaying()) this.play.setState(VideoState.PLAYING);
            else this.play.setState(VideoState.PAUSED);
        }

        // lastPosition is refreshed on each tick while playing, so each tick compares against the
        // position of the last playing tick, which is 0 at first, and a paused position is not
        // taken as a stall. The immediate first tick at position 0 therefore reports BUFFERING.
        long currentPosition = this.getCurrentPosition();
        if(currentPosition == this.lastPosition){
            this.play.setState(VideoState.BUFFERING);
            this.buffering = true;
        } else if(this.buffering){
            // This reads the position a second time; the assignment after this branch overwrites
            // it with currentPosition whenever the view is playing.
            this.lastPosition = this.getCurrentPosition();
            this.play.setState(VideoState.PLAYING);
            this.buffering = false;
        }
        if(this.isPlaying()) this.lastPosition = currentPosition;
    }

    @Override
    public void stopPlayback() {
        // The timer field is not cleared here, so the next start cancels it again before making a
        // new Timer.
        this.play.setState(VideoState.STOPPED);
        if(this.timer != null){
            this.timer.cancel();
        }
        super.stopPlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the screen ends the periodic check too; the next start begins a new one.
        if(this.timer != null){
            this.timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    public boolean recordEvent(String eventType, String sampleGroup, String name, int value)
    {
        // The arguments are passed through in order. The shorthands below fill the unused string
        // slots with "-" and use 1 as the default value.
        return play.recordEventWithArgs(eventType, sampleGroup, name, value);
    }

    public boolean recordEventWithValue(String name, String keyword){
        // keyword goes in the second slot, where recordEvent takes sampleGroup.
        return play.recordEventWithArgs(name, keyword, "-", 1);
    }

    public boolean recordEventWithCount(String name, int count){
        return play.recordEventWithArgs(name, "-", "-", count);
    }

    public boolean recordEventOnce(String name){
        return play.recordEventWithArgs(name, "-", "-", 1);
    }

    public int beginEvent(String name, String eventType, String keyword, int count)
    {
        // The returned id is what endEvent takes to close this event.
        return play.beginEvent(name, eventType, keyword, count);
    }

    public int beginEventWithCount(String name, int count){
        return play.beginEvent(name, "-", "-", count);
    }

    public int beginEventOnce(String name){
        return play.beginEvent(name, "-", "-", 1);
    }

    public int beginEventWithValue(String name, String keyword){
        // As in recordEventWithValue, keyword takes the second slot, which is eventType in
        // beginEvent.
        return play.beginEvent(name, keyword, "-", 1);
    }

    public boolean endEvent(int eventId){
        return play.endEvent(eventId);
    }

    public Boolean reportError(String errorName)
    {
        return play.reportError(errorName);
    }

    /**
     * Live and shift report no duration or start offset (0.0), and shift has no shift time.
     */
    ILiveInfoProvider liveProvider = new ILiveInfoProvider() {
        @Override
        public double getDuration() {
            return 0.0;
        }

        @Override
        public double getStartOffset() {
            return 0.0;
        }
    };

    IShiftInfoProvider shiftProvider = new IShiftInfoProvider() {
        @Override
        public double getDuration() {
            return 0.0;
        }

        @Override
        public double getStartOffset() {
            return 0.0;
        }

        @Override
        public Date getShiftTime() {
            return null;
        }
    };

    IVodInfoProvider vodProvider = new IVodInfoProvider() {
        @Override
        public double getPosition() {
            // Converts the view's millisecond position to seconds: 90 500 ms gives 90.5.
            return OTVVideoView.this.getCurrentPosition()/1000.0;
        }

        @Override
        public double getDuration() {
            // Returns -1.0 for duration, unlike the 0.0 returned by live and shift.
            return -1.0;
        }

        @Override
        public double getStartOffset() {
            return 0.0;
        }
    };

    @Override
    protected void finalize() throws Throwable{
        // Cancels a Timer still left running when the view is collected.
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
        super.finalize();
    }

}
