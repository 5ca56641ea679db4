package com.dralador.virtuallauncher;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.NanoAppSet.Service.NanoVoiceService;
import com.dralador.virtuallauncher.util.FileLog;
import com.dralador.virtuallauncher.util.MyCrashHandler;
import com.dralador.virtuallauncher.util.OKHttpClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Application: holds the shared dongle service, the storage root, the mounted USB volumes, the
 * server addresses, and the log upload to the log service.
 */
public class App extends Application {

    private static final String BASE_URL = "http://update.example/supportsingle-vn-producer/vn/";
    public static final String kGetConfig = BASE_URL + "kGetConfig";
    public static final String kGetKeyValue = BASE_URL + "kGetKeyValue";
    public static final String kGetUpdate = BASE_URL + "kGetUpdate";
    public static final String kGetCWUpdate = BASE_URL + "kGetCWUpdate";
    public static final String kOperationConfig = BASE_URL + "kOperationConfig";
    public static final String kDataCollect = BASE_URL + "kDataCollect";
    public static final String kUseData = BASE_URL + "kUseData";
    public static final String kUpdateData = BASE_URL + "kUpdateData";
    public static final String getEwm = BASE_URL + "getEwm";
    public static final String getEwmResult = BASE_URL + "getEwmResult";
    /** The log service's store that uploads are posted to. */
    private static final String LOG_STORE_URL = "http://log.example/logstores/wnlog/shards/lb";

    public static App INSTANCE;
    /** Paths of the mounted USB volumes; one list shared by the receiver and the file screens. */
    public static List<String> deviceList = new ArrayList<>();

    public NanoVoiceService nanoVoiceService;
    /** Writable root of the app's files, without a trailing separator. */
    public String basePath;
    public String deviceId;
    /** Milliseconds the system clock is ahead of the time shown. */
    public long timeCheck;

    private String accessKey;
    private String secretKey;
    private UploadResult uploadResult;

    public interface UploadResult {
        void getResult(boolean result, String code);
    }

    public static App getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Thread.setDefaultUncaughtExceptionHandler(new MyCrashHandler(this));
        FileLog.startLogDumper(this);
        nanoVoiceService = new NanoVoiceService();
        nanoVoiceService.init(this);
    }

    public void setUploadResult(UploadResult uploadResult) {
        this.uploadResult = uploadResult;
    }

    public void setupSLSClient(String ak, String sk) {
        accessKey = ak;
        secretKey = sk;
    }

    /**
     * Posts one log entry, signed with the keys given to setupSLSClient. When notify is true the
     * outcome goes to the listener given to setUploadResult, with the service's request id.
     */
    public void asyncUploadLog(String ip, String content, final boolean notify) {
        Map<String, Object> log = new HashMap<>();
        log.put("__source__", ip);
        log.put("__topic__", deviceId);
        log.put("content", content);
        String body = new Gson().toJson(log);
        Request request = new Request.Builder().url(LOG_STORE_URL)
                .header("Authorization", "LOG " + accessKey + ":" + sign(body))
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        OKHttpClient.getInstance().client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("App", "log upload failed", e);
                report(notify, false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                report(notify, response.isSuccessful(), response.header("x-log-requestid", String.valueOf(response.code())));
                response.close();
            }
        });
    }

    private void report(boolean notify, boolean success, String code) {
        if (notify && uploadResult != null) {
            uploadResult.getResult(success, code);
        }
    }

    private String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(body.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
