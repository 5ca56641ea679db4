/*
 * Collects shared constants in an interface, whose fields are implicitly public static final. They
 * are string keys for passing values, two base addresses, and integer codes whose values equal the
 * numbers in their names.
 */
package com.dralador.virtuallauncher.util;

public interface Consts {

    /**
     * Compile-time constants like these are copied into the classes that use them, so changing a
     * value means rebuilding those classes too.
     */
    int REQUEST_CODE_996 = 996;
    /** 节目所属栏目名称 */
    String PROGRAM_CHANNEL_NAME_KEY = "program_element_channel_name";
    /**开始时间*/
    String PROGRAM_START_TIME_KEY = "program_element_start_time";
    /**结束时间*/
    String PROGRAM_END_TIME_KEY = "program_element_end_time";
    /**
     * Every key string in this interface is distinct, so values stored under different keys here
     * cannot overwrite each other in one map or bundle.
     */
    String SXK_CLASSIFY_ID_KEY = "sxk_classify_id";
    String SXK_SCHEDULE_ID_KEY = "sxk_schedule_id";
    String USER_INFO_KEY = "user_info";
    String USER_OPEN_ID_KEY = "user_open_id";
    String IS_MOBILE_LOGIN_KEY = "is_mobile_login";
    String IS_RENEW_KEY = "is_renew";
    int CODE_300 = 300;
    /** 此应用是否第一次安装使用*/
    String IS_FIRST_KEY = "is_first";

    String ID_KEY = "id";

    /**
     * Both base addresses end with a slash, so a relative path can be appended directly without
     * adding another one.
     */
    String BASE_URL_KDTV = "https://api.example/";

    String NACOS_URL = "http://nacos.example/";

    int CODE_2001 = 2001;
    int CODE_2002 = 2002;
    int CODE_2003 = 2003;
    int CODE_2004 = 2004;

    int CODE_3000 = 3000;
    int CODE_3001 = 3001;
    int CODE_3002 = 3002;
    int CODE_3003 = 3003;
    int CODE_3004 = 3004;
    int CODE_3005 = 3005;
    int CODE_3006 = 3006;

    String VIDEO_URL_KEY = "video_url";

    int CODE_1001 = 1001;
    int CODE_1005 = 1005;
    int CODE_1007 = 1007;
    int CODE_1002 = 1002;
    int CODE_1003 = 1003;
    int CODE_1004 = 1004;
    int CODE_1008 = 1008;
    int CODE_1009 = 1009;
    int CODE_1010 = 1010;
    int CODE_1011 = 1011;
    int CODE_1012 = 1012;
    int CODE_1013 = 1013;
    int CODE_1014 = 1014;
    String VIDEO_TITLE_KEY = "video_title";
    /**
     * The screen type codes (1 and 2) and the video type codes (3 and 4) do not overlap, so a
     * stored code alone shows which group it belongs to.
     */
    String SCREEN_TYPE_KEY = "screen_type";

    /**      全屏放映     */
    int CODE_1 = 1;
    /**      窗口缩放   */
    int CODE_2 = 2;

    String VIDEO_TYPE_KEY= "video_type";

    /**       直播  */
    int CODE_3 = 3;
    /**    点播   */
    int CODE_4 = 4;

    String TRACKER_TIME_KEY = "tracker_time";

    String PROGRAM_ELEMENT_ID_KEY = "program_element_id";
    String PROGRAM_ELEMENT_CHANNEL_ID_KEY = "program_element_channel_id";
    String PROGRAM_ELEMENT_NAME_KEY = "program_element_name";
    String PROGRAM_ELEMENT_LIVE_ID_KEY = "program_element_live_id";
    String PROGRAM_ELEMENT_PARENT_ID_KEY = "program_element_parent_id";
    String PROGRAM_ELEMENT_TYPE_KEY = "program_element_type";
    String PROGRAM_ELEMENT_URL_KEY = "program_element_url";

    String IMG_URL_KEY = "img_url";
    String PLAY_ID_KEY = "play_id";
    String PLAY_NAME_KEY = "play_name";
    String PLAY_CHANNEL_ID_KEY = "play_channelId";
    String PLAY_URL_KEY = "play_url";
    String IS_RECOMMEND_KEY = "is_recommend";
    String SHOW_TOAST_KEY = "show_toast";

    String MAINACTIVITY_EXIST_KEY = "mainactivity_exist";

    String SHOW_AD_KEY = "show_ad";

    String SHOW_TOKEN_FAILED_TOAST_KEY = "show_token_failed_toast";
}
