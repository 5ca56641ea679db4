/*
 * Maps a play-type code to a concrete Play with a fresh session id from UniqueIDGenerator, casting
 * the generic provider to the interface that type needs.
 */
package com.dralador.tracker.play;

import android.content.Context;

import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.provider.IInfoProvider;
import com.dralador.tracker.provider.ILiveInfoProvider;
import com.dralador.tracker.provider.IShiftInfoProvider;
import com.dralador.tracker.provider.IVodInfoProvider;
import com.dralador.tracker.util.UniqueIDGenerator;

public class PlayFactory {
    /**
     * The codes are "vopl", "lvpl", "sfpl" and "adpl"; any other code returns null. A null
     * playType throws NullPointerException, and a provider of the wrong interface throws
     * ClassCastException.
     */
    public static Play create(String playType,String trackerKey, VideoInfo videoInfo, IInfoProvider infoProvider,Context aContext){
        if (playType.equals("vopl")) {
            return new VodPlay(UniqueIDGenerator.generate(), trackerKey, videoInfo, (IVodInfoProvider)infoProvider,aContext);
        } else if (playType.equals("lvpl")) {
            return new LivePlay(UniqueIDGenerator.generate(), trackerKey, videoInfo, (ILiveInfoProvider)infoProvider,aContext);
        } else if (playType.equals("sfpl")) {
            return new ShiftPlay(UniqueIDGenerator.generate(), trackerKey, videoInfo, (IShiftInfoProvider)infoProvider,aContext);
        } else if (playType.equals("adpl")) {
            return new VideoAdPlay(UniqueIDGenerator.generate(),videoInfo.providerId, trackerKey, videoInfo, (IVodInfoProvider)infoProvider,aContext);
        }else{
            return null;
        }
    }
}
