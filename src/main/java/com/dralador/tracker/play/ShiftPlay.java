/*
 * Time-shift session: builds a PlayLogic tagged "sfpl" with the same session id and key, and
 * passes no source to Play.
 */
package com.dralador.tracker.play;

import android.content.Context;

import com.dralador.tracker.core.PlayLogic;
import com.dralador.tracker.entity.ShiftMetaInfo;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.provider.IShiftInfoProvider;

public class ShiftPlay extends Play{
    public ShiftPlay(String sessionId, String trackingKey, VideoInfo videoInfo, IShiftInfoProvider shiftInfoProvider,Context aContext) {
        super(sessionId, null,trackingKey, videoInfo, new PlayLogic(sessionId,null, trackingKey, videoInfo,shiftInfoProvider,"sfpl",aContext),aContext);
    }

    //结束准备工作
    public void endPreparing(Boolean success, ShiftMetaInfo metaInfo) {
        super.endPreparing(success, metaInfo);
    }

    @Override
    public void setState(String state){
        super.setState(state);
    }
}
