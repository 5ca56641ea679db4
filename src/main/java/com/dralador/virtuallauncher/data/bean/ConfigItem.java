package com.dralador.virtuallauncher.data.bean;

/**
 * Reply of kGetConfig: {"data":{...}}. Saved whole as lastConfig.json and parsed again from there.
 */
public class ConfigItem {
    private DataItem data;

    public DataItem getData() {
        return data;
    }
}
