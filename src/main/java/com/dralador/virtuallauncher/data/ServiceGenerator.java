/*
 * Builds Retrofit service proxies. createService pairs a base URL with a client from setBuilder.
 * That client logs full bodies and uses a default SSL context. It also rewrites cache headers by
 * connectivity, sets three-second timeouts and resolves names through the shared OkHttpDns. The
 * two factories at the end skip that client and use Retrofit's default one with fewer converters.
 * Retry is an interceptor that re-sends failed requests.
 */
package com.dralador.virtuallauncher.data;

import android.support.annotation.NonNull;

import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.util.SystemUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.CacheControl;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceGenerator {

    public static final String API_BASE_URL = "http://cms.example/";

    public static  <S> S   createServiceToCms(Class<S> serviceClass) {
        return createService(serviceClass, API_BASE_URL);
    }

    public static <S> S createService(Class<S> serviceClass, String url) {


        // Each call builds a new client and Retrofit; only the DNS resolver instance is shared.
        // Retrofit uses the first converter factory that accepts a type, so String and primitive
        // bodies go to Scalars while other types are parsed as JSON by Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(setBuilder().dns(OkHttpDns.getInstance(App.getInstance())).build())
                .build();
        return retrofit.create(serviceClass);
    }


    /**
     * 获取okhttp创建者
     */
    public static OkHttpClient.Builder setBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //通过拦截器添加打印
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs headers plus complete request and response bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);
        //https使用系统信任的证书
        builder = setSSL(builder);
        //设置拦截器
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Offline, FORCE_CACHE makes OkHttp answer from cache only; without a usable
                // cached entry it returns a 504 instead of using the network.
                if (!SystemUtils.isNetworkConnected()) {
                    request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
                }
                Response response = chain.proceed(request);
                if (SystemUtils.isNetworkConnected()) {
                    // max-age=0 means a stored copy must be revalidated before it can be reused.
                    int maxAge = 0;
                    // 有网络时, 不缓存, 最大保存时长为0
                    response = response.newBuilder().removeHeader("Pragma")
                            .header("Cache-Control", "public, max-age=" + maxAge)
                            .build();
                } else {
                    // 无网络时，设置超时为4周
                    int maxStale = 60 * 60 * 24 * 28;
                    response = response.newBuilder().removeHeader("Pragma")
                            .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                            .build();
                }
                return response;
            }
        });

        //设置超时
        builder.connectTimeout(3, TimeUnit.SECONDS);
        builder.readTimeout(3, TimeUnit.SECONDS);
        builder.writeTimeout(3, TimeUnit.SECONDS);
        // Keeps at most 15 idle connections, each evicted after 10 idle seconds.
        ConnectionPool pool = new ConnectionPool(15, 10, TimeUnit.SECONDS);
        builder.connectionPool(pool);
        // Covers connection-level failures only; HTTP error statuses are not retried by this
        // setting.
        builder.retryOnConnectionFailure(true);

        return builder;
    }

    public static OkHttpClient.Builder setSSL(OkHttpClient.Builder builder){
        try {
            // Null trust managers select the platform's default certificate validation
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            builder.sslSocketFactory(sslSocketFactory);
            return builder;
        }catch (Exception e){
            // Any setup failure is rethrown unchecked, so setBuilder and createService fail
            // outright rather than returning a builder without the socket factory.
            throw new RuntimeException(e);
        }
    }
    public static class Retry implements Interceptor {
        public int maxRetry;
        private int retryNum = 0;
        private int timeOutNum = 0;

        public Retry(int maxRetry) {
            this.maxRetry = maxRetry;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {

            Request request = chain.request();
            Response response = chain.proceed(request);
            // Re-sends the same request while the status is not 2xx and retries remain, closing
            // each discarded response to free its connection. Example: a new Retry(2) receiving
            // 500 three times sends the request three times and returns the third response.
            while (!response.isSuccessful() && retryNum < maxRetry) {
                retryNum++;
                response.close();
                response = chain.proceed(request);
            }
            return response;
        }
    }
    public static  <S> S   createNoGsonService(Class<S> serviceClass,String baseUrl) {
        // No converter and the default OkHttpClient, so there is no logging, cache rewriting,
        // timeout or custom DNS; methods can use only built-in types such as ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();
        return retrofit.create(serviceClass);
    }
    public static  <S> S   createStringResultService(Class<S> serviceClass,String baseUrl) {
        // Scalars only, so response types are limited to String, primitives, their boxed forms and
        // ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
