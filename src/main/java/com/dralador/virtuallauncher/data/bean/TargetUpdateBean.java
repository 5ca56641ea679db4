package com.dralador.virtuallauncher.data.bean;

/**
 * The target app of the config, sent as a JSON string in its apkUpdate field:
 * {appName,packageName,apkUrl,rebootStart}. rebootStart "1" lets the one-key screen start the target
 * (and its ad) during boot as well.
 */
public class TargetUpdateBean {
    private String appName;
    private String packageName;
    private String apkUrl;
    private String rebootStart;

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getRebootStart() {
        return rebootStart;
    }
}
