/*
 * Handles uncaught exceptions for the app. In the main process it logs the stack trace and queues
 * a background job, then waits two seconds, passes the exception to the handler that was the
 * default when this object was built, and kills the process. The background job reads a log file,
 * requests the public IP if fetchIp is set, and uploads the trace plus the log text through App
 * when both upload keys are present. In any other process it kills the process at once. The
 * constructor reads the current default handler, so this object must be built before it becomes
 * the default handler.
 */
package com.dralador.virtuallauncher.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.aliyun.sls.android.sdk.utils.IPService;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Application application;
    /**
     * Filled by ipHandler when the IP lookup answers; the upload reads whatever value it holds at
     * that moment, which is empty if no reply has come yet.
     */
    public String ipAddress = "";
    /**
     * Only when true does the upload job request the public IP; nothing in this class sets it.
     */
    public boolean fetchIp = false;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs this
     * object, so IP replies are handled on that thread.
     */
    private Handler ipHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 获取到公网IP
                case IPService.HANDLER_MESSAGE_GETIP_CODE:
                    ipAddress = (String) msg.obj;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    public MyCrashHandler(Application application) {
        this.application = application;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The process counts as the main one only when its name matches the package name;
        // getProcessName returns an empty string when the pid is not found, and that counts as
        // another process.
        String packageName = application.getPackageName();
        String processName = getProcessName(application);
        if (packageName.equals(processName)) {
            // 开始收集信息
            if (!handleException(e) && defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            } else {
                // The two-second pause gives the queued upload job time to run before the default
                // handler and killProcess end the app.
                try {
                    // 休眠一下再退出
                    Thread.sleep(2000);
                }catch (InterruptedException interruptedException){
                    LogUtil.debug("restart-----errorMsg="+interruptedException);
                }

                defaultHandler.uncaughtException(t,e);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        else{
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }
    private void showExitToast(){
        ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {
            @Override
            public Void doInBackground() throws Throwable {
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                Looper.prepare();
                Toast.makeText(App.getInstance(), "系统异常,正在退出", Toast.LENGTH_SHORT);
                Looper.loop();
            }
        });
    }
    /**
     * Finds this process by matching its pid in ActivityManager's list of running processes;
     * returns an empty string when there is no match or the listed name is null.
     */
    public static String getProcessName(Context cxt) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps =
                am.getRunningAppProcesses();
        String processName = "";
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                processName = procInfo.processName;
                break;
            }
        }
        if (processName == null) {
            processName = "";
        }
        return processName;
    }
    private void restartApp(){

        try {
            Thread.sleep(2000);
        }catch (InterruptedException interruptedException){
            LogUtil.debug("restart-----errorMsg="+interruptedException);
        }
        Intent restartIntent = new Intent(application.getApplicationContext(),MainActivity.class);
        PendingIntent restartPendingIntent = PendingIntent.getActivity(application.getApplicationContext(),0,restartIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartPendingIntent);
    }
    /**
     * Returns false only for a null throwable; otherwise it queues work on ThreadUtils' fixed pool
     * of 3 threads and returns true at once, without waiting for the upload.
     */
    private boolean handleException(final Throwable ex) {
        if(ex == null) {
            return false;
        }
        final String errorMsg = stackTraceToString(ex);
        LogUtil.debug("handleException-------------errorMsg="+errorMsg);
        ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Void>() {
            @Override
            public Void doInBackground() throws Throwable {
                collectAndUpload();
                return null;
            }

            @Override
            public void onSuccess(Void result) {
            }
            private void collectAndUpload(){
                String logData = "";
                try {
                    // Reads the whole log file, trimming each line; if the file is missing or
                    // cannot be read, the IOException is swallowed and logData stays empty.
                    String logFilePathName = FileUtils.getLogDir(application.getApplicationContext()) + "logcat-klds.log";
                    File file=new File(logFilePathName);
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line.trim());
                        sb.append("\n");
                    }
                    br.close();
                    logData = sb.toString();
                } catch (IOException e) {
                }

                // The IP request runs asynchronously and is not awaited; the upload below uses
                // whatever ipAddress holds at that point.
                if(fetchIp){
                    try {
                        IPService.getInstance()
                                .asyncGetIp("https://api.ipify.org?format=text", ipHandler);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Without both keys nothing is uploaded, though the stack trace was already
                // written through LogUtil.
                if(UploadKeeper.getAk()==null||UploadKeeper.getAk().isEmpty()||
                        UploadKeeper.getSk()==null||UploadKeeper.getSk().isEmpty()){
                    return;
                }
                App.getInstance().setupSLSClient(UploadKeeper.getAk(),UploadKeeper.getSk());
                // Payload layout: "exception log start------code", then the version code,
                // "------", the stack trace, "------!!!!!!" and finally the log file text.
                App.getInstance().asyncUploadLog(ipAddress,
                        "exception log start------code"+ ApkUtil.getAPPVersionCodeFromAPP(application.getApplicationContext())+"------" +
                                errorMsg +"------!!!!!!"+logData,true);
            }
        });
        return true;
    }
    /**
     * Renders the full printStackTrace output, including any causes, into a string.
     */
    private String stackTraceToString(Throwable tr) {
        final Writer stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        tr.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }
}
