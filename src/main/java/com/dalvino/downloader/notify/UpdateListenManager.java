/*
 * Static holder for one UpdateListen: setting replaces the previous listener, and getListener
 * returns null until one is set.
 */
package com.dalvino.downloader.notify;

public class UpdateListenManager {
       private static UpdateListen listener;

    public static void setListener(UpdateListen listener) {
        UpdateListenManager.listener = listener;
    }

    public static UpdateListen getListener() {
        return listener;
    }

}
