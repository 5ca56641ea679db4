/*
 * Runs a forced update of up to three parts in a fixed order: remote-control firmware, then dongle
 * firmware, then the app's own APK. A part is skipped when its URL extra is null or empty. Each
 * part is downloaded on a new thread into basePath. A firmware file is then handed to the shared
 * NanoVoiceService for flashing, and the OTA callback registered in onCreate starts the next
 * download or closes the activity; the APK goes to the system installer. One progress bar covers
 * all stages, each worth 100 / downloadNum points, with firmware stages split into a download half
 * and a flashing half. Every outcome is reported to the server when a serial number was passed.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.NanoAppSet.NanoUsbOtaCallBack;
import com.android.NanoAppSet.Service.NanoVoiceService;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.util.OKHttpClient;
import com.dralador.virtuallauncher.util.ProgressListener;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Leaving the screen ends the update flow: onPause finishes the activity, and onDestroy drops
 * pending handler messages.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    private CompositeDisposable compositeDisposable;
    /**
     * Bound in onCreate and written from the download listener and the OTA callbacks; the bar is
     * set directly, while the text is refreshed through mHandler.
     */
    private SeekBar download_progress;
    private TextView download_text;
    /**
     * Taken from App.INSTANCE; this activity installs its own OTA callback on it, replacing any
     * earlier one.
     */
    private NanoVoiceService nanoVoiceService;
    /**
     * Filled from intent extras in onCreate. A null or empty URL means that stage is neither
     * counted in downloadNum nor started.
     */
    private String appUrl = "";
    private String dongleUrl = ""; //U盘升级文件地址
    private String rcUrl = "";
    private String appVersion = "";
    private String dongleVersion = "";
    private String rcVersion = "";
    /**
     * Device serial number sent with every status report; when null or empty, updatedata sends
     * nothing.
     */
    private String sn = "";
    private String TAG = "ForceUpdateActivity";
    /**
     * Set when flashing starts, so a second done report from the download listener cannot call
     * startUpgrade again for the same part.
     */
    private boolean m_dongleInstalling = false;
    private boolean m_remoteControlInstalling = false;
    /**
     * Set when the dongle or app download is started from an OTA callback, so a later callback
     * cannot start the same download a second time.
     */
    private boolean m_dongleDownloading = false;
    private boolean m_appDownloading = false;
    /**
     * Set in onResponse from basePath and the URL's file name, then read when the listener reports
     * done, to flash or install that file.
     */
    private String apkPath = "";
    private String donglePath = "";
    private String remoteControlPath = "";
    /**
     * Download directory passed in by intent; onCreate and onResponse create it when it is
     * missing.
     */
    private String basePath = "";
    private boolean isloading = false;
    /**
     * Number of non-empty URLs, from 0 to 3; every progress formula divides by it.
     */
    private int downloadNum = 0;
    /**
     * Shared 0 to 100 value written by the download and OTA callbacks and read by mHandler when it
     * refreshes the text.
     */
    private int progress = 0;
    /**
     * Version file paths, built by appending the file name straight onto basePath with no
     * separator inserted.
     */
    public String m_dongleVersion = "";
    public String m_rcVersion = "";


    /**
     * Built with the no-argument constructor, so it runs on the thread that creates the activity.
     * Senders remove any pending message 1000 before sending, which keeps at most one refresh
     * queued.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // Reads progress when the message is handled, so the text shows the latest
                    // value rather than the one current when it was sent.
                    download_text.setText("" + progress + "%");

            }


        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        Log.e(TAG, "onCreate: ");
        // The callback is installed before any download starts, so every later startUpgrade call
        // reports back here.
        nanoVoiceService = App.INSTANCE.nanoVoiceService;
        nanoVoiceService.setUsbOtaCallBack(new NanoUsbOtaCallBack() {
            @Override
            public void onUsbOtaStateChange(int flag, int state) {
                Log.i(TAG, "onUsbOtaStateChange: i = " + flag + ",i1 = " + state);
                // Flag 1 is the remote control and flag 2 the dongle, matching the first argument
                // given to startUpgrade. State 10 is handled as a successful upgrade.
                if (flag == 1 && state == 10) {
                    // Report type 3 with status 0; the error path sends status 1 for the same
                    // part.
                    updatedata("3", rcVersion, "0");
                    Log.i(TAG, "onUsbOtaStateChange: remoteControl升级成功");
                    // 更新remotecontrol版本
                    saveConfig(rcVersion, 5);
                    // The remote control is always the first stage, so when it ends the bar stands
                    // at one full share, e.g. 100 / 3 = 33 with three stages.
                    progress = 100 / downloadNum;
                    download_progress.setProgress(progress);
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessage(1000);
                    // Moves on in order: the dongle if it has a URL, else the app, else nothing is
                    // left and the activity closes.
                    if (dongleUrl != null && !dongleUrl.isEmpty()) {
                        if (!m_dongleDownloading) {
                            Log.i(TAG, "onUsbOtaStateChange: downloadUrl(dongleUrl, 1)" + 0);
                            downloadUrl(dongleUrl, 1);
                            m_dongleDownloading = true;
                        }
                    } else if (appUrl != null && !appUrl.isEmpty()) {
                        if (!m_appDownloading) {
                            Log.i(TAG, "onUsbOtaStateChange: downloadUrl(appUrl, 2)" + 1);
                            downloadUrl(appUrl, 2);
                            m_appDownloading = true;
                        }
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                } else if (flag == 2 && state == 10) {
                    updatedata("2", dongleVersion, "0");
                    Log.i(TAG, "onUsbOtaStateChange: dongle升级成功");
                    //更新dongle版本
                    saveConfig(dongleVersion, 4);
                    //U盘升级成功后直接更新App
                    if (rcUrl != null && !rcUrl.isEmpty()) {
                        // When the remote control came first, the dongle ends at two shares (100 /
                        // 3 * 2 = 66 with three stages); otherwise it ends at one share.
                        progress = 100 / downloadNum * 2;
                    } else {
                        progress = 100 / downloadNum;
                    }
                    download_progress.setProgress(progress);
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessage(1000);
                    if (appUrl != null && !appUrl.isEmpty()) {
                        if (!m_appDownloading) {
                            Log.i(TAG, "onUsbOtaStateChange: downloadUrl(appUrl, 2)" + 2);
                            downloadUrl(appUrl, 2);
                            m_appDownloading = true;
                        }
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onUsbOtaErrorInfo(int flag, int state, int code, String info) {
                Log.i(TAG, "onUsbOtaErrorInfo:  i = " + flag + ",i1 = " + state + ",i2 = " + code + ",s = " + info);
                // An error for a part is handled like its success, except that the report carries
                // status 1 and no version is saved, so one failed part does not stop the remaining
                // ones.
                if (flag == 1) {
                    updatedata("3", rcVersion, "1");
                    Log.i(TAG, "onUsbOtaStateChange: remoteControl升级失败");
                    progress = 100 / downloadNum;
                    download_progress.setProgress(progress);
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessage(1000);
                    if (dongleUrl != null && !dongleUrl.isEmpty()) {
                        if (!m_dongleDownloading) {
                            Log.i(TAG, "onUsbOtaErrorInfo: downloadUrl(dongleUrl, 1)" + 3);
                            downloadUrl(dongleUrl, 1);
                            m_dongleDownloading = true;
                        }
                    } else if (appUrl != null && !appUrl.isEmpty()) {
                        if (!m_appDownloading) {
                            Log.i(TAG, "onUsbOtaErrorInfo: downloadUrl(appUrl, 2)" + 4);
                            downloadUrl(appUrl, 2);
                            m_appDownloading = true;
                        }
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                } else if (flag == 2) {
                    updatedata("2", dongleVersion, "1");
                    Log.i(TAG, "onUsbOtaStateChange: dongle升级失败");
                    if (rcUrl != null && !rcUrl.isEmpty()) {
                        progress = 100 / downloadNum * 2;
                    } else {
                        progress = 100 / downloadNum;
                    }
                    download_progress.setProgress(progress);
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessage(1000);
                    if (appUrl != null && !appUrl.isEmpty()) {
                        if (!m_appDownloading) {
                            Log.i(TAG, "onUsbOtaErrorInfo: downloadUrl(appUrl, 2)" + 5);
                            downloadUrl(appUrl, 2);
                            m_appDownloading = true;
                        }
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onUsbOtaProgress(int flag, float percent) {
                Log.i(TAG, "onUsbOtaProgress: i = " + flag + ",v = " + percent);
                if (flag == 1) {
                    // Remote-control flashing fills the second half of the first share. With three
                    // stages and percent 50: integer 100 / 6 = 16, plus 16 * 0.5 = 8, giving 24.
                    progress = (int) (100 / (downloadNum * 2) + 100 / (downloadNum * 2) * (percent / 100));
                    download_progress.setProgress(progress);
                    Log.e(TAG, "onUsbOtaProgress: " + progress);
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessage(1000);
                } else if (flag == 2) {
                    if (rcUrl != null && !rcUrl.isEmpty()) {
                        // With the remote control done first, dongle flashing starts after one
                        // full share plus the dongle's own download half: with three stages and
                        // percent 50, 33 + 16 + 8 = 57.
                        progress = (int) (100 / downloadNum + 100 / (downloadNum * 2) + 100 / (downloadNum * 2) * (percent / 100));
                    } else {
                        // With the dongle as the first stage, its flashing half starts at half a
                        // share, as the remote control's does.
                        progress = (int) (100 / (downloadNum * 2) + 100 / (downloadNum * 2) * (percent / 100));
                    }
                    Log.e(TAG, "onUsbOtaProgress: " + progress);
                    download_progress.setProgress(progress);
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessage(1000);
                }

            }
        });
        // The extras bundle must be present; these values decide which stages run and what is
        // reported.
        appUrl = getIntent().getExtras().getString("appUrl");
        dongleUrl = getIntent().getExtras().getString("dongleUrl");
        rcUrl = getIntent().getExtras().getString("rcUrl");
        appVersion = getIntent().getExtras().getString("appVersion");
        dongleVersion = getIntent().getExtras().getString("dongleVersion");
        rcVersion = getIntent().getExtras().getString("rcVersion");
        sn = getIntent().getExtras().getString("sn");
        basePath = getIntent().getExtras().getString("basePath");
        // Count the stages; the total divides the bar into equal integer shares.
        if (appUrl != null && !appUrl.isEmpty()) {
            downloadNum++;
        }
        if (dongleUrl != null && !dongleUrl.isEmpty()) {
            downloadNum++;
        }
        if (rcUrl != null && !rcUrl.isEmpty()) {
            downloadNum++;
        }
        Log.i(TAG, "onCreate: downloadNum = " + downloadNum);
        download_progress = findViewById(R.id.dlProgressBar);
        download_text = findViewById(R.id.dlPercent);
        // Version files live in the download directory and are overwritten after each successful
        // flash.
        m_dongleVersion = basePath + "dongleversion.json";
        m_rcVersion = basePath + "rcversion.json";
        File dir = new File(basePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Toast.makeText(ForceUpdateActivity.this, "系统升级中，请勿离开此页面。", Toast.LENGTH_LONG).show();
        Log.i(TAG, "onClick: ");
        // Only the first present stage is started here; later ones are chained from the OTA
        // callbacks. With no URL at all nothing downloads, and the screen stays until it is
        // paused.
        if (rcUrl != null && !rcUrl.isEmpty()) {
            Log.i(TAG, "onCreate: downloadUrl(rcUrl,0)" + 6);
            downloadUrl(rcUrl, 0);
        } else if (dongleUrl != null && !dongleUrl.isEmpty()) {
            Log.i(TAG, "onCreate: downloadUrl(dongleUrl,1)" + 7);
            downloadUrl(dongleUrl, 1);
        } else if (appUrl != null && !appUrl.isEmpty()) {
            Log.i(TAG, "onCreate: downloadUrl(appUrl,2)" + 8);
            downloadUrl(appUrl, 2);
        }
    }

    /**
     * 判断app是否安装
     *
     * @param context     上下文
     * @param packageName app包名
     * @return 是否已安装
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        // A null or empty name returns false without querying the package manager.
        if (packageName == null || "".equals(packageName))
            return false;
        PackageInfo info = null;
        try {
            // An unknown package throws NameNotFoundException, which leaves info null, so the
            // result is false.
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        // Any pause, such as the user leaving the page, closes this screen and ends the chain; the
        // toast in onCreate warns about this.
        if (!isFinishing()) {
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Clears queued refreshes so none is handled after the activity is gone;
        // removeCallbacksAndMessages(null) removes message 1000 as well.
        if (mHandler != null) {
            mHandler.removeMessages(1000);
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void downloadUrl(final String url, final int type) {
        Log.i(TAG, "downloadUrl: url=" + url + ",type = " + type);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The saved file name is the URL's last '/'-separated segment, e.g. a URL ending
                // in /fw/rc.bin is saved as rc.bin.
                final String fileName = url.split("/")[url.split("/").length - 1];
                Log.i(TAG, "fileName==" + fileName);
                // The listener gets byte counts and a done flag; the Callback gets the HTTP
                // response and writes the body to disk.
                OKHttpClient.getInstance().downloadFile(url, new ProgressListener() {
                    @Override
                    public void onProgress(long currentBytes, long contentLength, boolean done) {
                        Log.i(TAG, "type ==" + type + "currentBytes==" + currentBytes + "==contentLength==" + contentLength + "==done==" + done);
                        if (type == 0) {
                            // The remote-control download fills the first half share. currentBytes
                            // * 100 / contentLength is computed as a long to avoid int overflow on
                            // large files, then divided by downloadNum * 2: at 50% with three
                            // stages, 50 / 6 = 8, and done pins it at 16.
                            progress = (int) ((currentBytes * 100L / contentLength)) / (downloadNum * 2);
                            if (done) {
                                progress = 100 / (downloadNum * 2);
                            }
                        } else if (type == 1) {
                            if (rcUrl != null && !rcUrl.isEmpty()) {
                                // A dongle download after the remote control is offset by one
                                // share: at 50%, 8 + 33 = 41, and done gives 16 + 33 = 49.
                                progress = (int) ((currentBytes * 100L / contentLength)) / (downloadNum * 2) + 100 / downloadNum;
                                if (done) {
                                    progress = 100 / (downloadNum * 2) + 100 / downloadNum;
                                }
                            } else {
                                progress = (int) ((currentBytes * 100L / contentLength)) / (downloadNum * 2);
                                if (done) {
                                    progress = 100 / (downloadNum * 2);
                                }
                            }
                        } else if (type == 2) {
                            // The app download has no flashing half, so it uses a full share after
                            // all earlier stages. With three stages at 50%, 50 / 3 + 33 * 2 = 82.
                            // Done sets exactly 100, covering integer rounding losses.
                            if (rcUrl != null && !rcUrl.isEmpty()) {
                                if (dongleUrl != null && !dongleUrl.isEmpty()) {
                                    progress = (int) ((currentBytes * 100L / contentLength)) / (downloadNum) + 100 / (downloadNum) * 2;
                                    if (done) {
                                        progress = 100;
                                    }
                                } else {
                                    progress = (int) ((currentBytes * 100L / contentLength)) / (downloadNum) + 100 / (downloadNum);
                                    if (done) {
                                        progress = 100;
                                    }
                                }

                            } else if (dongleUrl != null && !dongleUrl.isEmpty()) {
                                progress = (int) ((currentBytes * 100L / contentLength)) / (downloadNum) + 100 / (downloadNum);
                                if (done) {
                                    progress = 100;
                                }
                            } else {
                                progress = (int) ((currentBytes * 100L / contentLength)) / (downloadNum);
                                if (done) {
                                    progress = 100;
                                }
                            }
                        }

                        download_progress.setProgress(progress);
                        mHandler.removeMessages(1000);
                        mHandler.sendEmptyMessage(1000);
                        // On completion, a firmware file is flashed through the service and the
                        // APK goes to the installer.
                        if (done) {
                            if (type == 0) {
                                //遥控器升级
                                if (!m_remoteControlInstalling) {
                                    m_remoteControlInstalling = true;
                                    if (nanoVoiceService != null) {
                                        File file = new File(remoteControlPath);
                                        try {
                                            // Makes the directory traversable and the file
                                            // world-readable before its path is handed to the
                                            // service. A failed exec is only logged, and flashing
                                            // goes ahead.
                                            String command = "chmod 755 " + file.getParent();
                                            Runtime.getRuntime().exec(command);
                                            command = "chmod 644 " + file.getAbsolutePath();
                                            Runtime.getRuntime().exec(command);
                                        } catch (IOException e) {
                                            Log.e(TAG, "cannot modify file mode for " + remoteControlPath);
                                        }
                                        Log.i(TAG, "onProgress: nanoVoiceService.startUpgrade(1, remoteControlPath)");
                                        // Argument 1 selects the remote control; the result
                                        // arrives in the OTA callbacks with flag 1.
                                        nanoVoiceService.startUpgrade(1, remoteControlPath);
                                        Log.e(TAG, "onProgress2: " + remoteControlPath);
                                    }
                                }
                            } else if (type == 1) {
                                //dongle升级
                                if (!m_dongleInstalling) {
                                    m_dongleInstalling = true;
                                    if (nanoVoiceService != null) {
                                        File file = new File(donglePath);
                                        try {
                                            String command = "chmod 755 " + file.getParent();
                                            Runtime.getRuntime().exec(command);
                                            command = "chmod 644 " + file.getAbsolutePath();
                                            Runtime.getRuntime().exec(command);
                                        } catch (IOException e) {
                                            Log.e(TAG, "cannot modify file mode for " + donglePath);
                                        }
                                        Log.i(TAG, "onProgress: nanoVoiceService.startUpgrade(2, donglePath)");
                                        // Argument 2 selects the dongle; the result arrives in the
                                        // OTA callbacks with flag 2.
                                        nanoVoiceService.startUpgrade(2, donglePath);
                                        Log.e(TAG, "onProgress3: " + donglePath);
                                    }
                                }

                            } else if (type == 2) {
                                // The APK has no guard flag; installAPK finishes this activity
                                // right after launching the installer.
                                installAPK(apkPath);
                            }
                        }
                    }
                }, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network error or a bad HTTP status ends the whole flow: the activity
                        // closes and later stages are never started.
                        Log.i(TAG, "failed to download target package, e=" + e.toString());
                        e.printStackTrace();
                        if (!isFinishing()) {
                            finish();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response == null) {
                            return;
                        }
                        if (!response.isSuccessful()) {
                            response.close();
                            // A non-success status is closed and routed to onFailure, so for
                            // example a 404 closes the activity.
                            onFailure(call, new IOException("server answered " + response.code()));
                            return;
                        }
                        InputStream is = response.body().byteStream();

                        File dir = new File(basePath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        //储存下载文件的目录
                        File file = new File(basePath + "/" + fileName);
                        FileOutputStream fos = new FileOutputStream(file);
                        int len = 0;
                        // The path is recorded before the body is copied, because the listener's
                        // done branch reads it.
                        if (type == 0) {
                            remoteControlPath = basePath + File.separator + fileName;
                        } else if (type == 1) {
                            donglePath = basePath + File.separator + fileName;
                        } else if (type == 2) {
                            apkPath = basePath + File.separator + fileName;
                        }
                        // Copies the body in 20 KiB chunks until read returns -1.
                        byte[] buf = new byte[20 * 1024];
                        try {
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        } catch (IOException e) {
                            // A read error is sent to onFailure, which closes the activity; the
                            // streams below are still flushed and closed.
                            onFailure(call, e);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                    }
                });
            }
        }).start();
    }

    public void installAPK(String apkFilePath) {
        File file = new File(apkFilePath);
        // The plain file URI is used only below Android N.
        Uri fileUri = Uri.fromFile(file);
        try {
            String command = "chmod 755 " + file.getParent();
            Runtime.getRuntime().exec(command);
            command = "chmod 644 " + file.getAbsolutePath();
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            Log.e(TAG, "cannot modify file mode for " + apkFilePath);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N a file URI cannot be passed to another app, so a FileProvider content
            // URI is used with read permission granted. The authority is the package name plus
            // ".fileprovider".
            Uri fileurl = FileProvider.getUriForFile(ForceUpdateActivity.this, this.getPackageName() + ".fileprovider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(fileurl, "application/vnd.android.package-archive");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        }
        startActivity(intent);
        // Also closes the GuideActivity instance, if there is one, so it does not remain once the
        // installer is shown.
        if (GuideActivity.INSTANCE != null) {
            GuideActivity.INSTANCE.finish();
        }
        // Reported as success once the installer is launched, not once installation finishes.
        updatedata("1", appVersion, "0");
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * 保存轻量级配置到文件中，该配置存储了该设备最后一次更新后的版本号
     */
    private void saveConfig(String config, int type) {
        try {
            Log.i(TAG, "start to save last" + config);
            File file = null;
            // Type 4 selects the dongle file and 5 the remote-control file; any other type leaves
            // file null, so the write fails and is only logged.
            if (type == 4) {
                file = new File(m_dongleVersion);
            } else if (type == 5) {
                file = new File(m_rcVersion);
            }
            FileOutputStream fos = new FileOutputStream(file);
            // Overwrites the file with the version string's bytes in the platform default charset.
            fos.write(config.getBytes());
            fos.flush();
            fos.close();
            Log.i(TAG, "finished saving last");
        } catch (Exception e) {
            Log.e(TAG, "error occurred in saving, e=" + e.toString());
            e.printStackTrace();
        }
    }

    private void updatedata(String type, String version_number, String status) {
        // Without a serial number no report is made.
        if (sn != null && !sn.isEmpty()) {
            Log.i(TAG, "start to update data " + System.currentTimeMillis());
            Map<String, String> params = new HashMap<String, String>();
            params.put("sn", sn);
            // Type "1" is the app, "2" the dongle and "3" the remote control; status "0" is
            // success and "1" failure, as passed by the callers.
            params.put("type", type);
            params.put("version_number", version_number);
            params.put("status", status);
            // Asynchronous GET to App.kUpdateData; the reply is only logged and nothing is
            // retried.
            OKHttpClient.getInstance().get(App.kUpdateData, params, new OKHttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    String result = response.body().string();
                    Log.e(TAG, "received update data result=" + result + System.currentTimeMillis());
                }

                @Override
                public void failed(IOException e) {
                    Log.e(TAG, "update data onFailure: " + e.toString());
                    e.printStackTrace();
                }
            });
        }
    }

}
