/*
 * Keeps one Tracker per tracker id in a static map; getInstance builds each on first request,
 * remembers it as the most recent and starts a background geography lookup. Each Tracker creates
 * live, VOD and shift plays with generated ids and keeps them by id until dispatchEvent removes
 * them. The cookie id is read once from, or generated into, a CookieStore keyed by the tracker id.
 * The static setters pass sampling, URL and log settings to TrackerConfig, or hold platform
 * strings that all trackers share.
 */
package com.dralador.tracker;

import android.content.Context;
import android.os.Build;

import com.dralador.tracker.config.TrackerConfig;
import com.dralador.tracker.core.GeographyProvider;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.play.LivePlay;
import com.dralador.tracker.play.Play;
import com.dralador.tracker.play.ShiftPlay;
import com.dralador.tracker.play.VodPlay;
import com.dralador.tracker.provider.ILiveInfoProvider;
import com.dralador.tracker.provider.IShiftInfoProvider;
import com.dralador.tracker.provider.IVodInfoProvider;
import com.dralador.tracker.provider.NewInfoProvider;
import com.dralador.tracker.store.CookieStore;
import com.dralador.tracker.util.IpUtil;
import com.dralador.tracker.util.TrackerLog;
import com.dralador.tracker.util.UniqueIDGenerator;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Tracker {
    public interface OnLogPost{
        void onLogPost(String url);
    }
    /**
     * Maps tracker id to Tracker; entries are added by getInstance.
     */
    private static HashMap trackers = new HashMap();
    /**
     * One weak reference shared by every tracker and replaced by each constructor, so all trackers
     * use the most recently given Context. Once the Context is collected, get() returns null.
     */
    private static WeakReference<Context> contextRef;
    private String trackerId;
    private String storeKey;
    /**
     * Maps play id to Play for this tracker.
     */
    private HashMap plays;
    private int pendingCount;
    private static String appKey;
    private String cookieId;

    public static String ipAddress;
    private static String platform = "Android";
    private static String placeholder = "-";
    private static String platformVersion = "Android" + Build.VERSION.RELEASE;

    /**
     * Id of the most recently created tracker; getNewUserFlag reads that tracker's store.
     */
    private static String lastKey;

    public static OnLogPost logPostListener = null;

    private Tracker(Context context, String appKey){
        this.trackerId = null;
        this.storeKey = "";
        // cookieId starts empty, so getCookieID takes this user's id from the cookie store, not
        // the shared app key.
        this.cookieId = null;
        this.plays = new HashMap();
        contextRef = new WeakReference<Context>(context);
    }

    public static Tracker getInstance(String trackerId, Context context, String appKey){
        if(appKey != null && !"".equals(appKey))
            Tracker.appKey = appKey;
        // Only the first call for an id builds the tracker. Later calls return the cached one and
        // ignore the new Context; a new key updates the static value only.
        if(!trackers.containsKey(trackerId)){
            // The static IP address is refreshed each time a new tracker is built.
            ipAddress = IpUtil.getIpAddress(context);
            Tracker tracker = new Tracker(context, Tracker.appKey);
            tracker.trackerId = trackerId;
            tracker.storeKey = trackerId;
            tracker.startGeographyLookup();
            trackers.put(trackerId, tracker);
            lastKey = trackerId;
            NewInfoProvider.init(context);
        }
        return (Tracker)trackers.get(trackerId);
    }

    public static void setLogPostListener(OnLogPost listener){
    }

    public static void setSampleRate(double sampleRate){
        TrackerConfig.setSampleRate(sampleRate);
    }

    public static void setCustomUrls(String[] urls){
        TrackerConfig.setCustomUrls(urls);
    }

    public static void setLogLevel(int logLevel){
        TrackerConfig.setLogLevel(logLevel);
    }

    public static void setEventLevel(int eventLevel){
        TrackerConfig.setEventLevel(eventLevel);
    }

    /**
     * Returns null when videoInfo or its videoId is missing; otherwise the play gets a fresh
     * generated id and is registered in plays. The create methods for VOD and shift below do the
     * same.
     */
    public LivePlay createLivePlay(VideoInfo videoInfo, ILiveInfoProvider provider){
        if(videoInfo == null || videoInfo.videoId == null) return null;
        String playId = UniqueIDGenerator.generate();
        LivePlay play = new LivePlay(playId, this.trackerId, videoInfo, provider, contextRef.get());
        this.addPlay(playId, play);
        return play;
    }

    public VodPlay createVodPlay(VideoInfo videoInfo, IVodInfoProvider provider){
        if(videoInfo == null || videoInfo.videoId == null) return null;
        String playId = UniqueIDGenerator.generate();
        VodPlay play = new VodPlay(playId, this.trackerId, videoInfo, provider, contextRef.get());
        this.addPlay(playId, play);
        return play;
    }

    public ShiftPlay createShiftPlay(VideoInfo videoInfo, IShiftInfoProvider provider){
        if(videoInfo == null || videoInfo.videoId == null) return null;
        String playId = UniqueIDGenerator.generate();
        ShiftPlay play = new ShiftPlay(playId, this.trackerId, videoInfo, provider, contextRef.get());
        this.addPlay(playId, play);
        return play;
    }

    public void addPlay(String playId, Play play){
        this.plays.put(playId, play);
    }

    public void dispatchEvent(String sessionId, String sourceId, Boolean completed){
        if(sourceId!=null)
        {
            // The play is looked up by the sourceId argument, used as a key of plays.
            if(this.plays.get(sourceId) != null) {
                ((Play) this.plays.get(sourceId)).updateAdvStatus(sessionId, completed);
            }
        }
        // The sessionId entry is removed whether or not sourceId matched a play.
        this.plays.remove(sessionId);
    }

    public String getCookieID(){
        // Only the first call goes to the store. If no id is stored, it generates one, saves it
        // under the cookie key and sets the "nu" flag to "1".
        if(this.cookieId == null || this.cookieId.isEmpty()){
            CookieStore cookieStore = CookieStore.getInstance(this.storeKey, contextRef.get());
            String cookieId = cookieStore.get("GVDTRACKERCookieIDKey");
            if(cookieId == null){
                this.cookieId = UniqueIDGenerator.generate();
                CookieStore.getInstance(this.storeKey, contextRef.get()).put("GVDTRACKERCookieIDKey", this.cookieId);
                cookieStore.put("nu","1");
            } else {
                try{
                    this.cookieId = cookieId;
                } catch(Exception e){
                    TrackerLog.error("GetCookie",e.getLocalizedMessage());
                }
            }
        }
        return this.cookieId;
    }

    /**
     * Returns "0" when the Context is gone or there is no store, and the stored flag when it is
     * non-empty. Otherwise it writes "1" and returns "1". The store is the one for lastKey, not
     * for any particular tracker.
     */
    public static String getNewUserFlag(){
        Context context = contextRef.get();
        if(context == null){
            return "0";
        } else {
            CookieStore store = CookieStore.getInstance(lastKey, context);
            if(store == null)
                return "0";
            String isNew = store.get("nu");
            if(isNew != null && !"".equals(isNew)){
                return isNew;
            } else {
                store.put("nu","1");
                return "1";
            }
        }
    }

    /**
     * The thread is started without being kept or joined, so getInstance returns before the lookup
     * ends.
     */
    private void startGeographyLookup(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                GeographyProvider.fetchRichInfo();
            }
        }).start();
    }

    public String getTrackerId(){
        return this.trackerId;
    }

    public String getStoreKey(){
        return this.storeKey;
    }
    /**
     * These strings are static and shared by all trackers. The default platform version joins
     * "Android" to the release, so release "13" gives "Android13".
     */
    public static void setPlatform(String arg){
        platform = arg;
    }

    public static String getPlatform(){
        return platform;
    }

    public static void setPlaceholder(String arg){
        placeholder = arg;
    }

    public static String getPlaceholder(){
        return placeholder;
    }

    public static void setPlatformVersion(String arg){
        platformVersion = arg;
    }

    public static String getPlatformVersion(){
        return platformVersion;
    }
}
