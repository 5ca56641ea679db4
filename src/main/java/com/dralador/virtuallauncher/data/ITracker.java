/*
 * Declares a Retrofit API. Two methods send appid, topic and msg as query parameters to the same
 * collection.gif path and return the raw body; getIpInfo converts the reply into IpInfo.
 */
package com.dralador.virtuallauncher.data;

import com.dralador.virtuallauncher.data.bean.IpInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ITracker {
    @GET("collection.gif")
    Call<ResponseBody> trackerMsg(@Query("appid")String appid ,@Query("topic") String topic,@Query("msg")
            String msg);

    @GET("collection.gif")
    Call<ResponseBody> pageAccess(@Query("appid")String appid ,@Query("topic") String topic,@Query("msg")
            String msg);

    @GET("getRichInfo")
    Call<IpInfo> getIpInfo();
}
