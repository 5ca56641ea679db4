/*
 * Lazily created singleton holding one IOExceptionListener: setListener replaces any previous
 * listener, and getListener returns null until one is set.
 */
package com.dalvino.downloader.notify;

public class IOExceptionListenManager {

    /**
     * volatile so that the double-checked creation in getInstance is seen complete by other
     * threads.
     */
    private  static volatile IOExceptionListenManager instance;
    public IOExceptionListener listener;

    private IOExceptionListenManager(){}

    public IOExceptionListener getListener() {
        return listener;
    }

    public static IOExceptionListenManager getInstance() {
        if (instance == null) {
            synchronized (IOExceptionListenManager.class) {
                if (instance == null) instance = new IOExceptionListenManager();
            }
        }
        return instance;
    }

    public void setListener(IOExceptionListener listener) {
        this.listener = listener;
    }
}
