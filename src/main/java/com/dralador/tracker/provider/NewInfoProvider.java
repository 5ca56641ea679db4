/*
 * Keeps one shared NewInfo record about the app user and fills it in two stages. init replaces the
 * record and sets the package name and the first-run flag straight away. It then queues an HTTP
 * request on the cached thread pool, and the JSON reply adds the area code, the ISP code and the
 * IP. getInfo returns that same object, so the server fields are filled in later, and a caller
 * reading right after init may still find them unset. init must run before getInfo, which
 * otherwise throws.
 */
package com.dralador.tracker.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralador.tracker.entity.NewInfo;
import com.dralador.tracker.util.NetUtil;
import com.dralador.tracker.util.PackageUtil;
import com.dralador.tracker.util.ThreadManager;
import com.dralador.tracker.util.TrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新版information接口
 */
public class NewInfoProvider {
    private final static String TAG = "NewInfoProvider";

    private final static String INFO_URL = "http://tracker.example/ipstore/getRichInfo";

    /**
     * Shared by all callers, replaced on every init, and written from a pool thread once the
     * request returns.
     */
    private static NewInfo info;

    private NewInfoProvider() {
    }


    /**
     * Calling init again drops the earlier record and reads the first-run flag a second time, and
     * that read then gives 0.
     */
    public static void init(Context context) {
        info = new NewInfo();
        fetchRichInfo(context);
    }

    public static NewInfo getInfo() {
        if (info == null) {
            throw new IllegalArgumentException("NewInfoProvider has not initialized !");
        }
        return info;
    }


    /**
     * 从服务器采集用户相关信息
     */
    private static void fetchRichInfo(Context context) {
        info.packageName = PackageUtil.getPackageName();
        info.newUser = isNewUser(context);

        ThreadManager.getCachedExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A null result means the request failed. In that case info keeps only packageName
                // and newUser.
                byte[] response = NetUtil.request(INFO_URL, null);
                if(response != null){
                    // Decodes the reply with the platform's default charset.
                    String body = new String(response);
                    parseRichInfo(body);
                }else{
                    TrackerLog.error(TAG,INFO_URL+" 连接失败");
                }

            }
        });

    }

    //把用户是否是第一次使用标记为否
    private static int isNewUser(Context context) {
        // Returns 1 only on the first call for an install: the flag defaults to true when it is
        // absent, and it is then written back as false, so every later call reads false and
        // returns 0.
        SharedPreferences sharedPreferences = context.getSharedPreferences("otv_tracker", Context.MODE_PRIVATE);
        boolean newUser = sharedPreferences.getBoolean("is_new_user", true);
        if (newUser) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // apply writes in the background, so this method does not wait for the disk write.
            edit.putBoolean("is_new_user", false).apply();
        }
        return newUser ? 1 : 0;
    }

    /**
     * 解析信息为info对象
     */
    private static void parseRichInfo(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            // getJSONObject and getBoolean throw JSONException when a key is missing or has the
            // wrong type; the catch prints it and leaves info unchanged.
            JSONObject result = json.getJSONObject("result");
            boolean success = json.getBoolean("success");
            if (result != null && success) {
                int areaId = result.getInt("areaId");//运营商区域代码
                String city = result.getString("city");//城市
                String ip = result.getString("ip");//ip
                String isp = result.getString("isp");//运营商
                int ispId = result.getInt("ispId");//运营商编码
                String nationality = result.getString("nationality");//国籍
                String province = result.getString("province");
                // The assignments come after every read, so a reply that lacks any of the fields
                // above leaves info untouched. The numeric codes are stored as decimal strings, so
                // 31 becomes "31".
                info.areaId = areaId + "";
                info.ispId = ispId + "";
                info.ip = ip;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
