package com.dalvino.downloader.entities;

/**
 * 下载目标的状态<br>
 * waiting----表示从队列中等待下载<br>
 * connecting----表示正在链接中<br>
 * downloading----表示正在下载中<br>
 * paused----表示已经手动暂停<br>
 * completed----表示已经下载完成<br>
 * cancelled-----下载取消<br>
 * error------发生错误<br>
 * pauseding-----暂停中,过渡状态<br>
 * resumed---重新下载中，过渡状态
 */
public enum DownloadStatus {
    /**
     * 空闲
     */
    idle,
    /**
     * 等待
     */
    waiting,
    /**
     * 链接中
     */
    connecting,
    /**
     * 下载中
     */
    downloading,
    /**
     * 暂停
     */
    paused,
    /**
     * 暂停中,过渡状态
     */
    pauseding,
    /**
     * 重新开始
     */
    resumed,
    /**
     * 取消
     */
    cancelled,
    /**
     * 完成
     */
    completed,
    /**
     * 错误发生
     */
    error
}
