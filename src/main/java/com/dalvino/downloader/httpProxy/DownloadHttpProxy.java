/*
 * Supplies the java.net.Proxy for downloads by passing the call to a pluggable
 * IJavaNetProxyBuilder; with no builder set, getProxy returns null. The shared instance from
 * getInstance starts without a builder, so setBuilder on it affects every caller that uses
 * getInstance.
 */
package com.dalvino.downloader.httpProxy;

import java.net.Proxy;

public class DownloadHttpProxy implements IJavaNetProxyBuilder {
    private static DownloadHttpProxy instance;
    private IJavaNetProxyBuilder builder;

    public static DownloadHttpProxy getInstance() {
        if (null == instance) {
            synchronized (DownloadHttpProxy.class) {
                if (null == instance) {
                    instance = new DownloadHttpProxy();
                }
            }
        }
        return instance;
    }

    public DownloadHttpProxy() {
    }

    public DownloadHttpProxy(IJavaNetProxyBuilder builder) {
        this.builder = builder;
    }

    @Override
    public Proxy getProxy() {
        return null == builder ? null : builder.getProxy();
    }

    public void setBuilder(IJavaNetProxyBuilder builder) {
        this.builder = builder;
    }

}
