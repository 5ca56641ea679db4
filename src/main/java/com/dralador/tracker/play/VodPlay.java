/*
 * On-demand session: builds a PlayLogic tagged "vopl" with the same session id and key, and passes
 * no source to Play.
 */
package com.dralador.tracker.play;

import android.content.Context;

import com.dralador.tracker.core.PlayLogic;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.entity.VodMetaInfo;
import com.dralador.tracker.provider.IVodInfoProvider;

public class VodPlay extends Play {
    public VodPlay(String sessionId, String trackingKey,VideoInfo videoInfo,IVodInfoProvider vodInfoProvider,Context aContext){
        super(sessionId,null,trackingKey,videoInfo,  new PlayLogic(sessionId, null,trackingKey,videoInfo, vodInfoProvider,"vopl",aContext),aContext);
    }

    /**
     * Overloads Play.endPreparing, narrowing the metadata to VodMetaInfo; callers holding a plain
     * MetaInfo still reach the base method.
     */
    public void endPreparing(Boolean success,VodMetaInfo metaInfo){
        super.endPreparing(success, metaInfo);
    }

    @Override
    public void setState(String state){
        super.setState(state);
    }
}
