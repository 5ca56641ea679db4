/*
 * Records each seek as a timed event: entering seeking begins an event labelled with the video's
 * region, and leaving seeking ends it through endEvent.
 */
package com.dralador.tracker.core;

public class SeekingVideoStateHandler extends VideoStateHandler {
	private int seekActionId;

	public SeekingVideoStateHandler(PlayLogic _playLogic) {
		super(_playLogic);
	}
	
	/*
	 * 功能：播放状态开始
	 * 参数：state - 播放状态
	 * 返回值：无
	 * 更改：更改播放状态，记录拖动信息
	 */
	@Override
	public void beginHandle(String state){
		this.seekActionId = this.playLogic.beginEvent("Seeking", "播放状态",
				this.playLogic.videoInfo.region, 0);
		super.beginHandle(state);
	}
	
	/*
	 * 功能：播放状态结束
	 * 参数：state - 播放状态
	 * 返回值：无
	 * 更改：更改播放状态，记录拖动信息
	 */
	@Override
	public void endHandle(String state){
		this.playLogic.endEvent(this.seekActionId);
		super.endHandle(state);
	}

}
