/*
 * Resolves host names for OkHttp through an HttpDns service, falling back to the system resolver
 * when that service has no address ready. One shared instance is created lazily from the first
 * Context passed in. Creating it pre-resolves two fixed hosts.
 */
package com.dralador.virtuallauncher.data;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class OkHttpDns implements Dns {
    HttpDnsService httpdns;
    private static final Dns SYSTEM = Dns.SYSTEM;
    private static OkHttpDns instance = null;

    public static OkHttpDns getInstance(Context context){
        if(instance == null){
            instance = new OkHttpDns(context);
        }
           return  instance;
    }
    private OkHttpDns(Context context){
        String aid = "YOUR_HTTPDNS_ACCOUNT_ID";
        httpdns = HttpDns.getService(context, aid);

        // Re-resolves the pre-resolve hosts after network changes and allows expired cached
        // addresses to be returned rather than none.
        httpdns.setPreResolveAfterNetworkChanged(true);
        ArrayList<String> hosts = new ArrayList<String>(Arrays.asList("tracker.example","api.example"));
        httpdns.setPreResolveHosts(hosts);
        httpdns.setExpiredIPEnabled(true);
        // 打开HTTPS请求开关
        httpdns.setHTTPSRequestEnabled(true);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {

        String ip = httpdns.getIpByHostAsync(hostname);

        if (ip != null) {
            // The returned string is an IP literal, so getAllByName parses it without a DNS query
            // and yields a single address.
            return Arrays.asList(InetAddress.getAllByName(ip));
        } else {

            return SYSTEM.lookup(hostname);
        }
    }
}
