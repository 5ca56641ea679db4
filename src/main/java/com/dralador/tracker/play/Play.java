/*
 * Common session object for every play type: each public call forwards to the PlayLogic supplied
 * by the subclass, which holds the playback state. A session normally runs startIfNotPlaying, then
 * endPreparing, then state changes and events, and finally end or stop. Ending notifies the
 * Tracker singleton before stopping the logic. createAdPlay spawns a child ad session, registers
 * it with the Tracker and records its status in this session's logic.
 */
package com.dralador.tracker.play;

import android.content.Context;

import com.dralador.tracker.Tracker;
import com.dralador.tracker.core.AdvStatusInfo;
import com.dralador.tracker.core.PlayLogic;
import com.dralador.tracker.entity.MetaInfo;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.provider.IVodInfoProvider;
import com.dralador.tracker.util.TrackerLog;
import com.dralador.tracker.util.UniqueIDGenerator;

import java.lang.ref.WeakReference;

public class Play {
    private String sessionId = null;
    private String source = null;
    private String trackerKey = null;
    private Boolean ended = false;

    protected PlayLogic logic = null;

    /**
     * Held weakly so the session does not keep the Context alive; get() may return null once it is
     * collected, and that null is passed on to Tracker and VideoAdPlay.
     */
    private WeakReference<Context> contextRef = null;

    //构造函数组建打点流程
    public Play(String sessionId,String source,String trackerKey, VideoInfo videoInfo, PlayLogic logic,Context aContext) {
        // Only logged; construction continues, and videoInfo is not kept here because the subclass
        // already handed it to PlayLogic.
        if (videoInfo == null) {
            TrackerLog.error("Error", "Parameter videoInfo should not be null.");
        }
        this.sessionId = sessionId;
        this.source = source;
        this.trackerKey = trackerKey;
        this.logic = logic;
        contextRef = new WeakReference<>(aContext);
    }

    //设置视频信息参数
    public void setVideoInfo(VideoInfo aVideoInfo){
        logic.setVideoInfo(aVideoInfo);
    }

    public VideoAdPlay createAdPlay(VideoInfo aVideoInfo, IVodInfoProvider vodInfoProvider, int time) {
        if (aVideoInfo == null) {
            TrackerLog.error("Error", "NewVideoAdPlay's parameter:VideoInfo should not be null.");
        }

        // The child gets a fresh session id and uses this session's id as its source, so its end()
        // dispatches with the parent's id.
        String sessionId = UniqueIDGenerator.generate();
        VideoAdPlay newPlay = new VideoAdPlay(sessionId, this.sessionId,this.trackerKey, aVideoInfo, vodInfoProvider,contextRef.get());
        Tracker.getInstance(trackerKey, contextRef.get(),"").addPlay(sessionId, newPlay);

        // The status entry uses the child's session id as advId and starts as not completed.
        AdvStatusInfo statusInfo = new AdvStatusInfo();
        statusInfo.advId = sessionId;
        statusInfo.video = aVideoInfo;
        statusInfo.completed = Boolean.FALSE;
        logic.addAdvStatus(statusInfo);
        return newPlay;
    }

    //启动单独的sessionLogic
    public void startIfNotPlaying(){
        if (!logic.isOpened()) {
            logic.beginLoading();
        }
    }

    /**
     * Acts only while the logic is not yet opened, so calls after a successful open are ignored.
     * On success it stores the metadata and opens; on failure it calls onPlayStopped. A null
     * metaInfo is logged and returns before either branch.
     */
    public void endPreparing(Boolean success,MetaInfo metaInfo) {
        if (metaInfo == null) {
            TrackerLog.error("Error", "generalEndPerparing's parameter:MetaInfo should not be null.");
            return;
        }
        if (!logic.isOpened()) {
            if (success) {
                logic.setMetaInfo(metaInfo);
                logic.openSuccess();
            } else {
                logic.onPlayStopped();
            }
        }
    }

    public Boolean isPlaying() {
        return logic.isOpened();
    }

    //设置状态
    public void setState(String state) {
        logic.changeState(state);
    }

    public void setActive(boolean active){
        logic.setActive(active);
    }

    public void setSourceUrl(String sourceUrl) {
        logic.setSourceUrl(sourceUrl);
    }

    //更新详细信息
    public void setDomain(String domain) {
        logic.setDomain(domain);
    }

    //记录事件（key，value=默认）
    public Boolean recordEvent(String evtId){
        return logic.traceEvent(evtId,"-", "-",1);
    }

    //记录事件（key，value，总数）
    public boolean recordEventWithArgs(String evtId,String evtValue,String evtParam,int evtCount){
        return logic.traceEvent(evtId,evtValue,evtParam,evtCount);
    }

    //记录事件（key，value，param=默认，总数=默认）
    public boolean recordEventWithValue(String evtId,String evtValue){
        return logic.traceEvent(evtId,evtValue,"-", 1);
    }

    //记录事件（key，总数）
    public boolean recordEventWithCount(String evtId,int evtCount){
        return logic.traceEvent(evtId, "-", "-",evtCount);
    }

    public boolean recordEventOnce(String evtId){
        return logic.traceEvent(evtId, "-", "-",1);
    }

    //开始进入计时单元记录事件
    public int beginEvent(String evtId,String evtValue,String evtParam,int evtCount){
        return logic.beginEvent(evtId,evtValue,evtParam, evtCount);
    }

    public int beginEventWithCount(String evtId,int evtCount){
        return logic.beginEvent(evtId, "-", "-", evtCount);
    }

    public int beginEventOnce(String evtId){
        return logic.beginEvent(evtId, "-", "-", 1);
    }

    public int beginEventWithValue(String evtId,String evtValue){
        return logic.beginEvent(evtId, evtValue, "-", 1);
    }

    public boolean endEvent(int eventId){
        return logic.endEvent(eventId);
    }

    public Boolean reportError(String errorName) {
        return logic.onError(errorName);
    }

    public void updateAdvStatus(String advId, Boolean completed) {
        logic.updateAdvStatus(advId,completed);
    }

    public void stop() {
        end(true);
    }

    //结束播放会话
    public void end(Boolean aPlayOver) {
        ended = true;
        Tracker.getInstance(trackerKey, contextRef.get(),"").dispatchEvent(sessionId,source,aPlayOver);
        logic.stopTracking(aPlayOver);
    }

    public Boolean isEnded(){
        return ended;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    //获取当前位置
    public int getCurrentPosition(){
        return logic.getDuration();
    }

    /**
     * start and pauseSession map to the logic's buffering begin and end calls.
     */
    public void start() {
        logic.onBuffering();
    }

    public void pauseSession(){
        logic.onBufferingEnd();
    }
}
