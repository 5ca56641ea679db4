/*
 * Mutable download record that OrmLite keeps as one row of the downloadentry table, with id as the
 * primary key. It carries the source URLs, sizes and progress counters, the status, the range map
 * and app details; callers change the public fields directly and save through DBController.
 * Identity rests on id alone, since equals and hashCode ignore every other field. reset clears
 * progress and removes the local file but leaves saving to the caller.
 */
package com.dalvino.downloader.entities;

import android.content.Context;

import com.dalvino.downloader.DownloadConfig;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 下载的实体类
 *
 */
@DatabaseTable(tableName = "downloadentry")
public class DownloadEntry implements Serializable, Cloneable {
    /**
     * 下载链接
     */
    @DatabaseField
    public String url;
    /**
     * 下载链接
     */
    @DatabaseField
    public String reurl;

    /**
     * 备用下载链接
     */
    @DatabaseField
    public String reurl2;

    /**
     * 备用下载链接
     */
    @DatabaseField
    public String reurl3;

    /**
     * 临时下载链接
     */
    @DatabaseField
    public String tempurl;
    /**
     * 下载id,唯一键
     */
    @DatabaseField(id = true)
    public String id;
    /**
     * app名称
     */
    @DatabaseField
    public String name;
    /**
     * 已经下载的文件大小
     */
    @DatabaseField
    public int currentLength = 0;
    /**
     * 文件总大小
     */
    @DatabaseField
    public int totalLength = 0;
    /**
     * 通过网络流获取实际文件大小的长度
     */
    @DatabaseField
    public int streamLength;
    /**
     * 当前下载目标的状态<br>
     * {@link DownloadStatus#idle} 空闲<br>
     * {@link DownloadStatus#waiting} 等待<br>
     * {@link DownloadStatus#connecting} 链接中<br>
     * {@link DownloadStatus#downloading} 下载中<br>
     * {@link DownloadStatus#paused} 停止<br>
     * {@link DownloadStatus#pauseding} 暂停中<br>
     * {@link DownloadStatus#resumed} 重新开始<br>
     * {@link DownloadStatus#cancelled} 取消<br>
     * {@link DownloadStatus#completed} 完成<br>
     * {@link DownloadStatus#error} 错误发生<br>
     */
    @DatabaseField
    public DownloadStatus status = DownloadStatus.idle;
    /**
     * 是否支持断点续传
     */
    @DatabaseField
    public boolean isSupportRange;
    /**
     * 下载范围与完成度
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public HashMap<Integer, Integer> ranges;
    /**
     * 百分比
     */
    @DatabaseField
    public int percent;
    /**
     * 百分比
     */
    @DatabaseField
    public double progress;

    /**
     * 包名
     */
    @DatabaseField
    public String packName;

    /**
     * 图标
     */
    @DatabaseField
    public String icon;

    /**
     * No-argument constructor that OrmLite uses to build entries from rows read back from the
     * table.
     */
    public DownloadEntry() {
    }

    /**
     * @param id        id
     * @param url       url
     * @param name      app名字
     * @param icon      图标链接
     * @param packname  包名
     * @param totalSize 文件大小
     */
    public DownloadEntry(String id, String url, String name, String icon, String packname, int totalSize, String reurl) {
        // md5v, reurl2, reurl3 and tempurl stay null; status starts as idle and the counters as 0
        // from the field initializers.
        this.url = url;
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.packName = packname;
        this.totalLength = totalSize;
        this.reurl = reurl;
    }

    /**
     * The only constructor that also sets reurl2; here md5v comes after totalSize, e.g. (id, url,
     * name, icon, pkg, 1024, hash, r1, r2).
     */
    public DownloadEntry(String id, String url, String name, String icon, String packname, int totalSize, String md5v, String reurl, String reurl2) {
        this.url = url;
        this.id = id;
        this.md5v = md5v;
        this.name = name;
        this.icon = icon;
        this.packName = packname;
        this.totalLength = totalSize;
        this.reurl = reurl;
        this.reurl2 = reurl2;
    }

    /**
     * Here md5v comes before totalSize, and reurl2 stays null.
     */
    public DownloadEntry(String id, String url, String name, String icon, String packname, String md5v, int totalSize, String reurl) {
        this.url = url;
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.packName = packname;
        this.md5v = md5v;
        this.totalLength = totalSize;
        this.reurl = reurl;
    }

    public void setReurl2(String reurl2) {
        this.reurl2 = reurl2;
    }

    public void setReurl3(String reurl3) {
        this.reurl3 = reurl3;
    }

    /**
     * 是否暂停下载
     */
    @DatabaseField
    public boolean isPaused = false;
    /**
     * 是否取消下载
     */
    @DatabaseField
    public boolean isCannceled = false;


    /**
     * Stays null when the entry is built with the seven-argument constructor.
     */
    @DatabaseField
    public String md5v;

    /**
     * 重试次数
     */
    @DatabaseField
    public int trytimes;
    /**
     * 是否正在重试模式
     */
    @DatabaseField
    public boolean isTrying;

    public int downloadcompleteN=0;

    @DatabaseField
    public int pos1;

    @DatabaseField
    public int pos2;

    @DatabaseField
    public int pos3;

    @DatabaseField
    public int pos4;

    /**
     * 文件路径
     */
    @DatabaseField
    public String filePath;


    /**
     * 是否显示过磁盘容量不足
     */
    @DatabaseField
    public boolean isShowSpaceError;

    /**
     * Accessors for the stored flag; the setter only changes the field, so the value lasts only
     * once the entry is saved.
     */
    public boolean isShowSpaceError() {
        return isShowSpaceError;
    }

    public void setShowSpaceError(boolean showSpaceError) {
        isShowSpaceError = showSpaceError;
    }

    /**
     * Prepares the entry for a fresh download: it clears the counters, range map, pause and cancel
     * flags and file path, then deletes the local file. status, totalLength, progress and trytimes
     * keep their values and nothing is saved, so persist the entry afterwards to keep the reset.
     */
    public void reset(Context context) {

        this.currentLength = 0;

        this.ranges = null;

        this.percent = 0;

        this.isPaused = false;

        this.isCannceled = false;

        this.filePath = "";

        // The file is found from url and the context, not from filePath, which was just blanked.
        File localFile = DownloadConfig.getInstance().getDownloadFile(url, context);
        if (localFile.exists()) {
            localFile.delete();
        }
    }

    /**
     * Debug text; reurl3, filePath and isCannceled are left out.
     */
    @Override
    public String toString() {
        return "DownloadEntry{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", reurl='" + reurl + '\'' +
                ", reurl2='" + reurl2 + '\'' +
                ", tempurl='" + tempurl + '\'' +
                ", currentLength=" + currentLength +
                ", totalLength=" + totalLength +
                ", streamLength=" + streamLength +
                ", status=" + status +
                ", isSupportRange=" + isSupportRange +
                ", ranges=" + ranges +
                ", percent=" + percent +
                ", progress=" + progress +
                ", packName='" + packName + '\'' +
                ", icon='" + icon + '\'' +
                ", isPaused=" + isPaused +
                ", md5v='" + md5v + '\'' +
                ", trytimes=" + trytimes +
                ", isTrying=" + isTrying +
                ", pos1=" + pos1 +
                ", pos2=" + pos2 +
                ", pos3=" + pos3 +
                ", pos4=" + pos4 +
                ", downloadcompleteN=" + downloadcompleteN +
                ", isShowSpaceError=" + isShowSpaceError +
                '}';
    }

    /**
     * Compares id hash codes, so two entries with the same id are equal whatever their progress or
     * status.
     */
    @Override
    public boolean equals(Object entry) {
        return entry.hashCode() == hashCode();
    }

    /**
     * Comes from id only, so id must be set before an entry goes into a hash-based collection.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Shallow copy from Object.clone: both copies share the same ranges map, so changing the map
     * through either entry affects both.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


}
