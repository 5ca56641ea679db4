package com.dralador.virtuallauncher.data.bean;

/**
 * Reply of kGetUpdate / kGetCWUpdate / apkUpdate: {"data":{"versionCode","versionNumber","apkUrl"}}.
 */
public class CheckUpdateBean {
    private UpdateBeanNew data;

    public UpdateBeanNew getData() {
        return data;
    }
}
