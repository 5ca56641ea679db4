/*
 * Callbacks for download failures: per download with its entry and URLs, per file, by error code
 * with text, and per entry with or without a reason.
 */
package com.dalvino.downloader.notify;

import com.dalvino.downloader.entities.DownloadEntry;

import java.io.File;

public interface IOExceptionListener {
    public void onDownloadFailure(String id,DownloadEntry entry,String url,int allfailnum,String tempurl);
    public void onFileFailure(String id,File file);
    public void onErrorCode(int code,String content);
    public void onEntryFailed(DownloadEntry entry);
    public void onEntryFailedWithReason(DownloadEntry entry,String content);
}
