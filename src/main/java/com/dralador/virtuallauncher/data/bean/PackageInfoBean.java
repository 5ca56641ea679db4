package com.dralador.virtuallauncher.data.bean;

/**
 * One app (or the HDMI entry) offered as the one-key target, with its checked and focused marks.
 */
public class PackageInfoBean {
    private String appName;
    private String packageName;
    private boolean checked;
    private boolean focuse;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setFocuse(boolean focuse) {
        this.focuse = focuse;
    }
}
