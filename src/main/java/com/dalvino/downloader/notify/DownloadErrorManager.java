/*
 * Static registry of error listeners shared by the whole process. addListener ignores null and any
 * listener already registered, judged by equals, and notifyError calls each listener in
 * registration order on the caller's thread.
 */
package com.dalvino.downloader.notify;

import java.util.ArrayList;

public class DownloadErrorManager {

    private static ArrayList<IDownloadErrorListener> listeners = new ArrayList<IDownloadErrorListener>();

    public static void addListener(IDownloadErrorListener listener) {
        if (null == listener) {
            return;
        }
        try {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        } catch (Exception e) {
        }
    }

    public static void removeListener(IDownloadErrorListener listener) {
        if (null == listener) {
            return;
        }
        try {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes the four values on unchanged; with no listeners registered it does nothing.
     */
    public static void notifyError(String method, String id, int code,int where) {
        for (IDownloadErrorListener listener : listeners) {
            listener.onError(method, id, code,where);
        }
    }

    public interface IDownloadErrorListener {
        void onError(String method, String id, int code,int where);
    }

}
