/*
 * Decides what a one-key TV entry opens and then opens it. It gets a device SN from a saved file,
 * or from a USB dongle through NanoVoiceService, and uses it to fetch the device config, a loading
 * image and operation settings over HTTP. From these it plays a cached ad video, launches an
 * installed app, sends an HDMI signal intent, or opens a download screen. Results reach the UI as
 * mHandler messages: 1004 shows the loading image and 1005 starts the launch sequence.
 * launchTarget then decides on a 2-second timer. Small text files under basePath keep the SN,
 * config, chosen target, operation settings and image time between runs.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.NanoAppSet.NanoSnCodeCallBack;
import com.android.NanoAppSet.NanoUsbActionCallBack;
import com.android.NanoAppSet.Service.NanoVoiceService;
import com.google.gson.Gson;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.ConfigItem;
import com.dralador.virtuallauncher.data.bean.KeyValueBean;
import com.dralador.virtuallauncher.data.bean.OperationConfigBean;
import com.dralador.virtuallauncher.data.bean.OperationConfigSubBean;
import com.dralador.virtuallauncher.data.bean.PackageInfoBean;
import com.dralador.virtuallauncher.data.bean.SignalItem;
import com.dralador.virtuallauncher.data.bean.TargetUpdateBean;
import com.dralador.virtuallauncher.util.FileUtils;
import com.dralador.virtuallauncher.util.GlideUtils;
import com.dralador.virtuallauncher.util.NdkTest;
import com.dralador.virtuallauncher.util.OKHttpClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Other screens can reach the live instance through INSTANCE. The class also offers static helpers
 * for network, JSON, date and package checks.
 */
public class MainOneKeyActivity extends AppCompatActivity {
    /**
     * Points at the newest instance; it is set in onCreate and onDestroy does not clear it.
     */
    public static MainOneKeyActivity INSTANCE = null;

    private static String TAG = "YFYVirtualLauncherMain";
    private static String TIME_TAG = "YFYVirtualLauncherMainTime";

    /**
     * Root folder for every persisted file: App's basePath plus /yfyOkHttp. The m_ paths below are
     * built from it in onCreate, so they stay empty until then.
     */
    public String basePath = "";
    public String m_lastConfigFile = "";
    public String m_lastSn = "";
    public String m_logFile = "";
    public String m_lastPic = "";

    public String m_operationConfigFile = "";
    /**
     * Raw body of the last config response. applyConfig parses it into m_config and writes it to
     * m_lastConfigFile.
     */
    private String m_ConfigStr = "";
    /**
     * Config last read back from m_lastConfigFile, either by loadPlay or by the config failure
     * path in sendGet. sendGet compares its ad URL with the new one to skip a repeat download.
     */
    private ConfigItem m_lastConfig;

    /**
     * Last path segment of the saved config's ad URL. loadPlay sets it and launchTargetAd reads it
     * to build the video path.
     */
    private String lastAdName;
    /**
     * Request codes for startActivityForResult: kVideoIntent for the ad player and
     * INSTALLTARGETAPPSUCCESS for DownloadActivity. onActivityResult tells them apart.
     */
    private static int kVideoIntent = 100;
    private static int INSTALLTARGETAPPSUCCESS = 10000;
    private static final int PERMISSION_CODES = 1001;

    /**
     * Uptime below kOSStartlmt (30,000 ms) counts as booting in isBooting. That enables the
     * startup delay in onCreate and the no-auto-start exit in launchTarget.
     */
    private static long kOSStartlmt = 30 * 1000;
    private static long kKeepFrontTime = 45 * 1000;
    private boolean m_bActive = true;

    /**
     * Static, so every instance in the process shares it. It is -1 before any onCreate, 0 after
     * onCreate, 1 while loadPlay runs and after it picks an ad, and 2 when loadPlay finds no ad.
     * onResume skips its relaunch while it is 1.
     */
    private static int m_status = -1;
    /**
     * Both counters are static and only grow. onResume relaunches only when m_resumeTimes exceeds
     * 1, so the first resume in the process leaves launching to the config callback.
     */
    private static int m_createdTimes = 0;
    private static int m_resumeTimes = 0;
    /**
     * Taken from the target update's rebootStart value. "0" together with isBooting means the
     * target is not started. "1" is required for loadPlay to play the ad.
     */
    private String automaticStart = "0";
    //是否去下载安装应用了
    private int goToDownLoad = 0;

    /**
     * Path of the saved choice, stored as the package name, the separator &&&&, then the app name.
     * launchTarget reads it and deletes it when it cannot be used.
     */
    public String m_chooseTarget = "";
    private ConfigItem m_config;
    private KeyValueBean keyValueBean;
    /**
     * Target app description parsed from the config's apkUpdate JSON. It stays null until a
     * fetched or saved config is applied, and the launch paths that need it are skipped while it
     * is null.
     */
    private TargetUpdateBean targetUpdate;
    private Gson gson = new Gson();

    private NanoVoiceService nanoVoiceService;

    /**
     * Rebuilt on each name-based lookup in launchTarget from the installed packages that have a
     * version name.
     */
    private List<PackageInfoBean> packageList = new ArrayList<>();
    private CompositeDisposable queryDisposable;
    private int count = 0;
    //控制载加的imageview
    private ImageView ivGif;
    private static final String ACTION_USB_DEVICE_PERMISSION = "com.android.accessorydisplay.sink.ACTION_USB_DEVICE_PERMISSION";


    /**
     * Created on the main thread with no looper argument, so its messages run on the main looper.
     * Network callbacks post here so that toasts, image loading and launching happen on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1000 is posted when the config request fails and the service reports no dongle
            // devices. It only shows a toast.
            if (msg.what == 1000) {
                Toast.makeText(MainOneKeyActivity.this, "\u8bf7\u63d2\u5165USB\u7535\u89c6\u68d2\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1001) {
                Toast.makeText(MainOneKeyActivity.this, "\u7f51\u7edc\u5f00\u5c0f\u5dee\u4e86\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                finish();
            } else if (msg.what == 1002) {
                Toast.makeText(App.getInstance(), "\u5f88\u62b1\u6b49\uff0c\u4ea6\u952e\u901a\u78b0\u5230\u95ee\u9898\uff0c\u8bf7\u5728\u5e94\u7528\u9875\u9762\u70b9\u51fb\u4ea6\u952e\u901a\u67e5\u770b\u8be6\u60c5\u3002", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1004) {
                if (!GuideActivity.isDestroy(MainOneKeyActivity.this) && keyValueBean != null && keyValueBean.getData() != null &&
                        keyValueBean.getData().getKEYVALUE() != null && !keyValueBean.getData().getKEYVALUE().isEmpty()) {
                    GlideUtils.loadImage(keyValueBean.getData().getKEYVALUE(), MainOneKeyActivity.this, ivGif);
                }
            } else if (msg.what == 1005) {
                launchTargetAd();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TIME_TAG, "start to create main activity" + System.currentTimeMillis());
        setContentView(R.layout.activity_main_onekey);
        ivGif = findViewById(R.id.ivGif);
        // INSTANCE and m_status are set early, so other code sees this screen as created even
        // while the boot delay below blocks.
        INSTANCE = this;
        m_bActive = true;
        m_status = 0;
        nanoVoiceService = App.INSTANCE.nanoVoiceService;
        // The USB callbacks only log; launching does not wait for any of them.
        nanoVoiceService.setUsbActionCallBack(new NanoUsbActionCallBack() {
            @Override
            public void onUsbAttaced() {
                Log.i(TAG, "onUsbAttaced: ");
            }

            @Override
            public void onUsbDetaced() {
                Log.i(TAG, "onUsbDetaced: ");
            }

            @Override
            public void onUsbPermission(boolean granted) {
                Log.i(TAG, "onUsbPermission: " + granted);
            }

            @Override
            public void onUsbConnection(boolean connected) {
                Log.i(TAG, "onUsbConnection: " + connected);
            }
        });
        Log.i(TAG, "oncreate status = " + m_status);
        // Every persisted file lives under this folder. mkdirs below creates it on first run so
        // that saveLastConfig and saveFile can write there.
        basePath = App.getInstance().basePath + "/yfyOkHttp";
        m_lastConfigFile = basePath + "/lastConfig.json";
        m_lastSn = basePath + "/lastsn.json";
        m_logFile = basePath + "/log.json";
        m_chooseTarget = basePath + "/choosetarget.json";
        m_operationConfigFile = basePath + "/operationconfig.json";
        m_lastPic = basePath + "/lastpictime.json";
        File dir = new File(basePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        m_createdTimes++;
        Log.e(TAG, "onCreate: m_createdTimes = " + m_createdTimes);
        Log.i(TAG, "onCreate: automaticStart = " + automaticStart);
        // Within the boot window, a delay saved by operationConfig on an earlier run is applied by
        // sleeping here. For example, a saved delay of "5" sleeps 5 × 1000 = 5000 ms. A
        // non-numeric delay is caught as NumberFormatException and no sleep happens.
        if (isBooting()) {
            try {
                String operationConfigStr = loadLastConfig(4);
                // loadLastConfig(4) returns an empty string when the file is absent, and Gson
                // parses that to null, so a first run skips the delay.
                OperationConfigSubBean subBean = gson.fromJson(operationConfigStr, OperationConfigSubBean.class);
                if (subBean != null && subBean.getDelay() != null && !subBean.getDelay().isEmpty()) {
                    //开机时按运营配置的秒数延迟
                    Thread.sleep(Integer.parseInt(subBean.getDelay()) * 1000);
                    Log.i(TAG, "onCreate:delay " + Integer.parseInt(subBean.getDelay()) * 1000);
                }
            } catch (InterruptedException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks for the ad file under basePath named by the URL's last path segment; for example, a
     * URL ending in /media/ad1.mp4 maps to basePath/ad1.mp4. A null or empty URL gives false.
     */
    private boolean adExists(String adUrl) {
        if (adUrl != null && !adUrl.isEmpty()) {
            String adName = adUrl.split("/")[adUrl.split("/").length - 1];
            File f = new File(basePath + "/" + adName);
            if (f.exists()) {
                Log.i(TAG, "ad file exists =" + f);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the two requests that need an SN: sendGet for the config and loading image, and
     * operationConfig for operation settings. operationConfig does nothing without a saved SN,
     * while sendGet then tries the dongle instead.
     */
    private void configLaunch() {
        sendGet();
        operationConfig();
        Log.e(TAG, "sendget1");
    }

    /**
     * @param type 类型 0 配置文件；1sn号文件；3 选择的目标；4 运营配置；5 图片时间
     */
    private void saveLastConfig(String lastConfigStr, int type) {
        // The type selects the target file, and each write replaces the whole file. Any failure,
        // including an unmapped type that leaves f null, is logged and swallowed, so callers
        // cannot tell that a write failed.
        try {
            Log.i(TAG, "start to save last config");

            File f = null;
            if (type == 0) {
                f = new File(m_lastConfigFile);
            } else if (type == 1) {
                f = new File(m_lastSn);
            } else if (type == 3) {
                f = new File(m_chooseTarget);
            } else if (type == 4) {
                f = new File(m_operationConfigFile);
            } else if (type == 5) {
                f = new File(m_lastPic);
            }

            FileOutputStream out = new FileOutputStream(f);
            out.write(lastConfigStr.getBytes());
            out.flush();
            out.close();
            Log.i(TAG, "finished saving last config");

        } catch (Exception e) {
            Log.e(TAG, "error occurred in saving config, e=" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * @param type 类型 0 配置文件；1sn号文件；3 选择的目标；4 运营配置；5 图片时间
     */
    private String loadLastConfig(int type) {
        // Starts empty, so a missing file yields "" rather than null. Null comes back only when an
        // exception occurs, including for an unmapped type such as 2, where f stays null. Callers
        // therefore check for both.
        String lastConfigStr = "";

        try {
            Log.i(TAG, "start to load last config");
            File f = null;

            if (type == 0) {
                f = new File(m_lastConfigFile);
            } else if (type == 1) {
                f = new File(m_lastSn);
            } else if (type == 3) {
                f = new File(m_chooseTarget);
            } else if (type == 4) {
                f = new File(m_operationConfigFile);
            } else if (type == 5) {
                f = new File(m_lastPic);
            }

            if (f.exists()) {
                FileInputStream fIn = new FileInputStream(f);
                // available() on a local file is taken as the whole size, one read fills the
                // buffer, and the bytes are decoded as UTF-8.
                int size = fIn.available();
                byte[] buffer = new byte[size];
                fIn.read(buffer);
                lastConfigStr = new String(buffer, "UTF-8");
                Log.i(TAG, "got last config " + lastConfigStr);
            }

            return lastConfigStr;
        } catch (Exception e) {
            Log.e(TAG, "error occurred in loading config, e=" + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 播放广告
     */
    private void launchTargetAd() {
        // loadPlay returns true only when a saved ad file exists and auto-start is "1"; otherwise
        // the target launches at once. The video's result returns in onActivityResult under
        // kVideoIntent, which then calls launchTarget.
        if (loadPlay()) {
            Intent intent = new Intent(this, AdVideoView.class);
            intent.putExtra("path", basePath + "/" + lastAdName);
            Log.i(TAG, "finished loadPlay ");
            startActivityForResult(intent, kVideoIntent);
        } else {
            launchTarget();
        }
    }

    /**
     * 启动目标应用
     */
    private void launchTarget() {
        // During the boot window with auto-start "0", the loading image is hidden, because the
        // timer below will finish without launching. Otherwise loading.png is shown from disk, or
        // the key-value URL is loaded through Glide when the file is absent.
        if (automaticStart != null && "0".equalsIgnoreCase(automaticStart) && isBooting()) {
            ivGif.setVisibility(View.GONE);
            Log.i(TAG, "launchTarget: ivGif gone");
        } else {
            Log.i(TAG, "launchTarget: ivGif visible");
            final File picFile = new File(basePath + "/" + "loading.png");
            if (picFile.exists()) {
                Log.i(TAG, "launchTarget: picFile.exists()");
                ivGif.setImageURI(Uri.fromFile(new File(basePath + "/" + "loading.png")));

            } else {
                if (!GuideActivity.isDestroy(MainOneKeyActivity.this) && keyValueBean != null && keyValueBean.getData() != null &&
                        keyValueBean.getData().getKEYVALUE() != null && !keyValueBean.getData().getKEYVALUE().isEmpty()) {
                    GlideUtils.loadImage(keyValueBean.getData().getKEYVALUE(), MainOneKeyActivity.this, ivGif);
                }
            }

            ivGif.setVisibility(View.VISIBLE);
        }
        // The decision runs after 2000 ms. The timer is subscribed on io and observed on the main
        // thread, so the activity and UI calls inside accept run on the main thread.
        Observable.timer(2 * 1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        boolean oneKey = false;
                        if (automaticStart != null) {
                            Log.i(TAG, "automaticStart =" + automaticStart + "," + isBooting());
                        }
                        // Same test as above: when booting with auto-start "0", the flow ends here
                        // with finish() and no launch.
                        if (automaticStart != null && "0".equalsIgnoreCase(automaticStart) && isBooting()) {
                            Log.i(TAG, "backend no need to start target when rebooting, uptime=" + SystemClock.elapsedRealtime());
                            finish();

                            return;
                        }
                        // The saved choice in m_chooseTarget is tried first, but only when the
                        // config's tobc value is exactly "0". Otherwise the configured target
                        // below is used.
                        String strTarget = null;
                        //优先启动上次保存的目标（包名&&&&应用名）
                        if (loadLastConfig(3) != null) {
                            strTarget = loadLastConfig(3);
                            Log.i(TAG, "accept: x=" + strTarget);
                            if (m_config != null && m_config.getData() != null && m_config.getData().getTobc() != null
                                    && !m_config.getData().getTobc().isEmpty() && m_config.getData().getTobc().equals("0")) {
                                Log.i(TAG, "accept: m_config.getData().getTobc() =" + m_config.getData().getTobc());
                                // The saved string is split on &&&&: "pkg.a&&&&App A" gives the
                                // package first and the app name second. A missing file reads as
                                // "", whose split yields one empty element, so the first test
                                // fails and the later index is never evaluated.
                                if (strTarget.split("&&&&")[0] == null ||
                                        strTarget.split("&&&&")[0].isEmpty()
                                        || strTarget.split("&&&&")[1] == null ||
                                        strTarget.split("&&&&")[1].isEmpty()) {
                                    oneKey = false;
                                } else {
                                    Log.i(TIME_TAG, "start to launch " + strTarget.split("&&&&")[0] + System.currentTimeMillis());
                                    // The pair HDMI and HDMI marks an HDMI choice and goes to
                                    // launchTargetHdmi instead of a package launch.
                                    if (strTarget.split("&&&&")[0].equals("HDMI") &&
                                            strTarget.split("&&&&")[1].equals("HDMI")) {
                                        launchTargetHdmi();
                                        oneKey = true;
                                    } else {
                                        // A saved package that is no longer installed, or that has
                                        // no launch intent, leaves oneKey false, which falls
                                        // through to the configured target.
                                        if (checkAppInstalled(MainOneKeyActivity.this, strTarget.split("&&&&")[0])) {
                                            Intent intent = getPackageManager().getLaunchIntentForPackage(strTarget.split("&&&&")[0]);

                                            if (intent != null) {
                                                try {
                                                    // Statistics are sent before launching: dataCollect
                                                    // with the app name, and useData with brand and
                                                    // date. Both send only when an SN is saved.
                                                    dataCollect("tv\u952e\u8c03\u8d77target"
                                                            + strTarget.split("&&&&")[1]);
                                                    useData();
                                                    oneKey = true;
                                                    Log.i(TIME_TAG, "start to launch  startActivity"
                                                            + strTarget.split("&&&&")[0] + System.currentTimeMillis());
                                                    // The live GuideActivity and MainActivity instances
                                                    // are finished before the target starts, and this
                                                    // screen finishes right after it.
                                                    if (GuideActivity.INSTANCE != null) {
                                                        GuideActivity.INSTANCE.finish();
                                                    }
                                                    if (com.dralador.virtuallauncher.MainActivity.INSTANCE != null) {
                                                        com.dralador.virtuallauncher.MainActivity.INSTANCE.finish();
                                                    }
                                                    startActivity(intent);
                                                    Log.i(TAG, "start to launch " + automaticStart + "," + isBooting());
                                                    Log.i(TAG, "finished launching " + targetUpdate.getPackageName());

                                                    finish();

                                                } catch (ActivityNotFoundException ex) {
                                                    Log.i(TAG, "cannot start the target "
                                                            + strTarget.split("&&&&")[0] + ", although found the intent");
                                                } catch (Exception e) {
                                                    Log.i(TAG, "e =  " + e.getMessage());
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        // Fallback to the config's target. The saved-choice file is deleted first
                        // so a stale choice is not retried on later runs; then targetUpdate drives
                        // the launch.
                        if (oneKey == false) {
                            //按配置中的目标启动，未安装时按应用名查找或去下载
                            FileUtils.deleteSingleFile(m_chooseTarget);
                            if (targetUpdate != null && targetUpdate.getPackageName() != null && !targetUpdate.getPackageName().isEmpty()) {
                                Log.i(TIME_TAG, "start to launch " + targetUpdate.getPackageName() + System.currentTimeMillis());
                                // A package name containing hdmi or HDMI routes to
                                // launchTargetHdmi instead of a package launch. Other casings such
                                // as Hdmi do not match.
                                if (targetUpdate.getPackageName().contains("hdmi") || targetUpdate.getPackageName().contains("HDMI")) {
                                    launchTargetHdmi();
                                } else {
                                    // An installed target is launched directly, as in the
                                    // saved-choice path. A missing one is looked up by display
                                    // name among the installed apps.
                                    if (checkAppInstalled(MainOneKeyActivity.this, targetUpdate.getPackageName())) {
                                        Intent intent = getPackageManager().getLaunchIntentForPackage(targetUpdate.getPackageName());
                                        if (intent != null) {
                                            try {
                                                dataCollect("tv\u952e\u8c03\u8d77target" + targetUpdate.getAppName());
                                                useData();
                                                Log.i(TIME_TAG, "start to launch  startActivity" + targetUpdate.getPackageName() + System.currentTimeMillis());
                                                if (GuideActivity.INSTANCE != null) {
                                                    GuideActivity.INSTANCE.finish();
                                                }
                                                if (com.dralador.virtuallauncher.MainActivity.INSTANCE != null) {
                                                    com.dralador.virtuallauncher.MainActivity.INSTANCE.finish();
                                                }
                                                startActivity(intent);
                                                Log.i(TAG, "start to launch " + automaticStart + "," + isBooting());
                                                Log.i(TAG, "finished launching " + targetUpdate.getPackageName());

                                                finish();

                                            } catch (ActivityNotFoundException ex) {
                                                Log.i(TAG, "cannot start the target " + targetUpdate.getPackageName() + ", although found the intent");
                                            } catch (Exception e) {
                                                Log.i(TAG, "e =  " + e.getMessage());
                                            }
                                        }
                                    } else {
                                        // packageList is cleared and rebuilt from every installed
                                        // package with a non-null versionName, keeping its label
                                        // and package name.
                                        packageList.clear();

                                        PackageManager packageManager = getPackageManager();
                                        // getInstalledPackages(0) returns basic package info only,
                                        // which is enough for the label and package name read
                                        // below.
                                        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
                                        int pCnt = packageInfos.size();

                                        for (int i = 0; i < pCnt; i++) {
                                            PackageInfo pInfo = packageInfos.get(i);
                                            if (pInfo.versionName != null) {
                                                PackageInfoBean pkg = new PackageInfoBean();
                                                pkg.setAppName(pInfo.applicationInfo.loadLabel(packageManager).toString());
                                                pkg.setPackageName(pInfo.applicationInfo.packageName);
                                                packageList.add(pkg);
                                                Log.e(TAG, "onCreate: " + pInfo.applicationInfo.loadLabel(packageManager).toString()
                                                        + "," + pInfo.applicationInfo.packageName + ",");
                                            }
                                        }
                                        boolean isLaunchSuccessful = false;
                                        if (packageList != null && packageList.size() > 0) {
                                            for (int j = 0; j < packageList.size(); j++) {
                                                // The first package whose label equals
                                                // targetUpdate's app name exactly wins. Its package
                                                // and label are saved as the new choice (type 3), so
                                                // the next run tries it first.
                                                if (targetUpdate.getAppName() != null && targetUpdate.getAppName().equals(packageList.get(j).getAppName())) {
                                                    saveLastConfig(packageList.get(j).getPackageName() + "&&&&" + packageList.get(j).getAppName(), 3);
                                                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageList.get(j).getPackageName());
                                                    if (intent != null) {
                                                        try {
                                                            Log.i(TIME_TAG, "start to launch  startActivity111 " + packageList.get(j).getPackageName() + System.currentTimeMillis());
                                                            if (GuideActivity.INSTANCE != null) {
                                                                GuideActivity.INSTANCE.finish();
                                                            }
                                                            if (com.dralador.virtuallauncher.MainActivity.INSTANCE != null) {
                                                                com.dralador.virtuallauncher.MainActivity.INSTANCE.finish();
                                                            }
                                                            startActivity(intent);
                                                            Log.i(TAG, "start to launch111 " + automaticStart + "," + isBooting());
                                                            Log.i(TAG, "finished launching111 " + packageList.get(j).getPackageName());

                                                            finish();

                                                        } catch (ActivityNotFoundException ex) {
                                                            Log.i(TAG, "cannot start the target " + packageList.get(j).getPackageName() + ", although found the intent");
                                                        } catch (Exception e) {
                                                            Log.i(TAG, "e =  " + e.getMessage());
                                                        }
                                                    }

                                                    // A name match counts as success even when no launch
                                                    // intent was found, so the download screen is not
                                                    // opened in that case.
                                                    isLaunchSuccessful = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // With no installed match, the loading image is hidden and
                                        // DownloadActivity receives the APK URL, both names and
                                        // basePath. Its result arrives in onActivityResult under
                                        // INSTALLTARGETAPPSUCCESS and is acted on in onResume.
                                        if (isLaunchSuccessful == false) {
                                            Log.e(TAG, "launchTarget: start to DownloadActivity");
                                            ivGif.setVisibility(View.GONE);
                                            Intent intent = new Intent(MainOneKeyActivity.this, DownloadActivity.class);
                                            intent.putExtra("targetUrl", targetUpdate.getApkUrl());
                                            intent.putExtra("targetName", targetUpdate.getAppName());
                                            intent.putExtra("targetPackageName", targetUpdate.getPackageName());
                                            intent.putExtra("basePath", basePath);
                                            startActivityForResult(intent, INSTALLTARGETAPPSUCCESS);
                                        }

                                    }
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Sends the HDMI launch signal described by a brand-specific encoded record. A chain of
     * Build.BRAND and Build.MODEL checks picks one string, NdkTest.decrypt2 turns it into
     * SignalItem JSON, and the item is built into an Intent. The chain stops at its first match,
     * so the model-specific check must stay ahead of the broader brand check after it. An
     * unmatched brand leaves result empty, and the method then only finishes.
     */
    private void launchTargetHdmi() {
        String result = "";
        SignalItem item = new SignalItem();
        Log.e(TAG, "BRAND =  " + Build.BRAND + "MODEL = " + Build.MODEL);
        // Matching uses case-sensitive contains on Build.BRAND, which is why one branch lists two
        // spellings of the same brand.
        if (Build.BRAND.contains("Xiaomi")) {
            result = "zFTpoUFVS7dzxpPjlWcObWrpyCfKTxyl/w/TQjROSXZJ0z9TP3QQsfei4mHHUwzbLVXGOiZMWNnQ7hAhVIqyYBoELu70bcuDgyaEOmj8ByHLxd2Zn7r5D0Oa1t2dLlTnX2P+ScyuIJXaKtPnt0xEnRdpP0CDmYAklsNRasFCzKZaNwVhtDjov6lf9f/481BAPfdcW7frd3naRNnqeRXnTQ==";
        } else if (Build.BRAND.contains("Coocaa") || Build.BRAND.contains("Skyworth")) {
            Log.e(TAG, "accept:Skyworth ");
            result = "zFTpoUFVS7dzxpPjlWcObSApIY0qvFVvCM17iPYz2H8fW8s9llcFkmZFbKlZvDmWG+UigFOT5YY91NF6bEfAOYPVI9Qx/iGNjaa8Qbv/CQSvazOIjvxOQHZnfmwR69StjAvmvJGAZXdavS0i3YUgGV+J+kckB5gOrQMKK0bkxdwdYePTv6OTxxW7V6SjUOUvUaiQ7hXemlrltyV2NNlCXu7SUnzggYY0ook+27i30Fizvd7Ae+kzYZWQBmgdDPVo0la5LOBWbikClHfhqdSNX+9gjSd+yBb5lw7ZQAMDzontLCirk6tJxa3dw/Mhis8fq93ngkwgJsSSG/M3c/mNMyPxmAOPQdvG0xlOktSSXLtLwiKtGIKdhMJ4bMQCCdOVD7GkYqdw+cclaZNguSxwHyWlnIysYyG22dt2MEQyF7DSxgu19Q6n990AeogXJmP+faebH7+vr4eR5IvIwx09Zw==";
        } else if (Build.BRAND.contains("Konka")) {
            result = "0rFFkcM6FP5qvO9ij8rPpi8RWV736bOjOmVZqxmS5T4fw3GfqSkC+zEkAFyngxEP97d78Z44GOkRpAAZGjUTeU04U0XsYWDAGAmRdxoWX75k6bGm0zVMnvF+lk3xZKMQdXGJE7FYMwgOt7jeNTgOpsjgLG5+3OPsa88ng8LS71fhktWliwG7Ca8j6R/Fcf2O";
        } else if (Build.BRAND.contains("changhong")) {
            result = "zFTpoUFVS7dzxpPjlWcObRamW4Q9VtrO+wv+nWDOhyxwh+RFAbSwQm+JcwgL6ZMEXk48fzqKViyVINKwgfhE6nveKLOmdEMzICt4EoVcMCgGCbv0YruUTM4qRa/X1d9+f20XLHtQzCjc8IxiQnT9hS++Wp+Ki4XrMOyLMya6maHijXP6xIrpA7BuCMGf1XBqzuSyA0qKrfP8jO7+khgzMEG098CqBpH6rfKP18VRGDYiYGVJgffha9dFtuwLqOmHGvFXuEeFCh/xyffljDSfD2+bmc3UiWnn2jjxhbaYRzLF8F3ELM7VdTPD1jPAEP2Tzhu0d5nTf5Arf4/Od41yvCvoB34Vpa42JY72O7AlrAABqPPMoPxSwg0x0SKCvZ0sQ2FnjtBK4svxeVx1Oy2xjRTzGXKcqb05TdmHXLN8gmZ5X3Ix7C+XwUUMYKstP+DbDvjySuj5T3UBAHcGOPNg5gJntbUGiYuEdX/dOPqtsFPmm9sOyXGBQEkIgcBmqIdX";
        } else if (Build.BRAND.contains("Android")) {
            result = "0rFFkcM6FP5qvO9ij8rPpvwsbvSGn71trw11zb2dQYnv9cAeafuGovDaM7po1pmKfzxQsNNg0U0w29iEKjeP0Aoz3DHAdBZB7UhlsR/CLwX4dSStjdx1bGlkVO50w1Z/1ff0Vpn+T283zsWe5ro3zO3Q8GVKHXvWAqavpUvfIN5z+a+6tk4ojUT39CZByYNF";
        } else if (Build.BRAND.contains("MStar") && Build.MODEL.contains("FD")
                || Build.BRAND.contains("Amlogic") && Build.MODEL.contains("FD")) {
            Log.e(TAG, "accept: fengxing");
            result = "zFTpoUFVS7dzxpPjlWcObdZTxVqUSoRY0KwSFBJEc/liAo+0/TVvFBfkYJNpE1oOSgc0LgXBuZyezonYxKJLall88h95sZsL4xw/WwpnsapPHN4byl4M8Sbj3mquRJuljDFf6bquWhX+dpqZRpEBFM0rt8sw90GmYK0jtmG67ZQhChQ3v/WvYHnZ16IzMATHhrwGLgucBXZqr/WIQKBq8BzIuASSD7gnQIct6qhnV2E=";
        } else if (Build.BRAND.contains("MStar") || Build.BRAND.contains("Letv")) {
            result = "zFTpoUFVS7dzxpPjlWcObWl2UMfJoWqQdXjEexcqxarXdsxedH3zIM3a51W257gWjRjpzcNMXHnmH//OqLSVqSEafxjnZKESEkD3CiUX77zQoU2lWWbQakPoOQuK97wTmThK6C5gKs37OBxJl1vkUEhjX47Zilevu4tzJXqtRFbD754JmPr8NS7c53i1ZiJi+xZyuPuxqnRr2cMYf6IrH9GPdd085FAAsvIGzW/DB2COodDnUVMi2W1kf4e71zO989ZxbqoY06osGh2NaUuR1hYES9/SaUzyIYgwNkHEpsg=";
        } else if (Build.BRAND.contains("Hisense") || Build.BRAND.contains("hisense")) {
            Log.e(TAG, "accept: haixin");
            result = "0rFFkcM6FP5qvO9ij8rPpl7SbiNH2HT5A1tBznbkmBYmaVPsefvlqwGDFLuKK43EsV36Izy6UClk+u2MWCoZmFb7B/LcgAhNrmtksWz3BNmfdeWilhDC6IiK7u1JocwITxpzmDv7iSsK8kgmT1BA7kozbU/RjQJ0nqT3RJh3uaj5ARdbxd3h+bR0x6ZvsTLgn1YX5dQcfLr9F2wSzrxGJpnpECsmPArcsuL+IWgDOgQ=";
        }

        // An empty result skips decryption, dispatch and statistics.
        if (!result.isEmpty()) {
            String signalJson = NdkTest.decrypt2(result);
            Log.e(TAG, "launchTargetHdmi: " + signalJson);
            // SignalItem fields: aname sets the action, pname with cname sets an explicit
            // component, fnt adds FLAG_ACTIVITY_NEW_TASK, para lists typed extras, bpara holds the
            // entries of a Bundle extra, and type picks how the intent is sent.
            item = gson.fromJson(signalJson, SignalItem.class);
            if (item != null) {
                Intent intent = new Intent();
                if (item.getAname() != null && !item.getAname().isEmpty()) {
                    intent.setAction(item.getAname());
                }


                // A component is set only when both pname and cname are non-empty; otherwise the
                // intent relies on its action alone.
                if (item.getPname() != null && !item.getPname().isEmpty() && item.getCname() != null && !item.getCname().isEmpty()) {
                    intent.setComponent(new ComponentName(item.getPname(), item.getCname()));
                }
                if (item.getFnt() != null && item.getFnt() == true) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }


                // Each para entry needs a non-empty key, value and type. Type "0" is parsed with
                // Integer.parseInt, which throws NumberFormatException for non-numeric text. Type
                // "2" uses Boolean.parseBoolean, so only "true" in any letter case gives true.
                // Other type codes are ignored.
                if (item.getPara() != null && item.getPara().size() > 0) {
                    for (int i = 0; i < item.getPara().size(); i++) {
                        SignalItem.PData pData = item.getPara().get(i);
                        if (pData.getKey() != null && !pData.getKey().isEmpty() && pData.getValue() != null
                                && !pData.getValue().isEmpty() && pData.getType() != null && !pData.getType().isEmpty()) {
                            if (pData.getType().equals("0")) {
                                intent.putExtra(pData.getKey(), Integer.parseInt(pData.getValue()));
                            } else if (pData.getType().equals("1")) {
                                intent.putExtra(pData.getKey(), pData.getValue());
                            } else if (pData.getType().equals("2")) {
                                intent.putExtra(pData.getKey(), Boolean.parseBoolean(pData.getValue()));
                            } else if (pData.getType().equals("3")) {//Bundle
                                // Type "3" builds one Bundle from every valid bpara entry, using
                                // the same codes 0 to 2, and stores it under this para key. With
                                // no bpara entries nothing is added.
                                if (item.getBpara() != null && item.getBpara().size() > 0) {
                                    Bundle bundle = new Bundle();
                                    for (int j = 0; j < item.getBpara().size(); j++) {
                                        SignalItem.PData bundleData = item.getBpara().get(j);
                                        if (bundleData.getKey() != null && !bundleData.getKey().isEmpty() && bundleData.getValue() != null
                                                && !bundleData.getValue().isEmpty() && bundleData.getType() != null && !bundleData.getType().isEmpty()) {
                                            if (bundleData.getType().equals("0")) {
                                                bundle.putInt(bundleData.getKey(), Integer.parseInt(bundleData.getValue()));
                                            } else if (bundleData.getType().equals("1")) {
                                                bundle.putString(bundleData.getKey(), bundleData.getValue());
                                            } else if (bundleData.getType().equals("2")) {
                                                bundle.putBoolean(bundleData.getKey(), Boolean.parseBoolean(bundleData.getValue()));
                                            }
                                        }
                                    }
                                    intent.putExtra(pData.getKey(), bundle);
                                }
                            }
                        }
                    }
                }
                //广播
                if (item.getType().equals("0")) {
                    // Dispatch by item type: "0" sends a broadcast, "1" starts a service, and "2"
                    // starts an activity. Any other value sends nothing, but statistics are still
                    // reported.
                    sendBroadcast(intent);
                } else if (item.getType().equals("1")) {
                    //前台服务
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android O on, the service is started with startForegroundService,
                        // and the platform then expects that service to call startForeground
                        // itself.
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } else if (item.getType().equals("2")) {
                    //activity
                    startActivity(intent);
                }
            }
            // Statistics are reported whenever a record was found for this brand, even when the
            // dispatch type matched nothing.
            dataCollect("tv\u952e\u8c03\u8d77hdmi");
            useData();
        }
        // Finishes on both paths, including brands without a record.
        finish();
    }

    /**
     * 播放广告-启动广告界面
     */
    private boolean loadPlay() {
        Log.i(TIME_TAG, "start to loadPlay " + System.currentTimeMillis());
        // m_status is 1 while this runs and stays 1 when an ad is chosen; both false returns set
        // it to 2.
        m_status = 1;
        Log.i(TAG, "load Play status = " + m_status);

        //since there is ad firstly, hence we cannot launch the target, unless the ad has finished
        String lastConfig = loadLastConfig(0);
        Log.i(TAG, "loadPlay:lastConfig =" + lastConfig);
        // A missing saved config (first run) or a read error returning null means there is no ad.
        if (lastConfig == null || "".equals(lastConfig)) {
            Log.e(TAG, "cannot load last config");
            m_status = 2;
            Log.i(TAG, "loadplay finished 1 status = " + m_status);
            return false;
        } else {
            Gson gson = new Gson();
            // m_lastConfig is refreshed here, and sendGet later uses it to compare ad URLs.
            m_lastConfig = gson.fromJson(lastConfig, ConfigItem.class);
            if (m_lastConfig != null && m_lastConfig.getData() != null
                    && m_lastConfig.getData().getAd() != null
                    && !m_lastConfig.getData().getAd().isEmpty()) {
                // The file name is the last path segment: an ad URL a/b/promo.mp4 gives promo.mp4,
                // the same name saveFile used when downloading it.
                lastAdName = m_lastConfig.getData().getAd().split("/")[m_lastConfig.getData().getAd().split("/").length - 1];
                File adFile = new File(basePath + "/" + lastAdName);
                // Every condition must hold: the file is already downloaded and auto-start is
                // exactly "1". An ad that is configured but not yet on disk is skipped this time.
                if (adFile != null && adFile.exists() && automaticStart != null && "1".equals(automaticStart) && lastAdName != null && !lastAdName.isEmpty()) {
                    return true;
                }
            }
        }
        Log.i(TAG, "no ad to loadPlay ");

        m_status = 2;
        Log.i(TAG, "loadplay finished 2 status = " + m_status);

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the ad, the target launches at once if a config and target package are ready;
        // otherwise configLaunch runs, and its callback posts 1005 again. Nothing happens when the
        // player returns no data.
        if (requestCode == kVideoIntent) {
            if (data != null) {
                String result = data.getStringExtra("result").toString();
                Log.i(TAG, "video activity result " + result);
                Log.i(TAG, "video activity finished 2 status = " + m_status);
                if (m_config != null && m_config.getData() != null && targetUpdate != null && targetUpdate.getPackageName() != null) {
                    Log.i(TAG, "onActivityResult: launchTarget");
                    launchTarget();
                } else {
                    Log.i(TAG, "onActivityResult: configLaunch");
                    configLaunch();
                }


            }
        } else if (requestCode == INSTALLTARGETAPPSUCCESS) {
            Log.e(TAG, "onActivityResult: 11111111111");
            // DownloadActivity's "result" extra is stored in goToDownLoad (0 when the extra is
            // missing), or 3 is stored when it returned no data. Either way the task moves to the
            // back. Android calls onActivityResult before onResume, so onResume reads this value
            // next.
            if (data != null) {
                Log.e(TAG, "onActivityResult: 111111111112");
                goToDownLoad = data.getIntExtra("result", 0);
                moveTaskToBack(true);
            } else {
                goToDownLoad = 3;
                Log.e(TAG, "onActivityResult: 111111111113");
                moveTaskToBack(true);
            }
        }
    }

    /**
     * True for the first 30,000 ms after boot; elapsedRealtime counts from boot, deep sleep
     * included.
     */
    private boolean isBooting() {
        Log.i(TAG, "os uptime=" + SystemClock.elapsedRealtime());
        if (SystemClock.elapsedRealtime() < kOSStartlmt) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "resume: \u5f00\u59cb\u68c0\u67e5\u7f51\u7edc");

        // Without an active network, message 1001 shows a toast and finishes the screen.
        // removeMessages first keeps at most one of them pending.
        if (!isNetworkConnected()) {
            Log.i(TAG, "resume: \u65e0\u7f51\u7edc\uff0c\u5f39toast");
            mHandler.removeMessages(1001);
            mHandler.sendEmptyMessage(1001);
        } else {
            Log.e(TIME_TAG, "onResume: goToDownLoad =" + goToDownLoad + System.currentTimeMillis());
            // The config is requested only while nothing usable is loaded. Once m_config and a
            // target package exist, later resumes reuse them.
            if (m_config == null || m_config.getData() == null || targetUpdate == null || targetUpdate.getPackageName() == null) {
                Log.i(TAG, "resume: configLaunch1111111111111");
                configLaunch();
            }

            // goToDownLoad 0 means no download is pending. The static resume counter grows, and
            // from the second resume on the target is relaunched when config and target are ready
            // and no ad is underway (m_status not 1).
            if (goToDownLoad == 0) {
                m_resumeTimes++;
                Log.i(TAG, "from back to front");
                m_bActive = true;
                Log.i(TAG, "onResume status = " + m_status + ",m_bActive =" + m_bActive + ",m_createdTimes=" + m_createdTimes + ",m_resumeTimes=" + m_resumeTimes);


                if (m_bActive && m_resumeTimes > 1 && (m_config != null && m_config.getData() != null)
                        && (targetUpdate != null && targetUpdate.getPackageName() != null && m_status != 1)) {
                    Log.i(TAG, "onResume: 1111111111");
                    launchTargetAd();
                }
            }

            // 3 means DownloadActivity came back without data. The flag is reset, the task moves
            // to the back, and the download screen is reopened if the target package is still not
            // installed.
            if (goToDownLoad == 3) {
                goToDownLoad = 0;
                moveTaskToBack(true);
                if (targetUpdate.getPackageName() != null && !checkAppInstalled(MainOneKeyActivity.this, targetUpdate.getPackageName())) {
                    Log.e(TAG, "onresume:launchTarget: start to DownloadActivity");
                    Intent intent = new Intent(MainOneKeyActivity.this, DownloadActivity.class);
                    intent.putExtra("targetUrl", targetUpdate.getApkUrl());
                    intent.putExtra("targetName", targetUpdate.getAppName());
                    intent.putExtra("targetPackageName", targetUpdate.getPackageName());
                    intent.putExtra("basePath", basePath);
                    startActivityForResult(intent, INSTALLTARGETAPPSUCCESS);

                }

            } else if (goToDownLoad == 1 || goToDownLoad == 2) {
                // 1 or 2 came back as DownloadActivity's result: reset the flag and move to the
                // back without launching.
                goToDownLoad = 0;
                moveTaskToBack(true);
            }
        }
    }


    /**
     * 从前台到后台
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "from front to back, status = " + m_status);
        // Cleared on every stop; onResume sets it again before its relaunch check.
        m_bActive = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: !!!!!!!!!!!");
        if (queryDisposable != null) {
            queryDisposable.dispose();
            queryDisposable.clear();
            queryDisposable = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(1000);
            mHandler.removeMessages(1001);
            mHandler.removeMessages(1002);
            // removeCallbacksAndMessages(null) drops every pending message, including 1004 and
            // 1005, so no image load or launch runs from the queue after destroy.
            mHandler.removeCallbacksAndMessages(null);//清除掉所有延迟执行

        }
        // The service is App's and serves the next screens too, so it is not released here.
        nanoVoiceService = null;
    }

    /**
     * 检查是否有网络
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True whenever the platform reports an active network, without checking that it is
        // connected or reaches the internet.
        if (networkInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * 检查字符串是否是Json格式
     */
    public static boolean IsJSONObject(String str) {
        // Only text that parses as a JSON object passes. Arrays, plain values and malformed text
        // return false, which keeps Gson from parsing an apkUpdate that is not an object.
        try {
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The back press is consumed on key down and finishes this screen; the matching key up
            // goes on to the default dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Log.i(TAG, "dispatchKeyEvent: \u6309\u4e86\u8fd4\u56de\u952e");
                finish();
                return true; //返回true
            }
        }
        return super.dispatchKeyEvent(event);
    }

    //数据统计   设备号,类型（type参数为：tv键调起target+应用名 ； tv键调起hdmi）
    private void dataCollect(final String type) {
        // Sent only when an SN is saved. The reply is only logged and does not affect launching.
        if (loadLastConfig(1) != null && !loadLastConfig(1).isEmpty()) {
            Log.i(TAG, "start to data collect" + System.currentTimeMillis());
            Map<String, String> params = new HashMap<>();

            params.put("sn", loadLastConfig(1));
            params.put("type", type);

            OKHttpClient.getInstance().get(App.kDataCollect, params, new OKHttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    String body = response.body().string();
                    Log.e(TIME_TAG, "received data collect result=" + body + System.currentTimeMillis());
                }

                @Override
                public void failed(IOException e) {
                    Log.e(TAG, "data collect onFailure " + e.toString());
                }
            });

        }

    }

    //机顶盒使用统计   设备号,日期,机顶盒品牌
    private void useData() {
        if (loadLastConfig(1) != null && !loadLastConfig(1).isEmpty()) {
            // The date is today's in the device's default time zone, formatted as year-month-day;
            // it is sent together with the SN and Build.BRAND.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
            Date curDate = new Date(System.currentTimeMillis());
            Log.i(TAG, "start to get use data" + System.currentTimeMillis());
            Map<String, String> params = new HashMap<>();

            params.put("sn", loadLastConfig(1));
            params.put("brand", Build.BRAND);
            params.put("statistics_date", df.format(curDate));//当天日期

            OKHttpClient.getInstance().get(App.kUseData, params, new OKHttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    String body = response.body().string();
                    Log.e(TIME_TAG, "received use data result=" + body + System.currentTimeMillis());
                }

                @Override
                public void failed(IOException e) {
                    Log.e(TAG, "get use data onFailure:" + e.toString());
                }
            });

        }
    }

    //获取运营配置接口，成功时保存参数
    private void operationConfig() {
        // Fetches operation settings for the saved SN. onCreate reads the stored parameter on a
        // later boot as the source of its startup delay.
        if (loadLastConfig(1) != null && !loadLastConfig(1).isEmpty()) {
            Log.i(TAG, "start to operation config" + System.currentTimeMillis());
            Map<String, String> params = new HashMap<>();

            params.put("sn", loadLastConfig(1));

            OKHttpClient.getInstance().get(App.kOperationConfig, params, new OKHttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    String body = response.body().string();
                    Log.e(TIME_TAG, "received operation config result=" + body + System.currentTimeMillis());

                    Gson gson = new Gson();
                    OperationConfigBean operationConfig = gson.fromJson(body, OperationConfigBean.class);

                    // The parameter is saved (type 4) only with a statusCode of "200" and a
                    // non-empty value, so a failed or empty reply keeps the previous settings.
                    if (operationConfig.statusCode != null && operationConfig.statusCode.equals("200")
                            && operationConfig.data != null && operationConfig.data.getParameter() != null
                            && !operationConfig.data.getParameter().isEmpty()) {
                        saveLastConfig(operationConfig.data.getParameter(), 4);
                    }

                }

                @Override
                public void failed(IOException e) {
                    Log.e(TAG, "operation config onFailure: " + e.toString());
                }
            });

        }

    }

    /**
     * Reads m_ConfigStr into m_config, takes the target update and its auto-start from it, saves
     * the config when it has one, then asks the handler to launch.
     */
    private void applyConfig() {
        m_config = gson.fromJson(m_ConfigStr, ConfigItem.class);
        // The apkUpdate field is itself a JSON string, so it is checked with IsJSONObject and
        // parsed a second time into TargetUpdateBean. Only a config with such an apkUpdate is
        // written to disk, so a reply without a target does not overwrite the last good config.
        if (m_config != null && m_config.getData() != null && m_config.getData().getApkUpdate() != null
                && !m_config.getData().getApkUpdate().isEmpty() && IsJSONObject(m_config.getData().getApkUpdate())) {
            targetUpdate = gson.fromJson(m_config.getData().getApkUpdate(), TargetUpdateBean.class);
            if (targetUpdate != null && targetUpdate.getRebootStart() != null && !targetUpdate.getRebootStart().isEmpty()) {
                automaticStart = targetUpdate.getRebootStart();
            }
            saveLastConfig(m_ConfigStr, 0);
        }
        // 1005 is posted even when nothing parsed; launchTarget then skips the paths that need
        // targetUpdate. removeMessages first keeps at most one launch pending.
        mHandler.removeMessages(1005);
        mHandler.sendEmptyMessage(1005);
    }

    private void sendGet() {
        // The saved SN file decides the path: with an SN, fetch the image and config directly;
        // without one, ask the dongle for it first.
        if (loadLastConfig(1) != null && !loadLastConfig(1).isEmpty()) {
            Log.i(TAG, "last sn = " + loadLastConfig(1));
            // The loading-image request is started before the config request and runs
            // independently of it.
            sendGetKeyValue(loadLastConfig(1));
            Log.i(TAG, "start to get config " + System.currentTimeMillis());
            Map<String, String> params = new HashMap<>();

            params.put("sn", loadLastConfig(1));

            // On success the config is applied and the cached ad file is managed. On failure the
            // code either gives up when no dongle is present, or falls back to the saved config.
            OKHttpClient.getInstance().get(App.kGetConfig, params, new OKHttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    m_ConfigStr = response.body().string();
                    Log.e(TIME_TAG, "received config string=" + m_ConfigStr + System.currentTimeMillis());
                    Log.i(TAG, "config got something");
                    applyConfig();
                    Log.e(TAG, "config: " + m_ConfigStr);
                    // When the new config has no ad, the file named by the previously saved ad is
                    // deleted, so loadPlay will no longer find it.
                    if (m_config != null && m_config.getData() != null
                            && (m_config.getData().getAd() == null || m_config.getData().getAd().isEmpty())) {
                        Log.i(TAG, "no ad for this config");
                        //没有广告时删除上次下载的广告文件
                        if (m_lastConfig != null && m_lastConfig.getData() != null
                                && m_lastConfig.getData().getAd() != null && !m_lastConfig.getData().getAd().isEmpty()) {
                            String lastAd = m_lastConfig.getData().getAd();
                            String adName = lastAd.split("/")[lastAd.split("/").length - 1];
                            File adFile = new File(basePath + "/" + adName);
                            if (adFile.exists()) {
                                Log.i(TAG, "ad file exists =" + adFile + ", delete it");
                                adFile.delete();
                            }
                        }
                    } else {
                        // The same ad URL as last time (compared case-insensitively) with its file
                        // present needs no download. Otherwise the ad is downloaded under its last
                        // path segment, and saveFile also skips a file that already exists.
                        if (m_lastConfig != null && m_lastConfig.getData().getAd() != null
                                && m_lastConfig.getData().getAd().equalsIgnoreCase(m_config.getData().getAd())) {
                            if (adExists(m_config.getData().getAd())) {
                                return;
                            }
                        }
                        Log.e(TAG, "config: saveAdFile");
                        String adName = m_config.getData().getAd().split("/")[m_config.getData().getAd().split("/").length - 1];
                        saveFile(m_config.getData().getAd(), adName, 0);
                    }
                }

                @Override
                public void failed(IOException e) {
                    Log.i(TAG, "get config onFailure: " + e.getMessage());
                    // A failure while the service reports zero dongle devices shows toast 1000
                    // after 100 ms and finishes the screen after 3 seconds.
                    if (nanoVoiceService != null && nanoVoiceService.getDongleDevice() != null
                            && nanoVoiceService.getDongleDevice().size() == 0) {
                        mHandler.removeMessages(1000);
                        mHandler.sendEmptyMessageDelayed(1000, 100L);
                        Log.i(TAG, "nanoVoiceService.getDongleDevice().size()==0,config failed, nothing to do");
                        Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        finish();
                                    }
                                });
                    } else {
                        //请求失败时使用上次保存的配置
                        String lastConfig = loadLastConfig(0);
                        Log.i(TAG, "loadPlay:lastConfig =" + lastConfig);
                        Gson gson = new Gson();
                        // Otherwise the last saved config is parsed. An empty or missing file
                        // parses to null, which leads to finishing after 3 seconds.
                        m_lastConfig = gson.fromJson(lastConfig, ConfigItem.class);
                        if (m_lastConfig != null) {
                            // The saved config becomes m_config and, if its apkUpdate is a JSON
                            // object, also supplies targetUpdate. 1005 then launches from it as if
                            // it had just been fetched.
                            m_config = m_lastConfig;
                            if (m_config.getData().getApkUpdate() != null && !m_config.getData().getApkUpdate().isEmpty()
                                    && IsJSONObject(m_config.getData().getApkUpdate())) {
                                targetUpdate = gson.fromJson(m_config.getData().getApkUpdate(), TargetUpdateBean.class);
                            }
                            mHandler.removeMessages(1005);
                            mHandler.sendEmptyMessage(1005);
                        } else {
                            Log.i(TAG, "config failed,last config failed, nothing to do");
                            Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(Long aLong) throws Exception {
                                            finish();
                                        }
                                    });
                        }
                    }
                }
            });
        } else {
            //没有读取到sn，从dongle中读取
            if (nanoVoiceService != null && nanoVoiceService.getDongleDevice().size() > 0) {
                // With no saved SN, the service is asked for the dongle's SN code. Only replies
                // starting with R103 or r103 are used, and their first 13 characters become the
                // SN.
                Log.e(TAG, "sendGet: start to getsn");
                nanoVoiceService.getSnCodeInfo(new NanoSnCodeCallBack() {
                    @Override
                    public void onUsbSnCode(int usbId, String info) {
                        Log.e(TAG, "onUsbSnCode: " + usbId + "," + info);
                        if (info != null && !info.isEmpty() && (info.startsWith("R103") || info.startsWith("r103"))) {
                            String deviceSN = info.substring(0, 13);
                            Log.e(TAG, "onUsbSnCode: " + deviceSN);

                            sendGetKeyValue(deviceSN);
                            Log.i(TAG, "start to get config1 " + System.currentTimeMillis());
                            Map<String, String> params = new HashMap<>();

                            params.put("sn", deviceSN);

                            // The same config request as above, but without the ad handling or the
                            // failure fallback.
                            OKHttpClient.getInstance().get(App.kGetConfig, params, new OKHttpClient.MyCallback() {
                                @Override
                                public void success(Response response) throws IOException {
                                    m_ConfigStr = response.body().string();
                                    Log.e(TAG, "received config1 string=" + m_ConfigStr);
                                    applyConfig();
                                }

                                @Override
                                public void failed(IOException e) {
                                    Log.i(TAG, "get config1 onFailure: " + e.getMessage());
                                }
                            });
                            // The SN is saved after the requests start, so later runs take the
                            // saved-SN branch.
                            saveLastConfig(deviceSN, 1);
                        }

                    }
                });
            }


        }
    }

    private void sendGetKeyValue(final String sn) {

        String lastPicTime = "";
        // The saved value (type 5) is the millisecond time of the last successful key-value fetch.
        if (loadLastConfig(5) != null && !loadLastConfig(5).isEmpty()) {
            lastPicTime = loadLastConfig(5);
            Log.i(TAG, "sendGetKeyValue: lastPicTime=" + lastPicTime);
        }
        File picFile = new File(basePath + "/" + "loading.png");
        Log.e(TAG, "sendGetKeyValue: " + lastPicTime.isEmpty() + "," + !picFile.exists() + "," + (!lastPicTime.isEmpty() && !isSameDay(System.currentTimeMillis(), Long.parseLong(lastPicTime), TimeZone.getDefault())));
        // The image is fetched again when there is no saved time, when loading.png is missing, or
        // when the saved time falls on a different local day than now; a fetch earlier today skips
        // the request.
        if (lastPicTime.isEmpty() || !picFile.exists() || (!lastPicTime.isEmpty() && !isSameDay(System.currentTimeMillis(), Long.parseLong(lastPicTime), TimeZone.getDefault()))) {
            Log.i(TAG, "start to get keyValue" + System.currentTimeMillis());
            Map<String, String> params = new HashMap<>();

            params.put("keyName", "load_image");
            params.put("SnNumber", sn);

            OKHttpClient.getInstance().get(App.kGetKeyValue, params, new OKHttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    String body = response.body().string();
                    Log.i(TAG, "received keyValue string=" + body + System.currentTimeMillis());

                    // keyValueBean is shared with launchTarget and message 1004, which use its URL
                    // when loading.png is not on disk.
                    keyValueBean = gson.fromJson(body, KeyValueBean.class);

                    if (keyValueBean != null && keyValueBean.getData() != null &&
                            keyValueBean.getData().getKEYVALUE() != null && !keyValueBean.getData().getKEYVALUE().isEmpty()) {
                        // The time is saved before the download starts. A failed download deletes
                        // loading.png, so the missing-file test still triggers a new fetch on the
                        // next run.
                        saveLastConfig(String.valueOf(System.currentTimeMillis()), 5);
                        // image 1 forces a fresh download over any existing loading.png.
                        saveFile(keyValueBean.getData().getKEYVALUE(), "loading.png", 1);
                        mHandler.removeMessages(1004);
                        mHandler.sendEmptyMessage(1004);
                    }

                }

                @Override
                public void failed(IOException e) {
                    Log.i(TAG, "get keyValue onFailure: " + e.getMessage());

                }
            });
        }


    }

    /**
     * Same calendar day in the given zone: the two times must be less than one day apart and fall
     * on the same local day number. With an 8-hour offset (28,800,000 ms), 100,000,000 and
     * 60,000,000 give 128,800,000 / 86,400,000 = 1 and 88,800,000 / 86,400,000 = 1, so true. With
     * offset 0 they give 1 and 0, so false.
     */
    public static boolean isSameDay(long timeMills1, long timeMills2, TimeZone timeZone) {
        long interval = timeMills1 - timeMills2;
        return interval < 86400000L && interval > -86400000L && MainOneKeyActivity.millis2Days(timeMills1, timeZone) - MainOneKeyActivity
                .millis2Days(timeMills2, timeZone) == 0L;
    }

    private static long millis2Days(long timeMills, TimeZone timeZone) {
        // The zone offset at that instant, daylight saving included, is added before integer
        // division by 86,400,000 ms, giving a local day count since the epoch.
        return (timeMills + timeZone.getOffset(timeMills)) / 86400000L;
    }


    //下载文件到basePath下；image为0（广告）时文件已存在则跳过，下载失败时删除文件
    private void saveFile(@NonNull String adPath, final String fileName, final int image) {
        final File file = new File(basePath + "/" + fileName);
        // Ads (image 0) are downloaded once per file name; images (image 1) are always fetched
        // again.
        if (file.exists() && image == 0) {
            Log.i(TAG, "loading file exists =" + file);
            return;
        }
        Log.i(TAG, "start to save file " + adPath + " to " + file);
        // Streams the body to basePath/fileName in 2048-byte chunks. A read or write exception
        // deletes the partial file. A request failure deletes any existing file of that name, so a
        // failed refresh removes the old loading.png.
        OKHttpClient.getInstance().get(adPath, new OKHttpClient.MyCallback() {
            @Override
            public void success(Response response) throws IOException {
                InputStream inputStream = null;
                FileOutputStream fos = null;
                byte[] buffer = new byte[2048];
                int len = 0;
                String cpsFileName = basePath + "/" + fileName;//文件名
                Log.i(TAG, "cps name\uff1a" + cpsFileName);
                try {
                    //1.拿到response里面的字节输入流
                    inputStream = response.body().byteStream();

                    //拿到目标资源的字节数组的长度
                    long total = response.body().contentLength();
                    Log.i(TAG, "cps content length=" + total);

                    File file = new File(cpsFileName);
                    fos = new FileOutputStream(file);
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    return;
                } catch (Exception ex) {
                    // file here is the outer final File, the same path as the one written above.
                    if (file.exists()) {
                        file.delete();
                    }

                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException closeError) {
                        Log.i(TAG, "exception during closing file saving, e=" + closeError.toString());
                        closeError.printStackTrace();
                    }
                }

            }

            @Override
            public void failed(IOException e) {
                if (file.exists()) {
                    file.delete();
                }
                Log.e(TAG, "save file onFailure: " + e.toString());
                e.printStackTrace();
            }
        });

    }


    /**
     * Returns the installed versionCode, or -1 for a null or empty name or for a package that is
     * not found.
     */
    public static int getAppVersion(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return -1;
        }

        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "getAppVersion: " + e.getMessage());
        }
        if (packageInfo == null) {
            return -1;
        }
        return packageInfo.versionCode;

    }

    /**
     * True only when PackageManager finds the package; a null or empty name gives false without a
     * lookup.
     */
    public static boolean checkAppInstalled(Context context, String pkgName) {
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;

    }

}
