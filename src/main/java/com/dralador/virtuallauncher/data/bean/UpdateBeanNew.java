/*
 * Describes one update with public fields for version, description, APK URL, type and package;
 * only the two version fields have getters.
 */
package com.dralador.virtuallauncher.data.bean;

/**
 * @Description:检查更新的新的数据模型
 */
public class UpdateBeanNew {
    public String versionCode;
    public String versionNumber;
    public String des;
    public String apkUrl;
    public int type;
    public String packageName;

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionNumber() {
        return versionNumber;
    }
}
