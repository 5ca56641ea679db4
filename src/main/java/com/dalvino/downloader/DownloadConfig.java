/*
 * Holds the downloader's settings in one shared object and decides where each download is stored.
 * getDownloadFile reuses a path recorded in the database for the URL when there is one. Otherwise
 * it uses a folder under external storage, or the app cache directory when the card is missing,
 * not writable or short of space, and creates the folder and an empty file named from the URL.
 * Static appContext stands in when a caller passes no context.
 */
package com.dalvino.downloader;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalvino.downloader.db.DBController;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.utilities.FileUtilities;

import java.io.File;

public class DownloadConfig {

    private static DownloadConfig instance;
    /**
     * Static, so each call to getDownloadFile overwrites the folder chosen by the previous call.
     */
    private static String downloadDir = "";
    /**
     * The test against getFreeSpaceMb is strictly greater, so exactly 200 MB free still sends
     * files to the cache directory.
     */
    private static final int MIN_FREE_SPACE_MB = 200;            // 剩余空间如果少于200M，文件缓存在内部

    public static Context appContext;
    public static final String DEFAULT_HOST = "app.market.example";
    /**
     * Appended straight after the external storage path, so it needs a leading slash and no
     * trailing one.
     */
    private String downloadFolder = "/kuaisou_download";        // 根目录名称
    private int threadCount = 1;                                // 线程数量
    private int retryCount = 1;                                 // 做多重试次数
    /**
     * Milliseconds; DownloadManager refuses any user action that comes sooner than this after the
     * last accepted one.
     */
    private int clickInterval = 1000;                           // 点击间隔值
    private boolean resumable = true;                           // 是否支持断点续传
    private int maxTasks = 3;                                   // 并行下载数

    private DownloadConfig() {
    }

    public static DownloadConfig getInstance() {
        if (instance == null) {
            instance = new DownloadConfig();
        }
        return instance;
    }


    public String getDownloadFolder() {
        return downloadFolder;
    }

    public void setDownloadFolder(String downloadFolder) {
        this.downloadFolder = downloadFolder;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getClickInterval() {
        return clickInterval;
    }

    public void setClickInterval(int clickInterval) {
        this.clickInterval = clickInterval;
    }

    public boolean getResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public int getMaxTasks() {
        return maxTasks;
    }

    public void setMaxTasks(int maxTasks) {
        this.maxTasks = maxTasks;
    }

    public File getDownloadFile(String url, Context context) {
        if (context == null) {
            context = appContext;
        }
        DownloadEntry entry = DBController.getInstance().queryByUrl(url);
        // A stored non-empty path is returned as is, without checking that the file still exists.
        if (entry != null && !TextUtils.isEmpty(entry.filePath)) {
            return new File(entry.filePath);
        }
        boolean isMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean hasPermission = SDPermission.hasWritePermission();
        if (isMount) {
            // 在有内存卡且有写权限且剩余空间>200M的情况下文件缓存外部，否则缓存在内部缓存目录
            if (hasPermission && (getFreeSpaceMb() > MIN_FREE_SPACE_MB)) {
                downloadDir = Environment.getExternalStorageDirectory().toString().trim() + downloadFolder + "/";
            } else {
                downloadDir = context.getCacheDir().toString() + "/";
            }
        } else {
            downloadDir = context.getCacheDir().toString() + "/";
        }

        File dir = new File(downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        makeWorldReadable(dir.getPath());
        // The name depends only on the URL, so the same URL always maps to the same file in the
        // chosen folder.
        String filename = FileUtilities.fileNameFor(url).toString();
        File file = new File(downloadDir, filename);
        try {
            // The empty file is created here, so callers get a path that exists; if creation fails
            // the stack trace is printed and the File is returned anyway.
            if (!file.exists()) {
                file.createNewFile();
            }
            makeWorldReadable(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public void makeWorldReadable(String filepath) {
        File target = new File(filepath);
        // Passing false grants read and execute to everyone, while writing stays limited to the
        // owner.
        target.setReadable(true, false);
        target.setExecutable(true, false);
        target.setWritable(true, true);
    }

    // 判断剩余空间
    public long getFreeSpaceMb() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = stat.getBlockSize();
            // Example: 51,200 free blocks of 4096 bytes is 209,715,200 bytes, which is 200 MB; any
            // failure reports 0, which sends downloads to the cache directory.
            return ((stat.getAvailableBlocks() * blockSize) / 1024) / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
