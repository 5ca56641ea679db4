/*
 * Downloads a package file from a URL given in the intent, shows its progress, hands the finished
 * file to the system installer, and closes once a given package name is reported as installed. A
 * button click starts one download through OKHttpClient. Its Callback writes the response body
 * under basePath and records downloadedFilePath, while the ProgressListener updates the bar and,
 * on finish, sends an install intent and starts a two-second poll. The downloading and
 * installStarted flags block a second concurrent download and a second install intent. The poll,
 * held in disposables, checks isPackageInstalled and finishes the activity when it returns true.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.util.OKHttpClient;
import com.dralador.virtuallauncher.util.ProgressListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadActivity extends AppCompatActivity {
    private SeekBar progressBar;
    private TextView percentText;
    private TextView guideText;
    private Button downloadButton;
    private String targetUrl;
    private String targetName;
    private String targetPackageName;
    private CompositeDisposable disposables;
    private String logTag = "DownloadActivity";
    /**
     * Set when the install intent is sent, so that repeated finished reports for the same download
     * do not send it again; each new click resets it.
     */
    private boolean installStarted = false;
    /**
     * Set in onResponse when the output file is opened; the install step builds its File from this
     * value.
     */
    private String downloadedFilePath = "";
    private String basePath = "";
    /**
     * True from a click until the download finishes or fails; while it is true, clicks only show a
     * toast.
     */
    private boolean downloading = false;
    int count = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.e(logTag, "onCreate: ");

        // getExtras returns null when the intent carries no extras, which would throw here, so all
        // four values must be sent by the caller.
        targetUrl = getIntent().getExtras().getString("targetUrl");
        targetName = getIntent().getExtras().getString("targetName");
        targetPackageName = getIntent().getExtras().getString("targetPackageName");
        basePath = getIntent().getExtras().getString("basePath");
        progressBar = findViewById(R.id.dlProgressBar);
        percentText = findViewById(R.id.dlPercent);
        guideText = findViewById(R.id.guideTxt);
        downloadButton = findViewById(R.id.dlButton);
        downloadButton.setText(R.string.download);
        downloadButton.requestFocus();
        String guideString = getResources().getString(R.string.targetDL) + "  " +targetName;
        guideText.setText(guideString);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(downloading == false) {
                    downloadButton.setText(R.string.downloading);
                    downloading = true;
                    installStarted = false;
                    final String fileName = targetUrl.split("/")[targetUrl.split("/").length - 1];
                    Log.i(logTag, "fileName==" + fileName);
                    OKHttpClient.getInstance().downloadFile(targetUrl, new ProgressListener() {
                        @Override
                        public void onProgress(long hasWrittenLen, long totalLen, boolean hasFinish) {
                            // The long multiply comes before the division, so 512 of 2048 bytes
                            // gives 25; an unknown length (0 or negative) shows 0.
                            int progress = totalLen > 0 ? (int) (hasWrittenLen * 100L / totalLen) : 0;
                            progress = hasFinish == true?100:progress;
                            progressBar.setProgress(progress);
                            percentText.setText(progress + "%");

                            // Runs at most once per download, on the first report that has
                            // hasFinish set.
                            if(hasFinish == true && installStarted == false) {
                                installStarted = true;
                                downloading = false;
                                File file = new File(downloadedFilePath);
                                Uri data = Uri.fromFile(file);
                                try {
                                    // Mode 755 on the directory and 644 on the file give every
                                    // user read access to the file, so another process can open
                                    // it; if exec fails, the failure is only logged.
                                    String command = "chmod 755 " + file.getParent();
                                    Runtime.getRuntime().exec(command);
                                    String cmd = "chmod 644 " + file.getAbsolutePath();
                                    Runtime.getRuntime().exec(cmd);
                                } catch (IOException e) {
                                    Log.e(logTag, "cannot modify file mode for " + downloadedFilePath);
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                                    // From Android 7.0, file URIs passed to other apps are
                                    // rejected, so a content URI from the FileProvider with
                                    // authority "<package>.fileprovider" is used, with read
                                    // permission granted. That authority must be declared in the
                                    // manifest.
                                    Uri apkUri = FileProvider.getUriForFile(DownloadActivity.this, getPackageName() + ".fileprovider", file);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                } else {
                                    // Older versions accept the plain file URI.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(data, "application/vnd.android.package-archive");
                                }

                                startActivity(intent);
                                Log.e(logTag, "onProgress:8888 ");
                                // Creating the poll only when disposables is null keeps a single
                                // poll running at a time.
                                if (disposables == null) {
                                    disposables = new CompositeDisposable();
                                    disposables.add(startInstallPolling());
                                }

                            }
                        }

                    }, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.i(logTag, "failed to download target package, e=" + e.toString());
                            e.printStackTrace();
                            downloading = false;
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (null == response) return;
                            // Responses that are not successful are closed and routed to
                            // onFailure, which clears the downloading flag.
                            if (!response.isSuccessful()) {
                                response.close();
                                onFailure(call, new IOException("server answered " + response.code()));
                                return;
                            }
                            InputStream is = response.body().byteStream();
                            //创建保存文件的目录
                            File file = new File(basePath);
                            if (!file.exists()) file.mkdirs();
                            // FileOutputStream without append truncates any earlier file with the
                            // same name.
                            FileOutputStream out = new FileOutputStream(new File(basePath + "/" + fileName));
                            // The path is recorded before any byte is written.
                            downloadedFilePath = basePath + File.separator + fileName;
                            byte[] buffer = new byte[20 * 1024];
                            int len = 0;

                            try {
                                while (-1 != (len = is.read(buffer))) {
                                    out.write(buffer, 0, len);
                                }
                            } catch (IOException e) {
                                // A read error is passed to onFailure; the streams below are still
                                // flushed and closed.
                                onFailure(call, e);
                            }

                            out.flush();
                            out.close();
                            is.close();
                        }
                    });
                }else{
                    Toast.makeText(DownloadActivity.this, "正在下载中，请勿重复下载。", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private Disposable startInstallPolling() {
        // Ticks every two seconds; observeOn moves each check, and the finish call it may make,
        // onto the main thread.
        return Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        checkInstall((Long) o);
                    }

                    // While the package is absent nothing happens and the next tick checks again;
                    // once it is found, the poll is stopped and the activity closes.
                    public void checkInstall(Long num) {
                        Log.e(logTag, "accept:888888 ");
                        if (isPackageInstalled(DownloadActivity.this,targetPackageName)) {
                            Log.e(logTag, "accept: install success");
                            if (disposables != null) {
                                // Disposing the composite stops the interval, so no further checks
                                // run after this one.
                                disposables.dispose();
                                disposables.clear();
                                disposables = null;
                            }
                            DownloadActivity.this.finish();
                        }
                    }
                });
    }

    public static boolean isPackageInstalled(Context mContext, String packageName) {
        // Null or empty names count as not installed.
        if (packageName == null || "".equals(packageName))
            return false;
        PackageInfo info = null;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves info null, so the method returns false.
            info = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTag, "onPause: ");
        // The activity finishes whenever it is paused, including when another screen, such as the
        // installer, opens over it.
        this.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(logTag, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy: ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back stops any running poll before finishing; returning true consumes the key.
                if (disposables != null) {
                    disposables.dispose();
                    disposables.clear();
                    disposables = null;
                }
                this.finish();
                return true;
            default:
                // Every other key gets the default handling.
                return super.onKeyDown(keyCode,event);
        }
    }

    /**
     * 打开安装未知来源应用的权限设置页
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void requestUnknownAppSourcesPermission() {
        //Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES api26以上使用
        Uri packageURI = Uri.parse("package:com.dralador.virtuallauncher");
        // Opens the settings page where the user allows this package to install unknown apps; the
        // result comes back with request code 1.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
        startActivityForResult(intent,1);
    }
}
