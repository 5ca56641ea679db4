/*
 * Handler for the paused video state; beginHandle and endHandle pass straight to
 * VideoStateHandler.
 */
package com.dralador.tracker.core;

public class PausedVideoStateHandler extends VideoStateHandler {

	public PausedVideoStateHandler(PlayLogic logic) {
		super(logic);
	}

	@Override
	public void beginHandle(String arg) {
		super.beginHandle(arg);
	}
	@Override
	public void endHandle(String arg) {
		super.endHandle(arg);
	}
}
