/*
 * Hook through which a Proxy is supplied to DownloadHttpProxy.
 */
package com.dalvino.downloader.httpProxy;

import java.net.Proxy;

public interface IJavaNetProxyBuilder {
    Proxy getProxy();
}
