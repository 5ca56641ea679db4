package com.dralador.tracker.core;

import com.dralador.tracker.entity.IpStoreInfo;

/**
 * These strings are the field names sent in tracking requests, so changing one changes what the
 * server receives. Keep them distinct from each other.
 */
public class Constants {
    /*
     * QUERY参数说明
     */
    public static final String KEY_RS = "rs";     //回源上报字段:请求内容三级目录
    public static final String KEY_RSS = "rss";   //回源上报字段:访问来源的三级目录代表的实例化对象列表，逗号分隔
    public static final String KEY_RF = "rf";     //回源上报字段,修复起始时间
    public static final String KEY_CR = "cr";     //回源上报字段,客户端视频实时播放的视频下标
    public static final String KEY_VD = "vd";     //回源上报字段,当前视频的总时长
    public static final String KEY_ON = "on";     //回源上报字段,自增加的随机数，视频播放期间唯一
    public static final String KEY_N = "n";      //回源上报字段,应用名
    public static final String KEY_CH = "ch";    //回源上报字段,频道标识
    public static final String KEY_WCH = "wch";  //回源上报字段,有权限使用频道标识
    /**
     * Like KEY_E, KEY_FO, KEY_SP, KEY_SR, KEY_SN and the keys from KEY_VR on, this has no
     * description. The string itself is the contract.
     */
    public static final String KEY_TG = "tg";
    public static final String KEY_U = "u";      //回源上报字段,Uri
    public static final String KEY_ED = "ed";    //回源上报字段,客户端视频当前播放时间
    public static final String KEY_D = "d";      //回源上报字段,当前视频在系统中的标识
    public static final String KEY_FR = "fr";    //回源上报字段,视频分辨率
    public static final String KEY_CDN = "cdn";  //回源上报字段,CDN
    public static final String KEY_R = "r";      //回源上报字段,回源ip
    public static final String KEY_AF = "af";    //回源上报字段,应用前台与后台标志
    public static final String KEY_PF = "pf";    //回源上报字段,平台标志
    public static final String KEY_AC = "ac";    //回源上报字段,访问英文代码
    public static final String KEY_OS = "os";    //回源上报字段,操作系统代码
    public static final String KEY_TZ = "tz";    //回源上报字段,时区
    public static final String KEY_GE = "ge";    //回源上报字段,经纬度
    public static final String KEY_BS = "bs";    //回源上报字段,媒资系统类型
    public static final String KEY_PU = "pu";    //回源上报字段,用户参数
    public static final String KEY_O = "o";      //回源上报字段,机构
    public static final String KEY_T = "t";      //回源上报字段,时间
    public static final String KEY_VOPL = "vopl"; //Video Offset between Player and Logic
    public static final String KEY_PP = "pp";     //Player Position

    public static final String KEY_E = "e";
    public static final String KEY_FO = "fo";

    /**
     * ipStore and ipStoreVersion are mutable statics shared by the whole process. They stay null
     * until something assigns them.
     */
    public static IpStoreInfo ipStore;
    //数据存储版本
    public static String ipStoreVersion;

    // 统计全景播放器和播放逻辑层播放offset偏移的信息标识
    //Startup Video Player Logic
    public static final String KEY_SVPL = "svpl";
    // Begin Video Player Logic
    public static final String KEY_BVPL = "bvpl";
    // Lasting Video Player Logic
    public static final String KEY_LVPL = "lvpl";
    // pause or stop Video Player Logic
    public static final String KEY_SFPL = "sfpl";
    // Advertising Player Logic
    public static final String KEY_ADPL = "adpl";

    public static final String KEY_GSVE = "gsve";   //播放器版本号
    public static final String KEY_GSCM = "gscm";   //包名

    /*
     * QUERY参数说明结束
     */

    /**
     * POST日志时传输的属性
     */
    public static final String KEY_VP = "vp";    //POST日志参数:客户端或者平台定义的视频内部id

    public static final String KEY_SP = "sp";
    public static final String KEY_SR = "sr";
    public static final String KEY_SN = "sn";
    public static final String KEY_V = "v";      //POST日志参数:videor 播放器中的播放id
    public static final String KEY_P = "p";      //POST日志参数:platform 平台名称
    public static final String KEY_PC = "pc";    //POST日志参数:player 播放器标识
    public static final String KEY_L = "l";      //POST日志参数:location 用户所在位置
    public static final String KEY_F = "f";      //POST日志参数:日志传递的工具标识
    public static final String KEY_B = "b";      //POST日志参数:用户使用的浏览器
    public static final String KEY_S = "s";      //POST日志参数:session 一次端内日志周期标识
    /**
     * This is a separate wire key from KEY_S, "ss" rather than "s", even though both comments read
     * the same.
     */
    public static final String KEY_SS = "ss";    //POST日志参数:session 一次端内日志周期标识
    public static final String KEY_FL = "fl";    //POST日志参数:最终日志上传的工具程序
    public static final String KEY_PT = "pt";    //POST日志参数:playType视频类型, buildInVideo/liveChannel/liveProgram/vod/voting等
    public static final String KEY_CV = "cv";     //POST日志参数:标识目前日志的版本信息
    public static final String KEY_VR = "vr";
    public static final String KEY_AT = "at";
    public static final String KEY_ADC = "adc";
    public static final String KEY_BA = "ba";
    public static final String KEY_AB = "ab";
}
