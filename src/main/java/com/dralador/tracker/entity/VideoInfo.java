/*
 * Describes the video being tracked. The constructor fills the ids, title and paging numbers,
 * while the descriptive fields start null or "-" and callers set them directly. The two path
 * setters rewrite slash-separated paths into tilde-separated form, keeping at most five levels.
 */
package com.dralador.tracker.entity;

public class VideoInfo {
    public String albumName;
    public String providerId;
    public String channelName;
    public String serviceName;
    public String categoryName;
    public String subcategoryName;
    public String urlInfo;

    //来源
    public String sourceName;

    //简介
    public String summary;

    //区域
    public String area;

    //年份
    public String year;

    //演员
    public String actorName;

    //导演
    public String directorName;

    //题材
    public String genre;

    //标签
    public String tagName;

    public String videoId = null;

    //类别
    public String contentType = "-";

    //频道
    public String channel = "-";

    //画质
    public String quality = "-";

    //目录
    public String categoryPath = "-";

    //地区
    public String region = "-";

    //子目录
    public String subcategoryPath = "-";

    //语种
    public String language = "-";

    public String title;
    public int sequence;
    public int pageNo;
    public int pageSize;
    public int totalCount;
    public int type;
    public String productId;
    public String contentId;
    public String channelId;
    public String serviceId;

    //默认的初始化
    public VideoInfo(String videoId,String title,int sequence,int pageNo,int pageSize,int totalCount,int type,String productId,String contentId,String channelId,String serviceId) {
        super();
        this.videoId = videoId;
        this.title = title;
        this.sequence = sequence;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
        this.type=type;
        this.productId=productId;
        this.contentId=contentId;
        this.channelId=channelId;
        this.serviceId=serviceId;
    }

    //目录以"/"分隔，转为"~"分隔，最多保留五级
    public void setCategoryPath(String path) {
        String result = path.replace("~", "").replace("/", "~");
        String[] levels = result.split("~");
        if (levels.length > 5) {
            result = levels[0];
            for (int i = 1; i < 5; i++) {
                result = result + "~" + levels[i];
            }
        }
        categoryPath = result;
    }

    //子目录以"/"分隔，转为"~"分隔，最多保留五级
    public void setSubcategoryPath(String path) {
        String result = path.replace("~", "").replace("/", "~");
        String[] levels = result.split("~");
        if (levels.length > 5) {
            result = levels[0];
            for (int i = 1; i < 5; i++) {
                result = result + "~" + levels[i];
            }
        }
        subcategoryPath = result;
    }
}
