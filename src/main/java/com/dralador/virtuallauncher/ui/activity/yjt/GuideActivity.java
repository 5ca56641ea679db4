/*
 * Runs a settings screen for a USB dongle and its remote control. It gets the dongle's SN, fetches
 * the device config, a customer-service image and app update info from the server, and asks App's
 * NanoVoiceService for the dongle firmware version and then the remote firmware version. It also
 * lets the user pick which installed app, or HDMI, is the launch target. Network and device
 * callbacks write into fields and into small files whose paths derive from basePath, then post
 * codes to mHandler; code 1001 runs updateUI, which redraws every label from those fields and
 * files. The busy flag isProgressBarVisible is raised while SN and versions are being gathered and
 * cleared by message 1002; while it is up, refresh is refused and the update button stays hidden.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.NanoAppSet.NanoSnCodeCallBack;
import com.android.NanoAppSet.NanoUsbActionCallBack;
import com.android.NanoAppSet.NanoUsbVersionCallBack;
import com.android.NanoAppSet.Service.NanoVoiceService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.CheckUpdateBean;
import com.dralador.virtuallauncher.data.bean.ConfigItem;
import com.dralador.virtuallauncher.data.bean.KeyValueBean;
import com.dralador.virtuallauncher.data.bean.PackageInfoBean;
import com.dralador.virtuallauncher.data.bean.TargetUpdateBean;
import com.dralador.virtuallauncher.ui.adapter.ChooseAdapter;
import com.dralador.virtuallauncher.util.ApkUtil;
import com.dralador.virtuallauncher.util.FileUtils;
import com.dralador.virtuallauncher.util.OKHttpClient;
import com.dralador.virtuallauncher.util.ThreadUtils;
import com.dralador.virtuallauncher.util.UploadKeeper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * Lifecycle order matters here. onCreate builds the file paths, the views and the shared version
 * callback before initData starts any request, and onResume checks for a dongle and then redraws.
 */
public class GuideActivity extends AppCompatActivity {

    private static String TAG = "GuideActivity";

    private TextView tvTarget;
    private TextView tvChoose;
    private TextView tvLauncherVersion;
    private TextView tvDongleVersion;
    private TextView tvRCVersion;
    private TextView tvUpdate;
    private TextView tvUploadLog;
    private TextView tvChannel;
    private TextView tvSn;

    private RelativeLayout rlChoose;
    private RecyclerView rvChooseList;
    private ChooseAdapter chooseAdapter;

    private RelativeLayout rlNeedDongle;
    private Button btnNeedDongle;

    private RelativeLayout rlNeedTips;
    private Button btnNeedTips;
    private ImageView ivCustomerService;

    private TextView tvRefresh;


    /**
     * Static handle to the latest created instance, set in onCreate so code outside the activity
     * can reach the live screen.
     */
    public static GuideActivity INSTANCE;

    /**
     * Static, so the last parsed server config outlives this activity instance. sendGet writes it,
     * or copies the cached one in on failure; updateUI and the chooser read it, always
     * null-checking each level.
     */
    private static ConfigItem m_config;
    /**
     * Config parsed from the slot-0 cache file by loadLastConfig; sendGet falls back to it only
     * when the network request fails.
     */
    private static ConfigItem m_lastConfig;

    /**
     * File paths for the saveConfig/loadConfig slots, filled in onCreate from basePath. Until
     * onCreate runs they are empty, so neither method may be called earlier.
     */
    public String m_lastConfigFile = "";
    public String m_lastSn = "";
    public String m_lastVersion = "";
    public String m_automaticStartFile ="";
    public String m_chooseTarget = "";
    public String m_logFile = "";
    public String m_dongleVersion = "";
    public String m_rcVersion = "";
    public String basePath = "";

    /**
     * Versions are kept as decimal strings, where "0" means unknown. updateUI and the update click
     * compare them with Integer.parseInt, for example updateDongleVersion "27" against
     * dongleVersion "26" offers a dongle update.
     */
    private String dongleVersion = "0";
    private String remoteControlVersion = "0";
    private String updateDongleVersion = "0";
    private String updateRemoteControlVersion = "0";
    private String updateAppVersion = "0";
    private String updateAppVersionName = "0";
    /**
     * An empty URL means the server offered no download for that part, and the update click then
     * adds no extras for it.
     */
    private String updateDongleUrl = "";
    private String updateRemoteControlUrl = "";
    private String updateAppUrl = "";

    /**
     * SN in use. It is the first 13 characters of a device SN that starts with R103 or r103, or
     * the value reloaded from slot 1; the empty string means no SN yet.
     */
    private String sn = "";
    /**
     * Raw body of the last config response, saved verbatim to slot 0 before it is parsed.
     */
    private String m_ConfigStr = "";

    /**
     * Set by initData to record whether a saved SN was found; sendGet only logs it.
     */
    private Boolean hasSn = true;


    private NanoVoiceService nanoVoiceService;
    private NanoUsbVersionCallBack nanoUsbVersionCallBack;



    /**
     * Entries shown by the chooser. Index 0 is always the HDMI pseudo-entry added in initView,
     * followed by the installed user apps.
     */
    private List<PackageInfoBean> packageList = new ArrayList<>();
    /**
     * Index in packageList of the entry currently marked as chosen.
     */
    private int pos = 0;
    private Gson gson = new Gson();


    private CheckUpdateBean checkUpdateBean;
    private KeyValueBean keyValueBean;

    /**
     * Set when the user presses refresh. The dongle-version reply then requests the remote version
     * without checking slot 5, and clears the flag.
     */
    private boolean isRefresh = false;

    /**
     * Busy flag for the SN and version gathering. While true, refresh only shows a wait toast and
     * updateUI hides the update button. It is raised directly and cleared through message 1002.
     */
    private boolean isProgressBarVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread. Network and device callbacks therefore post here to touch views and show
     * toasts. Codes: 1000 and 1005/1006 show toasts, 1001 redraws, 1002 and 1003 clear and set the
     * busy flag, 1004 loads the customer-service image.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                Toast.makeText(GuideActivity.this, "请插入USB电视棒后重试", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1001) {
                updateUI();
            } else if (msg.what == 1002) {
                isProgressBarVisible = false;
            } else if(msg.what == 1003){
                isProgressBarVisible = true;
            } else if (msg.what == 1004) {
                // The image is loaded only while the activity is alive and the key value holds a
                // non-empty path, because Glide.with on a destroyed activity is refused.
                if (!isDestroy(GuideActivity.this)) {
                    if (keyValueBean != null && keyValueBean.getData() != null && keyValueBean.getData().getKEYVALUE() != null && !keyValueBean.getData().getKEYVALUE().isEmpty()) {
                        loadImage(keyValueBean.getData().getKEYVALUE(),GuideActivity.this,ivCustomerService);
                    }
                }
            } else if (msg.what == 1005) {
                Toast.makeText(GuideActivity.this, "系统信息获取中，请稍后操作。", Toast.LENGTH_LONG).show();
            } else if (msg.what == 1006) {
                Toast.makeText(GuideActivity.this, "请检查电视棒的配置信息。", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        INSTANCE = this;
        // All six slot files get their paths from basePath. Each slot number used by saveConfig
        // and loadConfig maps to one of these fields.
        basePath = App.getInstance().basePath + "/yfyOkHttp";
        m_lastConfigFile = basePath + "/lastConfig.json";
        m_automaticStartFile = basePath + "/configautomaticstart.json";
        m_lastSn = basePath + "/lastsn.json";
        m_lastVersion = basePath + "lastversion.json";
        m_logFile = basePath + "/log.json";
        m_chooseTarget = basePath + "/choosetarget.json";
        m_dongleVersion = basePath + "dongleversion.json";
        m_rcVersion = basePath + "rcversion.json";

        // FileOutputStream does not create missing parent directories, so the directory must exist
        // before the first saveConfig.
        File file = new File(basePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        initView();
        // The service object belongs to App. It is dereferenced right below when the USB action
        // callback is set, so App must have created it before this screen opens.
        nanoVoiceService = App.INSTANCE.nanoVoiceService;

        // One callback instance serves both version queries: getDeviceVersion is called with 2 for
        // the dongle and 1 for the remote, and the reply's flag says which one answered.
        nanoUsbVersionCallBack = new NanoUsbVersionCallBack() {
            @Override
            public void onUsbVersion(int flag, int code, String info) {
                Log.i(TAG, "onUsbVersion: i = " + flag + ",i1 = " + code + ",s = " + info);
                // The flag == 2 reply is stored as the dongle version. The text after the last "V" is
                // read as hex and kept in decimal, so a reply ending in "V1A" stores "26". A
                // string with no "V" is parsed whole.
                if (flag == 2) {
                    if (code == 11) {
                        String parts[] = info.split("V");
                        BigInteger hex = new BigInteger(parts[parts.length-1], 16);
                        dongleVersion = String.valueOf(hex);
                        Log.i(TAG, "onUsbVersion: dongleVersion = " + dongleVersion);
                        saveConfig(dongleVersion,4);
                        // Removing any pending 1001 before sending a delayed one coalesces bursts:
                        // several updates arriving within 100 ms cause a single redraw.
                        mHandler.removeMessages(1001);
                        mHandler.sendEmptyMessageDelayed(1001, 100);
                    }

                    // After any of these dongle reply codes, the code waits one second and then
                    // asks for the remote version, so the two device queries never overlap. The
                    // timer delivers on the main thread, where isRefresh and the file slots are
                    // read.
                    if (code == 11 || code == 12 || code == 13 || code == 14 || code == 21 || code == 22) {
                        Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                // On a refresh the slots were just emptied, so the remote is
                                // queried unconditionally. Otherwise it is queried only if slot 5
                                // holds no version, and the busy flag is cleared when one is
                                // already stored.
                                if (isRefresh) {
                                    isRefresh = false;
                                    if (nanoVoiceService != null) {
                                        Log.e(TAG, "sendGet: start to get rc version");
                                        nanoVoiceService.getDeviceVersion(nanoUsbVersionCallBack, 1);
                                    }
                                } else {
                                    if (nanoVoiceService != null && (loadConfig(5) == null || loadConfig(5).isEmpty())) {
                                        Log.e(TAG, "sendGet: start to get rc version");
                                        nanoVoiceService.getDeviceVersion(nanoUsbVersionCallBack, 1);
                                    } else {
                                        mHandler.removeMessages(1002);
                                        mHandler.sendEmptyMessage(1002);
                                    }
                                }
                            }
                        });
                    }
                } else if (flag == 1) {
                    // Any remote reply ends the busy period, whatever its code. Only code 11
                    // carries a version to store.
                    mHandler.removeMessages(1002);
                    mHandler.sendEmptyMessage(1002);
                    if (code == 11) {
                        // Unlike the dongle reply, the whole info string is read as hex, so "1A"
                        // is stored as "26".
                        BigInteger hex = new BigInteger(info, 16);
                        remoteControlVersion = String.valueOf(hex);
                        Log.i(TAG, "onUsbVersion: remoteControlVersiong = " + remoteControlVersion);
                        saveConfig(remoteControlVersion, 5);
                        mHandler.removeMessages(1001);
                        mHandler.sendEmptyMessageDelayed(1001, 100);
                    }

                }
            }
        };

        // These USB events are only logged. Dongle presence is checked separately in onResume
        // through getDongleDevice.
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

        // initData runs last because its SN callback uses nanoUsbVersionCallBack and the views
        // that initView has just bound.
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();


        // A missing network only produces a toast. The requests still go out, and sendGet's
        // failure path falls back to the cached config.
        if (!isNetworkConnected()) {
            Toast.makeText(this, "网络开小差了，请检查网络连接", Toast.LENGTH_SHORT).show();
        }
        // With no dongle attached, the four action buttons lose focusability so the D-pad can only
        // reach the overlay's button, whose only action is to finish the activity.
        if (nanoVoiceService.getDongleDevice().size() == 0) {
            Log.i(TAG, "nanoVoiceService.getDongleDevice().size()==0,config failed, nothing to do");
            tvChoose.setFocusable(false);
            tvUpdate.setFocusable(false);
            tvUploadLog.setFocusable(false);
            tvRefresh.setFocusable(false);
            rlNeedDongle.setVisibility(View.VISIBLE);
            btnNeedDongle.requestFocus();
            btnNeedDongle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Redraws on every resume, so values stored while another screen was on top are shown at
        // once.
        updateUI();
    }

    private void initView() {
        tvTarget = findViewById(R.id.tvTarget);
        tvChoose = findViewById(R.id.tvChoose);
        tvLauncherVersion = findViewById(R.id.tvLauncherVersion);
        tvDongleVersion = findViewById(R.id.tvDongleVersion);
        tvRCVersion = findViewById(R.id.tvRCVersion);
        tvUpdate = findViewById(R.id.tvUpdate);
        tvUploadLog = findViewById(R.id.tvUploadLog);
        tvChannel = findViewById(R.id.tvChannel);
        tvSn = findViewById(R.id.tvSn);
        rlChoose = findViewById(R.id.rlChoose);
        rvChooseList = findViewById(R.id.rvChooseList);
        rlNeedDongle = findViewById(R.id.rlNeedDongle);
        btnNeedDongle = findViewById(R.id.btnNeedDongle);
        rlNeedTips = findViewById(R.id.rlNeedTips);
        btnNeedTips = findViewById(R.id.btnNeedTips);
        btnNeedTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("tips", MODE_PRIVATE).edit();
                editor.putBoolean("hasshow",true);
                editor.commit();
                rlNeedTips.setVisibility(View.GONE);
            }
        });
        ivCustomerService = findViewById(R.id.ivCustomerService);
        tvRefresh = findViewById(R.id.tvRefresh);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvChooseList.setLayoutManager(layoutManager);
        chooseAdapter = new ChooseAdapter(GuideActivity.this);
        rvChooseList.setAdapter(chooseAdapter);

        // initView builds the list from scratch, so clearing it guards against entries left from
        // an earlier call.
        packageList.clear();

        // HDMI is added as a pseudo-app whose package name and label are both "HDMI". updateUI
        // accepts that name without an installed-app check.
        PackageInfoBean packageInfoBean = new PackageInfoBean();
        packageInfoBean.setAppName("HDMI");
        packageInfoBean.setPackageName("HDMI");
        packageInfoBean.setChecked(false);
        packageInfoBean.setFocuse(false);
        packageList.add(packageInfoBean);

        PackageManager packageManager = this.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        int n = pinfo.size();
        for (int i = 0; i < n; i++) {
            PackageInfo packageInfo = pinfo.get(i);
            // An app is kept only if it has a version name and the FLAG_SYSTEM bit is clear (the
            // masked value is 0), and it is not the one fixed package name that sendGetUpdate also
            // tests for.
            if ((packageInfo.versionName != null)
                    && ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
                    && !packageInfo.applicationInfo.packageName.equals("com.coocaa.data.channel")
                    ) {
                PackageInfoBean cInfo = new PackageInfoBean();
                cInfo.setAppName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                cInfo.setPackageName(packageInfo.applicationInfo.packageName);
                cInfo.setChecked(false);
                cInfo.setFocuse(false);
                packageList.add(cInfo);
                Log.e(TAG, "onCreate: " + packageInfo.applicationInfo.loadLabel(packageManager).toString() + "," + packageInfo.applicationInfo.packageName + ",");
            }
        }
        // Starts the update screen with extras only for the parts whose server version is newer.
        // Dongle and remote extras also need a known current version, since "0" there means
        // unknown.
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: ForceUpdateActivity");
                Intent intent = new Intent(GuideActivity.this, ForceUpdateActivity.class);
                intent.putExtra("basePath",basePath);
                // App update example: updateAppVersion "12" against an installed version code of
                // 11 adds appUrl and appVersion; with "0", the default, no app extras are added.
                if (updateAppUrl != null && !updateAppUrl.isEmpty() && (Integer.parseInt(updateAppVersion)>ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this))) {
                    intent.putExtra("appUrl",updateAppUrl);
                    intent.putExtra("appVersion",updateAppVersion);
                }
                if (updateDongleUrl != null && !updateDongleUrl.isEmpty() && !dongleVersion.equals("0") && (Integer.parseInt(updateDongleVersion)>Integer.parseInt(dongleVersion))) {
                    intent.putExtra("dongleUrl",updateDongleUrl);
                    intent.putExtra("dongleVersion",updateDongleVersion);
                }
                if (updateRemoteControlUrl != null && !updateRemoteControlUrl.isEmpty() && !remoteControlVersion.equals("0") && (Integer.parseInt(updateRemoteControlVersion)>Integer.parseInt(remoteControlVersion))) {
                    intent.putExtra("rcUrl",updateRemoteControlUrl);
                    intent.putExtra("rcVersion",updateRemoteControlVersion);
                }
                if (sn != null && !sn.isEmpty()) {
                    intent.putExtra("sn",sn);
                }
                startActivity(intent);
            }
        });

        tvUploadLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "tvUploadLog onClick: ");
                // Reading and uploading the log file are done on a fixed pool of three threads,
                // keeping file I/O off the UI thread.
                ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {

                    @Override
                    public Void doInBackground() throws Throwable {
                        String logCont = "";
                        try {
                            // This log file sits in its own folder beside yfyOkHttp and is not one
                            // of the config slots.
                            String logFile = App.getInstance().basePath + "/yfyLog/wnlog.json";

                            File file = new File(logFile);
                            BufferedReader reader = new BufferedReader(new FileReader(file));
                            StringBuilder stringBuilder = new StringBuilder();

                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line.trim());
                                stringBuilder.append("\n");
                            }
                            reader.close();
                            logCont = stringBuilder.toString();
                        } catch (IOException e) {
                            Log.e(TAG, "doInBackground: tvUploadLog e=" + e);
                        }
                        // The log client is set up again on every click before the asynchronous
                        // upload, with keys taken from UploadKeeper.
                        App.getInstance().setupSLSClient(UploadKeeper.getAk(), UploadKeeper.getSk());
                        App.getInstance().asyncUploadLog("", logCont, true);
                        return null;
                    }

                    @Override
                    public void onSuccess(Void result) {
                        Toast.makeText(GuideActivity.this, "上传成功。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Opens the chooser overlay and takes focus from the four buttons so the D-pad stays in
        // the list. The entry to pre-mark comes first from the saved slot-3 choice and otherwise
        // from the config's default target.
        tvChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (packageList.size() > 0) {
                    tvChoose.setFocusable(false);
                    tvUpdate.setFocusable(false);
                    tvUploadLog.setFocusable(false);
                    tvRefresh.setFocusable(false);
                    rlChoose.setVisibility(View.VISIBLE);
                    // Slot 3 holds "package&&&&label". An entry is pre-marked only when both its
                    // package name and its label match, and the search stops at the first match.
                    if (loadConfig(3) != null && !loadConfig(3).isEmpty()) {
                        Log.i(TAG, "onClick: loadConfig(3) != null");
                        for (int i = 0; i < packageList.size(); i++) {
                            String values = loadConfig(3);
                            // split takes a regular expression, but '&' has no special meaning in
                            // one, so this splits on the literal four-character separator.
                            if (values.split("&&&&")[0] != null && !values.split("&&&&")[0].isEmpty()) {
                                if (values.split("&&&&")[1] != null && !values.split("&&&&")[1].isEmpty()) {
                                    if (values.split("&&&&")[0].equals(packageList.get(i).getPackageName()) && values.split("&&&&")[1].equals(packageList.get(i).getAppName())) {
                                        Log.i(TAG, "onClick1: " + i + "," + packageList.get(i).getPackageName() + "," + packageList.get(i).getAppName());
                                        packageList.get(i).setChecked(true);
                                        packageList.get(i).setFocuse(true);
                                        pos = i;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // With no saved choice, the default target comes from the config's
                        // apkUpdate JSON and is matched by package name only, and only when that
                        // JSON also names an app.
                        TargetUpdateBean targetUpdateBean = null;
                        if (m_config != null && m_config.getData() != null && m_config.getData().getApkUpdate() != null && !m_config.getData().getApkUpdate().isEmpty() && MainOneKeyActivity.IsJSONObject(m_config.getData().getApkUpdate())) {
                            targetUpdateBean = gson.fromJson(m_config.getData().getApkUpdate(), TargetUpdateBean.class);
                        }

                        for (int i = 0; i < packageList.size(); i++) {
                            if (targetUpdateBean != null && targetUpdateBean.getAppName() != null && !targetUpdateBean.getAppName().isEmpty()) {
                                if (packageList.get(i).getPackageName().equals(targetUpdateBean.getPackageName())) {
                                    Log.i(TAG, "onClick2: " + i + "," + packageList.get(i).getPackageName() + "," + packageList.get(i).getAppName());
                                    packageList.get(i).setChecked(true);
                                    packageList.get(i).setFocuse(true);
                                    pos = i;
                                    break;
                                }
                            }
                        }
                    }

                    // The adapter is given the same list object, so the checked and focused flags
                    // set above reach the rows once notifyDataSetChanged runs.
                    chooseAdapter.setData(packageList);
                    chooseAdapter.notifyDataSetChanged();
                    rvChooseList.requestFocus();
                    rvChooseList.scrollToPosition(0);

                }
                // The callback is replaced on every click of tvChoose; only the latest one is held
                // by the adapter.
                chooseAdapter.setChooseCallback(new ChooseAdapter.ChooseCallback() {
                    @Override
                    public void refresh(int position) {
                        // All flags are cleared first so that exactly one entry ends up checked,
                        // whatever was pre-marked when the overlay opened.
                        for (int i = 0; i < packageList.size(); i++) {
                            packageList.get(i).setChecked(false);
                            packageList.get(i).setFocuse(false);
                        }
                        packageList.get(position).setChecked(true);
                        packageList.get(position).setFocuse(true);
                        pos = position;
                        rlChoose.setVisibility(View.GONE);
                        tvChoose.setFocusable(true);
                        tvUpdate.setFocusable(true);
                        tvUploadLog.setFocusable(true);
                        tvRefresh.setFocusable(true);
                        tvChoose.requestFocus();
                        tvTarget.setText("当前亦键通启动程序为：" + packageList.get(position).getAppName());
                        // Saved as "package&&&&label", for example "HDMI&&&&HDMI". updateUI and
                        // the next chooser opening split it back on the same separator.
                        saveConfig(packageList.get(position).getPackageName() + "&&&&" + packageList.get(position).getAppName(), 3);
                    }
                });
            }
        });

        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh is refused while a gathering run is under way. The 1005 toast is the
                // only response, and removing any pending one first keeps repeated presses from
                // queuing more toasts.
                if (nanoVoiceService == null || isProgressBarVisible) {
                    Log.i(TAG, "onClick: isProgressBarVisible =" + isProgressBarVisible);
                    mHandler.removeMessages(1005);
                    mHandler.sendEmptyMessage(1005);
                } else {
                    // A refresh starts from nothing. Writing empty strings into slots 1, 4 and 5
                    // makes loadConfig return "", which every reader treats as missing, and the
                    // in-memory values go back to their unknown defaults.
                    isRefresh = true;
                    Log.e(TAG, "tvRefresh: start to get sn");
                    isProgressBarVisible = true;
                    saveConfig("",1);
                    saveConfig("",4);
                    saveConfig("",5);
                    sn = "";
                    dongleVersion = "0";
                    remoteControlVersion = "0";

                    // The redraw is sent without delay so the labels show unknown before the new
                    // SN request answers.
                    mHandler.removeMessages(1001);
                    mHandler.sendEmptyMessage(1001);

                    nanoVoiceService.getSnCodeInfo(new NanoSnCodeCallBack() {
                        @Override
                        public void onUsbSnCode(int state, String snCode) {
                            Log.e(TAG, "tvRefresh onUsbSnCode: " + state + "," + snCode);
                            if (snCode != null && !snCode.isEmpty()) {
                                // Only SNs that begin with R103 or r103 are accepted, and they are
                                // cut to their first 13 characters. The config, key value and
                                // update requests then go out with the new SN, and the dongle
                                // version is requested.
                                if (snCode.startsWith("R103") || snCode.startsWith("r103")) {
                                    sn = snCode.substring(0, 13);
                                    Log.e(TAG, "tvRefresh onUsbSnCode: " + sn);
                                    saveConfig(sn, 1);
                                    sendGet();
                                    sendGetKeyValue();
                                    sendGetUpdate();
                                    Log.i(TAG, "tvRefresh onUsbSnCode: start to get dongleversion");
                                    nanoVoiceService.getDeviceVersion(nanoUsbVersionCallBack, 2);
                                    // isRefresh is set again because the dongle reply chain reads
                                    // it after its one-second timer and clears it once used.
                                    isRefresh = true;
                                }
                            }
                            // No usable SN came back: the refresh is over, so it can be tried again.
                            if (sn.isEmpty()) {
                                mHandler.removeMessages(1002);
                                mHandler.sendEmptyMessage(1002);
                                mHandler.removeMessages(1001);
                                mHandler.sendEmptyMessage(1001);
                            }
                        }
                    });
                }
            }
        });

        // The tips overlay appears until its button stores hasshow=true in the "tips" preferences.
        // While it is visible, updateUI leaves focus alone.
        if (!getSharedPreferences("tips",MODE_PRIVATE).getBoolean("hasshow",false)) {
            rlNeedTips.setVisibility(View.VISIBLE);
            btnNeedTips.requestFocus();
        } else {
            rlNeedTips.setVisibility(View.GONE);
        }

    }


    /**
     * Startup path. A saved SN lets the three server requests go out at once, and updateUI reads
     * the versions from their slots. Without one, the SN is requested from the dongle and the busy
     * flag is raised.
     */
    private void initData() {
        if ((loadConfig(1) != null && !loadConfig(1).isEmpty())) {
            sn = loadConfig(1);
            hasSn = true;
            Log.i(TAG, "last sn = " + sn);
            sendGet();
            sendGetKeyValue();
            sendGetUpdate();

        } else {
            hasSn = false;
            // The busy flag is raised before the SN request, so refresh is refused until message
            // 1002 arrives from the version chain or from the 10-second timer.
            isProgressBarVisible = true;
            if ((nanoVoiceService != null && nanoVoiceService.getDongleDevice().size() > 0)) {
                Log.e(TAG, "sendGet: start to getsn");
                // The SN is saved after the requests have been queued. The version query then
                // fills whichever of slot 4 or slot 5 is empty, dongle first; when both are
                // stored, the busy flag is cleared at once.
                nanoVoiceService.getSnCodeInfo(new NanoSnCodeCallBack() { //获取sn号
                    @Override
                    public void onUsbSnCode(int state, String snCode) {
                        Log.e(TAG, "onUsbSnCode: " + state + "," + snCode);
                        if (snCode != null && !snCode.isEmpty()) {
                            if (snCode.startsWith("R103") || snCode.startsWith("r103")) {
                                sn = snCode.substring(0, 13);
                                Log.e(TAG, "onUsbSnCode: " + sn);
                                sendGet();
                                sendGetKeyValue();
                                sendGetUpdate();
                                saveConfig(sn, 1);

                                if ((loadConfig(4) == null || loadConfig(4).isEmpty())) {
                                    Log.i(TAG, "onUsbSnCode:hasSn = false start to get dongle version ");
                                    nanoVoiceService.getDeviceVersion(nanoUsbVersionCallBack, 2);
                                } else if (loadConfig(5) == null || loadConfig(5).isEmpty()) {
                                    Log.i(TAG, "onUsbSnCode: hasSn = false start to get rc version");
                                    nanoVoiceService.getDeviceVersion(nanoUsbVersionCallBack, 1);
                                } else {
                                    mHandler.removeMessages(1002);
                                    mHandler.sendEmptyMessage(1002);
                                }

                            }
                        }
                    }
                });

                // After 10 seconds the busy flag is cleared in any case. If no SN has arrived by
                // then, GetSnActivity is opened with request code 2001, which onActivityResult
                // handles.
                Observable.timer(10, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        mHandler.removeMessages(1002);
                        mHandler.sendEmptyMessage(1002);
                        if (sn == null || sn.isEmpty()) {
                            Intent intent = new Intent(GuideActivity.this, GetSnActivity.class);
                            startActivityForResult(intent, 2001);
                        }
                    }
                });
            }

        }


    }

    /**
     * Returns true whenever the system reports an active network record. It is static and uses the
     * application context, so it needs no activity.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);//获取网络连接管理器
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();//通过连接管理器获取可用的网络连接
        if (networkInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * Writes str over the whole file of the given slot: 0 config, 1 SN, 2 version, 3 chosen
     * target, 4 dongle version, 5 remote version. Any exception is logged and swallowed, so
     * callers cannot tell that a write failed.
     */
    private void saveConfig(String str, int which) {
        try {
            Log.i(TAG, "start to save last" + str);
            FileOutputStream fileOutputStream = null;
            File file = null;
            if (which == 0) {
                file = new File(m_lastConfigFile);
            } else if (which == 1) {
                file = new File(m_lastSn);
            } else if (which == 2) {
                file = new File(m_lastVersion);
            } else if (which == 3) {
                file = new File(m_chooseTarget);
            } else if (which == 4) {
                file = new File(m_dongleVersion);
            } else if (which == 5) {
                file = new File(m_rcVersion);
            }
            // FileOutputStream truncates the file, so saving "" leaves an empty file rather than
            // deleting it.
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(str.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            Log.i(TAG, "finished saving last");
        } catch (Exception e) {
            Log.e(TAG, "error occurred in saving, e=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads a whole slot file as UTF-8. It returns "" when the file does not exist, the content
     * when it does, and null on any exception, so callers check for both null and empty.
     */
    private String loadConfig(int which) {
        String lastConfig = "";
        try {
            Log.i(TAG, "start to load last " + which);
            File file = null;
            if (which == 0) {
                file = new File(m_lastConfigFile);
            } else if (which == 1) {
                file = new File(m_lastSn);
            } else if (which == 2) {
                file = new File(m_lastVersion);
            } else if (which == 3) {
                file = new File(m_chooseTarget);
            } else if (which == 4) {
                file = new File(m_dongleVersion);
            } else if (which == 5) {
                file = new File(m_rcVersion);
            }
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                // available() on a local file gives the bytes left to read, so the buffer holds
                // the whole file in one read.
                int size = fileInputStream.available();
                byte[] buffer = new byte[size];
                fileInputStream.read(buffer);
                lastConfig = new String(buffer, "UTF-8");

                Log.i(TAG, "got last " + lastConfig);
            }
            return lastConfig;
        } catch (Exception e) {
            Log.e(TAG, "error occurred in loading, e=" + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the slot-0 cache into m_lastConfig when the file has content. It returns false in
     * both branches; sendGet's failure path checks m_lastConfig instead of this value.
     */
    private boolean loadLastConfig() {
        Log.i(TAG, "start to loadLastConfig " + System.currentTimeMillis());
        String lastConfig = loadConfig(0);
        Log.i(TAG, "loadLastConfig:lastConfig =" + lastConfig);
        if (lastConfig != null && !"".equals(lastConfig)) {
            m_lastConfig = gson.fromJson(lastConfig, ConfigItem.class);
            return false;
        } else {
            Log.i(TAG, "lastConfig is null ");
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: !!!!!!!!!!!");
        if (mHandler != null) {
            mHandler.removeMessages(1000);
            mHandler.removeMessages(1001);
            mHandler.removeMessages(1002);
            mHandler.removeMessages(1003);
            mHandler.removeMessages(1004);
            mHandler.removeMessages(1005);
            // removeCallbacksAndMessages(null) drops every pending message and callback, so none
            // of them reaches a destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (nanoVoiceService != null) {
            // The service is App's and serves the next screens too, so it is not released here.
            nanoVoiceService = null;
        }
    }

    /**
     * Rebuilds every label from the config, the slot files and the version fields. It then decides
     * whether the update button shows and where focus goes, and it runs again each time message
     * 1001 arrives.
     */
    private void updateUI() {
        String choose = "";
        // loadConfig returns null only on a read error; in that case choose stays "" and the
        // target falls back to the config's default.
        if (loadConfig(3) != null) {
            choose = loadConfig(3);
        }

        // The saved choice is honoured only when the config's tobc is "0" and the choice has both
        // a package and a label. In every other case the target label shows the config's default
        // app.
        if (m_config != null && m_config.getData() != null && m_config.getData().getTobc() != null && !m_config.getData().getTobc().isEmpty() && m_config.getData().getTobc().equals("0")
                && choose != null && !choose.isEmpty()
                && choose.split("&&&&")[0] != null && !choose.split("&&&&")[0].isEmpty()
                && choose.split("&&&&")[1] != null && !choose.split("&&&&")[1].isEmpty()) {
            if (choose.split("&&&&")[0].equals("HDMI") || ApkUtil.checkAppInstalled(this, choose.split("&&&&")[0])) {
                tvTarget.setText("当前亦键通启动程序为：" + choose.split("&&&&")[1]);
            } else {
                // A saved target that is no longer installed is deleted, so the next chooser
                // opening falls back to the config's default instead.
                FileUtils.deleteSingleFile(m_chooseTarget);
                if (m_config != null && m_config.getData() != null && m_config.getData().getApkUpdate() != null && !m_config.getData().getApkUpdate().isEmpty()) {
                    if (MainOneKeyActivity.IsJSONObject(m_config.getData().getApkUpdate())) {
                        TargetUpdateBean targetUpdateBean = gson.fromJson(m_config.getData().getApkUpdate(), TargetUpdateBean.class);
                        tvTarget.setText("当前亦键通启动程序为：" + targetUpdateBean.getAppName());
                    }
                }
            }
        } else {
            if (m_config != null && m_config.getData() != null && m_config.getData().getApkUpdate() != null && !m_config.getData().getApkUpdate().isEmpty()) {
                if (MainOneKeyActivity.IsJSONObject(m_config.getData().getApkUpdate())) {
                    TargetUpdateBean targetUpdateBean = gson.fromJson(m_config.getData().getApkUpdate(), TargetUpdateBean.class);
                    tvTarget.setText("当前亦键通启动程序为：" + targetUpdateBean.getAppName());
                }
            }
        }

        // A tobc of "1" hides the chooser button, so the launch target cannot be changed from this
        // screen.
        if (m_config != null && m_config.getData() != null && m_config.getData().getTobc() != null && !m_config.getData().getTobc().isEmpty() && m_config.getData().getTobc().equals("1")) {
            tvChoose.setVisibility(View.GONE);
        }

        if (m_config != null && m_config.getData() != null && m_config.getData().getChannelName() != null && !m_config.getData().getChannelName().isEmpty()) {//渠道名
            tvChannel.setText("渠道信息：" + m_config.getData().getChannelName());
        }


        // The slot files override the in-memory values, which lets an SN or version saved by a
        // callback or by another screen take effect here.
        if ((loadConfig(1) != null && !loadConfig(1).isEmpty())) {//SN号
            sn = loadConfig(1);
            tvSn.setText("SN信息：" + sn);
        } else {
            tvSn.setText("SN信息：未知");
        }

        // The stored version replaces the in-memory one only when the slot holds text. A refresh
        // empties the slot, so the in-memory "0" stays until the new reply arrives.
        if ((loadConfig(4) != null && !loadConfig(4).isEmpty())) {//dongle版本
            dongleVersion = loadConfig(4);
        }

        if ((loadConfig(5) != null && !loadConfig(5).isEmpty())) {//rc版本
            remoteControlVersion = loadConfig(5);
        }

        // A "0" version is shown as unknown, on either side of the comparison.
        tvDongleVersion.setText("当前USB电视棒固件版本为" + ("0".equals(dongleVersion) ? "未知" : dongleVersion) + "，最新版本为" + ("0".equals(updateDongleVersion) ? "未知" : updateDongleVersion) + "。");
        tvRCVersion.setText("当前遥控器固件版本为" + ("0".equals(remoteControlVersion) ? "未知" : remoteControlVersion) + "，最新版本为" + ("0".equals(updateRemoteControlVersion) ? "未知" : updateRemoteControlVersion) + "。");
        tvLauncherVersion.setText("当前助手apk版本为" + ApkUtil.getAPPVersionName(this) + "，最新版本为" + ("0".equals(updateAppVersionName) ? "未知" : updateAppVersionName) + "。");

        // When refresh holds focus, only the update button's visibility changes, so a user
        // pressing refresh again does not have focus moved away.
        if (!tvRefresh.hasFocus()) {
            Log.i(TAG, "updateUI apk: " + Integer.parseInt(updateAppVersion) + "," + ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this) + "," + (Integer.parseInt(updateAppVersion) > ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this)));
            Log.i(TAG, "updateUI dongle: " + Integer.parseInt(updateDongleVersion) + "," + Integer.parseInt(dongleVersion) + "," + (!dongleVersion.equals("0") && Integer.parseInt(updateDongleVersion) > Integer.parseInt(dongleVersion)));
            Log.i(TAG, "updateUI rc: " + Integer.parseInt(updateRemoteControlVersion) + "," + Integer.parseInt(remoteControlVersion) + "," + (!remoteControlVersion.equals("0") && Integer.parseInt(updateRemoteControlVersion) > Integer.parseInt(remoteControlVersion)));
            Log.i(TAG, "updateUI: progressBar.getVisibility()=" + (Integer.parseInt(updateAppVersion) > ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this) || (!dongleVersion.equals("0") && Integer.parseInt(updateDongleVersion) > Integer.parseInt(dongleVersion)) || (!remoteControlVersion.equals("0") && Integer.parseInt(updateRemoteControlVersion) > Integer.parseInt(remoteControlVersion))) + "," + (!isProgressBarVisible));
            // The update button stays hidden while busy, or when nothing is newer. Dongle and
            // remote count as not newer while their current version is "0". Example: app code 11
            // with server "11", dongle "26" with server "27", not busy: the dongle is newer, so
            // the button shows.
            if ((Integer.parseInt(updateAppVersion) <= ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this)
                    && (dongleVersion.equals("0") || Integer.parseInt(updateDongleVersion) <= Integer.parseInt(dongleVersion))
                    && (remoteControlVersion.equals("0") || Integer.parseInt(updateRemoteControlVersion) <= Integer.parseInt(remoteControlVersion)))||isProgressBarVisible) {
                tvUpdate.setVisibility(View.GONE);
                if (rlNeedTips.getVisibility() != View.VISIBLE) {
                    if (tvChoose.getVisibility() == View.VISIBLE) {
                        tvChoose.requestFocus();
                    } else {
                        tvUploadLog.requestFocus();
                    }
                }

            } else {
                tvUpdate.setVisibility(View.VISIBLE);
                // Focus goes to the update button only when the chooser button is hidden and the
                // tips overlay is not showing.
                if (rlNeedTips.getVisibility() != View.VISIBLE) {
                    if (tvChoose.getVisibility() == View.VISIBLE) {
                        tvChoose.requestFocus();
                    } else {
                        tvUploadLog.clearFocus();
                        tvUpdate.requestFocus();
                    }
                }
            }
        } else {
            // Same visibility rule as above, but focus is left on the refresh button.
            Log.i(TAG, "updateUI1 apk: " + Integer.parseInt(updateAppVersion) + "," + ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this) + "," + (Integer.parseInt(updateAppVersion) > ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this)));
            Log.i(TAG, "updateUI1 dongle: " + Integer.parseInt(updateDongleVersion) + "," + Integer.parseInt(dongleVersion) + "," + (!dongleVersion.equals("0") && Integer.parseInt(updateDongleVersion) > Integer.parseInt(dongleVersion)));
            Log.i(TAG, "updateUI1 rc: " + Integer.parseInt(updateRemoteControlVersion) + "," + Integer.parseInt(remoteControlVersion) + "," + (!remoteControlVersion.equals("0") && Integer.parseInt(updateRemoteControlVersion) > Integer.parseInt(remoteControlVersion)));
            Log.i(TAG, "updateUI1: progressBar.getVisibility()=" + (Integer.parseInt(updateAppVersion) > ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this) || (!dongleVersion.equals("0") && Integer.parseInt(updateDongleVersion) > Integer.parseInt(dongleVersion)) || (!remoteControlVersion.equals("0") && Integer.parseInt(updateRemoteControlVersion) > Integer.parseInt(remoteControlVersion))) + "," + (!isProgressBarVisible));
            if ((Integer.parseInt(updateAppVersion) <= ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this)
                    && (dongleVersion.equals("0") || Integer.parseInt(updateDongleVersion) <= Integer.parseInt(dongleVersion))
                    && (remoteControlVersion.equals("0") || Integer.parseInt(updateRemoteControlVersion) <= Integer.parseInt(remoteControlVersion)))||isProgressBarVisible) {
                tvUpdate.setVisibility(View.GONE);
            } else {
                tvUpdate.setVisibility(View.VISIBLE);

            }
        }

    }

    /**
     * Asks for the value stored under "config_page_image" for this SN. The parsed bean is stored,
     * and the image is loaded through message 1004 on the main thread.
     */
    private void sendGetKeyValue() {
        Log.i(TAG, "start to get keyValue" + System.currentTimeMillis());
        Map<String, String> map = new HashMap<>();
        map.put("keyName", "config_page_image");
        map.put("SnNumber", sn);
        OKHttpClient.getInstance().get(App.kGetKeyValue, map, new OKHttpClient.MyCallback() {
            @Override
            public void success(Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "received keyValue string=" + result + System.currentTimeMillis());
                // The bean is replaced on every success; the 1004 handler null-checks each level
                // before it loads anything.
                keyValueBean = gson.fromJson(result, KeyValueBean.class);
                mHandler.removeMessages(1004);
                mHandler.sendEmptyMessage(1004);
            }

            @Override
            public void failed(IOException e) {
                Log.i(TAG, "get keyValue onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Fetches the device config for the current SN. The raw body is cached in slot 0 so that a
     * later failed fetch can fall back to it.
     */
    private void sendGet() {
        Log.i(TAG, "start to get config " + System.currentTimeMillis());

        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        OKHttpClient.getInstance().get(App.kGetConfig, map, new OKHttpClient.MyCallback() {

            @Override
            public void success(Response response) throws IOException {
                m_ConfigStr = response.body().string();
                // The body is cached before parsing, so slot 0 holds the last successful response
                // even when it carries no usable data.
                saveConfig(m_ConfigStr, 0);
                Log.i(TAG, "received config string=" + m_ConfigStr + System.currentTimeMillis());

                m_config = gson.fromJson(m_ConfigStr, ConfigItem.class);
                // A response whose data is missing, or whose fields are all null or empty, gets
                // the 1006 toast asking the user to check the stick's configuration; the redraw
                // below still runs.
                if ((m_config != null && m_config.getData() == null) || (m_config != null && m_config.getData() != null && m_config.getData().getDongler() == null
                        && m_config.getData().getRemoteControl() == null
                        && (m_config.getData().getChannelName() == null || m_config.getData().getChannelName().isEmpty())
                        && (m_config.getData().getTobc() == null || m_config.getData().getTobc().isEmpty())
                        && (m_config.getData().getApkUpdate() == null || m_config.getData().getApkUpdate().isEmpty())
                        && (m_config.getData().getAd() == null || m_config.getData().getAd().isEmpty()))) {
                    mHandler.removeMessages(1006);
                    mHandler.sendEmptyMessageDelayed(1006, 100);
                }
                // A dongle target is taken only when both its version code and its download URL
                // are non-empty, so the update click never gets a version without a URL.
                if (m_config != null && m_config.getData() != null && m_config.getData().getDongler() != null && (m_config.getData().getDongler().getDownloadUrl() != null && !m_config.getData().getDongler().getDownloadUrl().isEmpty())
                        && (m_config.getData().getDongler().getVersionCode() != null && !m_config.getData().getDongler().getVersionCode().isEmpty())) {
                    updateDongleVersion = m_config.getData().getDongler().getVersionCode();
                    updateDongleUrl = m_config.getData().getDongler().getDownloadUrl();
                }
                if (m_config != null && m_config.getData() != null && m_config.getData().getRemoteControl() != null && (m_config.getData().getRemoteControl().getDownloadUrl() != null && !m_config.getData().getRemoteControl().getDownloadUrl().isEmpty())
                        && (m_config.getData().getRemoteControl().getVersionCode() != null && !m_config.getData().getRemoteControl().getVersionCode().isEmpty())) {
                    updateRemoteControlVersion = m_config.getData().getRemoteControl().getVersionCode();
                    updateRemoteControlUrl = m_config.getData().getRemoteControl().getDownloadUrl();
                }
                mHandler.removeMessages(1001);
                mHandler.sendEmptyMessageDelayed(1001, 100);
            }

            @Override
            public void failed(IOException e) {
                Log.i(TAG, "get config onFailure: " + e.getMessage());
                // On failure the slot-0 cache is used as if the server had sent it. With no cache,
                // the screen closes after three seconds.
                loadLastConfig();
                if (m_lastConfig != null) {
                    m_config = m_lastConfig;
                    if (m_config != null && m_config.getData() != null && m_config.getData().getDongler() != null && (m_config.getData().getDongler().getDownloadUrl() != null && !m_config.getData().getDongler().getDownloadUrl().isEmpty())
                            && (m_config.getData().getDongler().getVersionCode() != null && !m_config.getData().getDongler().getVersionCode().isEmpty())) {
                        updateDongleVersion = m_config.getData().getDongler().getVersionCode();
                        updateDongleUrl = m_config.getData().getDongler().getDownloadUrl();
                    }
                    if (m_config != null && m_config.getData() != null && m_config.getData().getRemoteControl() != null && (m_config.getData().getRemoteControl().getDownloadUrl() != null && !m_config.getData().getRemoteControl().getDownloadUrl().isEmpty())
                            && (m_config.getData().getRemoteControl().getVersionCode() != null && !m_config.getData().getRemoteControl().getVersionCode().isEmpty())) {
                        updateRemoteControlVersion = m_config.getData().getRemoteControl().getVersionCode();
                        updateRemoteControlUrl = m_config.getData().getRemoteControl().getDownloadUrl();
                    }
                    mHandler.removeMessages(1001);
                    mHandler.sendEmptyMessageDelayed(1001, 100);
                } else {
                    Log.i(TAG, "config failed,last config failed, nothing to do");
                    // The three-second delay keeps the screen up briefly before it closes.
                    Observable.timer(3, TimeUnit.SECONDS).
                            subscribeOn(Schedulers.io()).
                            observeOn(AndroidSchedulers.mainThread()).
                            subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) throws Exception {
                                    finish();
                                }
                            });
                }
            }
        });
        // Logged right after the request is queued, before any response.
        Log.i(TAG, "sendGet: " + hasSn);
    }

    /**
     * Fetches app update info, from the CW endpoint when getPkgName returns the same fixed package
     * name that initView excludes, and from the general endpoint otherwise.
     */
    private void sendGetUpdate() {
        Log.i(TAG, "start to get update" + System.currentTimeMillis());
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        OKHttpClient.getInstance().get("com.coocaa.data.channel".equals(getPkgName()) ? App.kGetCWUpdate : App.kGetUpdate, map, new OKHttpClient.MyCallback() {
            @Override
            public void success(Response response) throws IOException {
                String result = response.body().string();
                Log.d(TAG, "received get update string= " + result + "currentVersion=" + ApkUtil.getAPPVersionCodeFromAPP(GuideActivity.this));
                checkUpdateBean = new Gson().fromJson(result, CheckUpdateBean.class);
                // All three app update fields are set only when both the version code and the APK
                // URL are present. Otherwise they keep their defaults and no app update is
                // offered.
                if (checkUpdateBean.getData() != null) {
                    if (checkUpdateBean.getData().getVersionCode() != null && !checkUpdateBean.getData().getVersionCode().isEmpty() && checkUpdateBean.getData().apkUrl != null && !checkUpdateBean.getData().apkUrl.isEmpty()) {
                        updateAppVersion = checkUpdateBean.getData().getVersionCode();
                        updateAppVersionName = checkUpdateBean.getData().getVersionNumber();
                        updateAppUrl = checkUpdateBean.getData().apkUrl;
                        mHandler.removeMessages(1001);
                        mHandler.sendEmptyMessageDelayed(1001, 100);
                    }
                }
            }

            @Override
            public void failed(IOException e) {
                Log.i(TAG, "get update onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Left and right D-pad presses are consumed on key down, so focus only moves vertically.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return true;

                // Back first closes the chooser and gives focus back to the buttons; only when the
                // chooser is closed does it finish the activity.
                case KeyEvent.KEYCODE_BACK:
                    if (rlChoose.getVisibility() == View.VISIBLE) {
                        rlChoose.setVisibility(View.GONE);
                        tvChoose.setFocusable(true);
                        tvUpdate.setFocusable(true);
                        tvUploadLog.setFocusable(true);
                        tvRefresh.setFocusable(true);
                        tvChoose.requestFocus();
                    } else {
                        Log.i(TAG, "dispatchKeyEvent:KEYCODE_BACK ");
                        finish();
                    }
                    return true;

            }
        }
        // All other keys, and every key-up event, go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles the return from GetSnActivity. resultCode and data are not consulted; the slot-1
     * file alone decides whether there is now an SN to use.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001) {
            if (loadConfig(1) != null && !loadConfig(1).isEmpty()) {
                sn = loadConfig(1);
                Log.e(TAG, "onActivityResult: sn = " + sn);
                sendGet();
                sendGetUpdate();

                // Only one version query goes out, dongle first: the remote is asked for only when
                // a dongle version is already stored.
                if ((nanoVoiceService != null && (loadConfig(4) == null || loadConfig(4).isEmpty()))) {
                    Log.i(TAG, "onUsbSnCode:hasSn = false start to get dongle version ");
                    nanoVoiceService.getDeviceVersion(nanoUsbVersionCallBack, 2);
                } else if (nanoVoiceService != null && (loadConfig(5) == null || loadConfig(5).isEmpty())) {
                    Log.i(TAG, "onUsbSnCode:hasSn = false start to get rc version ");
                    nanoVoiceService.getDeviceVersion(nanoUsbVersionCallBack, 1);
                }
            }

        }
    }

    /**
     * Focuses the chooser row at pos. getChildAt counts the child views now laid out, while
     * findViewByPosition looks up by adapter position; the list itself takes focus when neither
     * finds a view.
     */
    public void requestFocus(int pos) {
        View view = rvChooseList.getChildAt(pos);
        LinearLayoutManager manager = (LinearLayoutManager) rvChooseList.getLayoutManager();

        if (view != null) {
            view.requestFocus();
        } else if (manager.findViewByPosition(pos) != null) {
            manager.findViewByPosition(pos).requestFocus();
        } else {
            rvChooseList.requestFocus();
        }
    }

    /**
     * Loads path into imageView with Glide, center-cropped and cached on disk. Nothing happens
     * when ctx is null.
     */
    public static void loadImage(String path, Context ctx, ImageView imageView) {

        if (ctx != null) {
                Glide.with(ctx)
                        .load(path)
                        .apply(new RequestOptions()
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop())
                        .into(imageView);
        }
    }

    /**
     * Treats a null, finishing or destroyed activity as gone. isDestroyed is only called from API
     * 17 up, where it exists.
     */
    public static boolean isDestroy(Activity activity) {
        if (activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the package of a foreground process by reading the hidden processState field through
     * reflection. The first foreground process with a processState of 2 wins, and null comes back
     * when none matches.
     */
    private String getPkgName() {
        try {
            // getDeclaredField throws if the field is missing, which sends control straight to the
            // fallback in the catch block.
            Field field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : procList) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    int state = field.getInt(process);
                    if (state == 2) {
                        String[] pkgNameList = process.pkgList;
                        Log.e("bbb", "pkgname=" + pkgNameList[0]);
                        return pkgNameList[0];
                    }
                }
            }
        } catch (Exception e) {
            // The fallback starts from the fixed package name. From Android Q up it uses the
            // package of the top task's top activity instead.
            e.printStackTrace();
            ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            String packname = "com.coocaa.data.channel";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                packname = cn.getPackageName();
            }
            Log.e("aaaa", "onCreate: " + packname);
            return packname;
        }

        // Reached only when the loop finds no match. sendGetUpdate then compares against null and
        // picks the general update endpoint.
        return null;

    }
}
