/*
 * One OkHttp client sits behind a lazily created singleton whose getter is synchronized. get()
 * builds the URL with optional query parameters and enqueues it; the callback runs on OkHttp's
 * worker thread, and the response is closed once the callback returns. downloadFile() derives a
 * client with the base client's settings plus a network interceptor that wraps each response body
 * in ProgressBody, whose source counts bytes as the caller reads them and posts each running total
 * to the main looper.
 */
package com.dralador.virtuallauncher.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * One shared OkHttp client. get() answers on OkHttp's thread; download progress is posted to the
 * main thread as the body is read.
 */
public class OKHttpClient {

    public interface MyCallback {
        void success(Response response) throws IOException;

        void failed(IOException e);
    }

    private static OKHttpClient instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized OKHttpClient getInstance() {
        if (instance == null) {
            instance = new OKHttpClient();
        }
        return instance;
    }

    /** The shared OkHttp client itself, for requests that get() does not make. */
    public OkHttpClient client() {
        return client;
    }

    public void get(String url, MyCallback callback) {
        get(url, null, callback);
    }

    public void get(String url, Map<String, String> query, final MyCallback callback) {
        // An unparseable URL fails at once on the caller's thread rather than OkHttp's, and no
        // request is sent.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.failed(new IOException("bad url " + url));
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (query != null) {
            // addQueryParameter percent-encodes each key and value; a null map sends the URL as
            // given.
            for (Map.Entry<String, String> entry : query.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        client.newCall(new Request.Builder().url(builder.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An IOException thrown while the callback reads the body is passed to failed, so
                // one call can reach success and then failed.
                try {
                    callback.success(response);
                } catch (IOException e) {
                    callback.failed(e);
                } finally {
                    // The body is closed right after success returns, so the callback must finish
                    // reading it before returning.
                    response.close();
                }
            }
        });
    }

    /**
     * The callback reads the body; listener hears of every chunk, and of done once the body is at
     * its end, so everything read before has already been handed to the callback.
     */
    public void downloadFile(String url, final ProgressListener listener, Callback callback) {
        // newBuilder keeps the base client's connection pool and dispatcher; building a client per
        // download ties the interceptor to this download's listener only.
        OkHttpClient progressClient = client.newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response original = chain.proceed(chain.request());
                return original.newBuilder().body(new ProgressBody(original.body(), listener)).build();
            }
        }).build();
        progressClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    private class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource source;

        ProgressBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    long read = 0;
                    boolean finished = false;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        // After the first -1, further reads pass through without posting, so done
                        // is reported once.
                        if (finished) {
                            return n;
                        }
                        // Example: chunks of 8192 and 100 bytes followed by -1 post (8192, false),
                        // (8292, false) and (8292, true).
                        read += n != -1 ? n : 0;
                        finished = n == -1;
                        // The values are copied into finals because the Runnable runs later on the
                        // main thread while read and finished keep changing.
                        final long current = read;
                        final boolean done = finished;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // total is the wrapped body's contentLength, which OkHttp gives as
                                // -1 when the length is unknown.
                                listener.onProgress(current, body.contentLength(), done);
                            }
                        });
                        return n;
                    }
                });
            }
            return source;
        }
    }
}
