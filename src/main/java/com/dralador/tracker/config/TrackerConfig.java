/*
 * Process-wide static settings for the tracker: versions, report URLs, sampling rate, bounce
 * thresholds and send-interval values. Interval lookups go to one shared
 * GeneralDataSendingIntervalSettings that is built when the class loads. The sample rate setter
 * silently ignores values outside 0 to 1, while the bounce threshold setter throws for them.
 * isSampled hashes a user id into one of 1000 buckets and compares the bucket with the current
 * rate.
 */
package com.dralador.tracker.config;

import com.dralador.tracker.util.UniqueIDGenerator;

public class TrackerConfig {

    private static final int BUCKET_COUNT = 1000;
    public static String sdkVersion = "2.0.1.0";
    private static String apiVersion = "2.0.0.1";
    private static double sampleRate = 1.0;
    private static double minClipFraction = 0.2;
    private static double bounceThreshold = 0.2;
    private static int bounceTimeLimit = 60;
    private static String[] defaultUrls = new String[]{"http://tracker.example/t.gif"};
    private static String[] customUrls = null;

    //智能发送策略
    private static int defaultSendInterval = 30;  //发送数据的时间间隔，单位是秒
    private static int minSendInterval = 30;  //发送数据的最小时间间隔，单位是秒
    private static int sendIntervalStep = 5;  //发送数据的时间间隔步长，单位是秒
    //私有属性
    private static GeneralDataSendingIntervalSettings intervalSettings = new GeneralDataSendingIntervalSettings();

    public static int getDefaultSendInterval() {
        return defaultSendInterval;
    }

    public static int getMinSendInterval() {
        return minSendInterval;
    }


    public static String getApiVersion() {
        return apiVersion;
    }

    public static void setApiVersion(String value) {
        apiVersion = value;
    }

    public static void setCustomUrls(String[] customUrls) {
        TrackerConfig.customUrls = customUrls;
    }

    public static String[] getUrls() {
        // Custom URLs take over as soon as they are set to a non-null array. Setting them back to
        // null brings the default URL back.
        if (null == customUrls) return defaultUrls;
        else return customUrls;
    }

    public static GeneralDataSendingIntervalSettings getIntervalSettings() {
        return intervalSettings;
    }

    public static double getMaxInterval() {
        // 60 * 15 is 900 seconds, the largest ceiling in the interval table, so with the
        // constructor's table this returns 60.
        return getIntervalForDuration(60 * 15);
    }

    public static double getIntervalForDuration(int durationInSeconds) {
        // The int interval from the settings table is widened to double.
        return intervalSettings.getInterval(durationInSeconds);
    }

    public static double getBounceThreshold() {
        return bounceThreshold;
    }

    public static void setBounceThreshold(double value) throws Exception {
        // An out-of-range value throws and leaves the previous threshold in place.
        if (value < 0 || value > 1)
            throw new Exception("BounceThreshold must be between 0 and 1.");
        bounceThreshold = value;
    }

    public static int getBounceTimeLimit() {
        return bounceTimeLimit;
    }

    public static double getMinClipFraction() {
        return minClipFraction;
    }

    public static int getSendIntervalStep() {
        return sendIntervalStep;
    }

    public static double getSampleRate() {
        return sampleRate;
    }

    //THe sample rate should be between 0-1 inclusive.
    public static void setSampleRate(double value) {
        // Values outside 0 to 1, and NaN, fail this test and leave the rate unchanged.
        if (value >= 0 && value <= 1)
            sampleRate = value;
    }

    /**
     * A user id always lands in the same one of 1000 buckets, so the sampling decision is stable
     * for a given rate. At rate 0.25 buckets 0 to 249 are sampled, at 1.0 every bucket is, and at
     * 0 none is.
     */
    public static Boolean isSampled(String userId) {
        long hash = UniqueIDGenerator.decode(userId);
        // For example, a decoded hash of 1234567 lands in bucket 567. That user is sampled only
        // when sampleRate * 1000 exceeds 567, so a rate of 0.6 samples them and 0.5 does not.
        int bucketId = (int) (hash % BUCKET_COUNT);
        return bucketId < (sampleRate * BUCKET_COUNT);
    }

    public static void setLogLevel(int value) {
    }

    public static void setEventLevel(int value) {
    }

    //库运行中的参数定义
    public static long getIdleTimeout()
    {
        return 60;
    }

    public static double getIntervalSettingsB()
    {
        return 5;
    }
}
