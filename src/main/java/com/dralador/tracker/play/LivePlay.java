/*
 * Live-stream session: builds a PlayLogic tagged "lvpl" with the same session id and key, and
 * passes no source to Play.
 */
package com.dralador.tracker.play;

import android.content.Context;

import com.dralador.tracker.core.PlayLogic;
import com.dralador.tracker.entity.LiveMetaInfo;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.provider.ILiveInfoProvider;

public class LivePlay extends Play {

    //直播打点信息参数配置
	public LivePlay(String sessionId, String trackingKey,VideoInfo videoInfo,ILiveInfoProvider liveInfoProvider,Context aContext) {
		super(sessionId,null, trackingKey,videoInfo, new PlayLogic(sessionId,null, trackingKey,videoInfo, liveInfoProvider,"lvpl",aContext),aContext);
	}
	
	//测量与元数据结束准备工作
	public void endPreparing(Boolean success,LiveMetaInfo metaInfo) {
		super.endPreparing(success, metaInfo);
	}
	
	@Override
	public void setState(String state){
		super.setState(state);
	}
}
