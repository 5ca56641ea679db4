/*
 * Ad session: unlike the other plays it keeps a source, which is the parent session id when
 * created through Play.createAdPlay. It tags its PlayLogic "adpl".
 */
package com.dralador.tracker.play;

import android.content.Context;

import com.dralador.tracker.core.PlayLogic;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.entity.VodMetaInfo;
import com.dralador.tracker.provider.IVodInfoProvider;

public class VideoAdPlay extends Play {

    //初始化广告的播放参数
    public VideoAdPlay(String sessionId,String source,String trackingKey,VideoInfo videoInfo,IVodInfoProvider infoProvider,Context aContext) {
        super(sessionId,source,trackingKey,videoInfo,new PlayLogic(sessionId,source,trackingKey,videoInfo, infoProvider,"adpl",aContext),aContext);
    }

    /**
     * Takes VodMetaInfo, the same metadata type as VodPlay, as an overload of Play.endPreparing.
     */
    public void endPreparing(Boolean success,VodMetaInfo metaInfo){
        super.endPreparing(success, metaInfo);
    }

    @Override
    public void setState(String state){
        super.setState(state);
    }
}
