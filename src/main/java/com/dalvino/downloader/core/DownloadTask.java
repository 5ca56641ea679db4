/*
 * Runs a single download. The constructor resolves the target file. start either clears a
 * completed entry or marks it connecting, and then hands a DownloadThread to the shared executor.
 * The thread reports through the listener callbacks, and each becomes a Handler message with the
 * entry attached: 1 for started, 2 for progress, 3 for finished, 4 for error, and 5 for the
 * connecting status sent by start. pause and cancel only set flags on the shared entry object, and
 * nothing here stops the running thread.
 */
package com.dalvino.downloader.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalvino.downloader.DownloadConfig;
import com.dalvino.downloader.db.DBController;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;
import com.dalvino.downloader.notify.DataChanger;
import com.dalvino.downloader.utilities.TickTack;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class DownloadTask implements DownloadThread.DownloadListener {

    private DownloadEntry entry;
    private File file;
    private Handler handler;
    private ExecutorService executor;
    private Context context;

    public DownloadTask(DownloadEntry entry, Handler handler, ExecutorService executor, Context context) {
        this.entry = entry;
        this.handler = handler;
        this.executor = executor;
        // Resolving the file here creates it as an empty file when the database holds no path for
        // this URL.
        this.file = DownloadConfig.getInstance().getDownloadFile(entry.url, context);
        this.context = context;
    }

    // 暂停
    public void pause() {
        entry.isPaused = true;
    }

    // 取消下载
    public void cancel() {
        entry.isCannceled = true;
    }

    // 开始下载,已完成的任务先重置
    public void start() {
        // A completed entry is reset and its row and in-memory copy are removed, so it downloads
        // again from the start; this branch saves no connecting status and sends no message.
        if (DBController.getInstance().getStatus(entry.id) == DownloadStatus.completed) {
            entry.reset(context);
            DBController.getInstance().delete(entry);
            DataChanger.getInstance(context).removeEntry(entry);
        } else {
            entry.status = DownloadStatus.connecting;
            DBController.getInstance().save(entry);
            sendStatus(entry, 5);
        }
        prepareDownload();
    }

    // 直接下载
    private void prepareDownload() {
        entry.isPaused = false;
        // Each run starts by assuming the server supports range requests.
        entry.isSupportRange = true;
        try {
            runDownloadThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 启动下载线程
    public void runDownloadThread() {
        DownloadThread download = new DownloadThread(context, entry, file, this);
        executor.execute(download);
    }


    // 通知数据变更
    private void sendStatus(DownloadEntry entry, int what) {
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = entry;
        handler.sendMessage(message);
    }


    // 来自download thread的回调
    @Override
    public synchronized void onProgress(int speed) {
        // 限制进度刷新频率
        if (TickTack.getInstance().shouldUpdate() && entry.totalLength != 0) {
            // Clamped so progress never exceeds 100; for example 1200 of 1000 bytes becomes 1000.
            if (entry.currentLength > entry.totalLength) {
                entry.currentLength = entry.totalLength;
            }
            // Example: 250 of 1000 bytes gives 25.0, and the zero-length check above prevents
            // dividing by zero.
            entry.progress = ((float) entry.currentLength / entry.totalLength) * 100;
            sendStatus(entry, 2);
        }
    }

    @Override
    public synchronized void onError() {
        sendStatus(entry, 4);
    }

    @Override
    public synchronized void onFinished() {
        sendStatus(entry, 3);
    }

    @Override
    public void onStarted() {
        sendStatus(entry, 1);
    }

    public DownloadEntry getEntry() {
        return entry;
    }
}
