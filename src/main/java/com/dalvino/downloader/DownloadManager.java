/*
 * Turns each user action into an Intent for DownloadService, with an entry or a list of entries
 * and an integer action code in its extras, sent through startService. Every sending action first
 * passes one shared debounce, isActionOK, so any two accepted actions are at least the configured
 * click interval apart, whatever their kind. Reads and watcher registration bypass the service and
 * go straight to DBController or DataChanger. The two remove methods drop the entry from
 * DataChanger and can delete its file, located through DownloadConfig.getDownloadFile.
 */
package com.dalvino.downloader;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalvino.downloader.core.DownloadService;
import com.dalvino.downloader.db.DBController;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.notify.DataChanger;
import com.dalvino.downloader.notify.DataWatcher;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class DownloadManager {

    private static DownloadManager instance;
    private final Context context;
    /**
     * Time of the last accepted action in milliseconds; starting at 0 lets the first action
     * through.
     */
    private long lastActionTime = 0;

    /**
     * Building the manager already starts the service, with an intent that carries no action code.
     */
    private DownloadManager(Context context) {
        this.context = context;
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Synchronized so only one manager is built; the context from the first call is kept and
     * contexts passed later are ignored.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }


    // 开始所有任务
    public void startEntries(List<DownloadEntry> entryList) {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        // The list is cast to Serializable, so a list type that is not serializable throws
        // ClassCastException here.
        intent.putExtra("key_download_all_entry", (Serializable) entryList);
        intent.putExtra("key_download_action", 7);
        context.startService(intent);
    }

    // 暂停所有的任务
    public void pauseEntries(List<DownloadEntry> entryList) {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_all_entry", (Serializable) entryList);
        intent.putExtra("key_download_action", 8);
        context.startService(intent);
    }


    // 下载
    public void startDownload(DownloadEntry entry) {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_entry", entry);
        intent.putExtra("key_download_action", 1);
        context.startService(intent);
    }

    /**
     * Example with the default 1000 ms: after an accepted action at t=5000, a call at t=5600 is
     * refused and does not move lastActionTime, so a call at t=6001 is accepted. The check is
     * shared, so a pause right after a start is refused as well.
     */
    private boolean isActionOK() {
        long now = System.currentTimeMillis();
        int clickInterval = DownloadConfig.getInstance().getClickInterval();
        if (now - lastActionTime > clickInterval) {
            lastActionTime = now;
            return true;
        }
        return false;
    }

    // 暂停
    public void pauseDownload(DownloadEntry entry) {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_entry", entry);
        intent.putExtra("key_download_action", 2);
        context.startService(intent);

    }

    // 获取所有下载条目
    public List<DownloadEntry> getAllEntries() {
        // Reads the database, while getEntry and containsEntry ask DataChanger's in-memory copy.
        return DBController.getInstance(context).queryAll();
    }

    // 取消下载
    public void cancelDownload(DownloadEntry entry) {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_entry", entry);
        intent.putExtra("key_download_action", 3);
        context.startService(intent);
    }

    // 删除任务
    public void deleteDownload(DownloadEntry entry) {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_entry", entry);
        intent.putExtra("key_download_action", 4);
        context.startService(intent);
    }

    // 暂停所有任务
    public void pauseAll() {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_action", 5);
        context.startService(intent);
    }

    // 启动(继续)所有任务
    public void startAll() {
        if (!isActionOK()) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("key_download_action", 6);
        context.startService(intent);
    }

    // 添加watcher
    public void addWatcher(DataWatcher watcher) {
        DataChanger.getInstance(context).addObserver(watcher);
    }

    // 移除watcher
    public void removeWatcher(DataWatcher watcher) {
        DataChanger.getInstance(context).deleteObserver(watcher);
    }

    // 获取entry
    public DownloadEntry getEntry(String id) {
        return DataChanger.getInstance(context).getEntry(id);
    }

    // 是否包含该对象
    public boolean containsEntry(String id) {
        return DataChanger.getInstance(context).containsEntry(id);
    }

    public void removeEntry(boolean isNeedDeleteFile, String id) {
        // The entry leaves the in-memory list even when the file is kept. Its stored row is read
        // first, because the file is found from the entry's URL, not from the id.
        DownloadEntry entry = DBController.getInstance(context).getById(id);
        DataChanger.getInstance(context).removeById(id);
        if (isNeedDeleteFile && entry != null && !TextUtils.isEmpty(entry.url)) {
            // When no path is recorded, getDownloadFile creates an empty file, so the exists check
            // passes and that new file is deleted.
            File file = DownloadConfig.getInstance().getDownloadFile(entry.url, context);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Unlike removeEntry, it takes the URL from the caller and never reads the database row.
     */
    public void removeEntryAndFile(boolean isNeedDeleteFile, String id, String url) {
        DataChanger.getInstance(context).removeById(id);
        if (isNeedDeleteFile && !TextUtils.isEmpty(url)) {
            File file = DownloadConfig.getInstance().getDownloadFile(url, context);
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
