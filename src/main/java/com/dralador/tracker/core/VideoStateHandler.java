/*
 * Base handler for one player state: beginHandle is meant to run once on entering the state, and
 * endHandle once before leaving it. The begun and ended flags record which of them has run.
 * Out-of-order or repeated calls are only logged through TrackerLog, and the flags are set anyway.
 * The static create method maps a state string to a handler subclass, building each with the
 * shared PlayLogic.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.util.TrackerLog;

//视频状态处理器，负责状态切换的相关操作
public class VideoStateHandler {
	protected PlayLogic playLogic;
	
    //是否已开始，默认只允许调用一次BeginHandler
	protected Boolean begun = false;
	
    //是否已结束，默认允许调用BeginHandler后调用一次EndHandle
	protected Boolean ended = false;
	
	public VideoStateHandler(PlayLogic aPlayLogic){
		playLogic = aPlayLogic;
	}
	
    //进入状态后调用该方法
	public void beginHandle(String state){
		// Only logs; execution continues and begun is set to true either way.
		if (begun) {
			TrackerLog.error("Error", "BeginHandle can only be called once.");	
		}
		
		begun = true;		
	}

    //退出状态前调用该方法
	public void endHandle(String state){
		// Both checks only log, so ended becomes true even when this runs before beginHandle or a
		// second time.
		if (!begun) {
			TrackerLog.error("Error", "EndHandle can only be called after BeginHandle is called.");	
		}
		
		if (ended) {
			TrackerLog.error("Error", "EndHandle can only be called once.");	
		}
		
		ended = true;	
	}
	
	public static VideoStateHandler create(PlayLogic aPlayLogic,String state){
		VideoStateHandler handler;
		// A null state throws NullPointerException here; any string not listed falls through to
		// InitialVideoStateHandler.
		switch (state) {
	    case "preparing":
	    	handler = new PreparingVideoStateHandler(aPlayLogic);
	    	break;
	    case "paused":
	    	handler = new PausedVideoStateHandler(aPlayLogic);
	    	break;
	    case "buffering":
	    	handler = new BufferingVideoStateHandler(aPlayLogic);
	    	break;
	    case "stopped":
	    	handler = new StoppedVideoStateHandler(aPlayLogic);
	    	break;
	    case "seeking":
	    	handler = new SeekingVideoStateHandler(aPlayLogic);
	    	break;
	    case "playing":
	    	handler = new PlayingVideoStateHandler(aPlayLogic);
	    	break;
	    // "error_end" gets the same handler class as "paused".
	    case "error_end":
	    	handler = new PausedVideoStateHandler(aPlayLogic);
	    	break;
	    default:
	    	handler = new InitialVideoStateHandler(aPlayLogic);
	    	break;
		}
		return handler;
	}
}
