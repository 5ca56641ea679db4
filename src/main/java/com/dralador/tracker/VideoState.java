/*
 * String constants name the playback states reported to a Play. The interface also declares an
 * onStateChanged callback, and EMPTY is an implementation that does nothing.
 */
package com.dralador.tracker;

public interface VideoState {
	public static String ERROR_END =  "error_end";
	public static String INITIALIZED =  "initialized";
	public static String BUFFERING =  "buffering"; 
	public static String PREPARING =  "preparing"; 
	public static String PAUSED =  "paused"; 
	public static String PLAYING =  "playing";
	public static String SEEKING =  "seeking";
	public static String STOPPED =  "stopped"; 
	public static String ELSE =  "else";	
	public static VideoState EMPTY = new VideoState() {
				@Override
			public void onStateChanged(String state) {
			}
		};
	public void onStateChanged(String state);

}
