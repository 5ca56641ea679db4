package com.dralador.tracker.core;

/**
 * This state adds nothing beyond the base handler's begin and end steps.
 */
public class PreparingVideoStateHandler extends VideoStateHandler {

	public PreparingVideoStateHandler(PlayLogic _playLogic) {
		super(_playLogic);
	}
	
	/*
	 * 功能：播放状态开始
	 * 参数：state - 播放状态
	 * 返回值：无
	 * 更改：无
	 */
	@Override
	public void beginHandle(String state){
		super.beginHandle(state);
	}
	
	/*
	 * 功能：播放状态结束
	 * 参数：state - 播放状态
	 * 返回值：无
	 * 更改：无
	 */
	@Override
	public void endHandle(String state){
		super.endHandle(state);
	}

}
