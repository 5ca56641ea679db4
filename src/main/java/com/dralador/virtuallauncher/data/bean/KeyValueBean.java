/*
 * Holds the kGetKeyValue reply; the field keeps the JSON key's exact spelling, KEYVALUE, so the
 * names match.
 */
package com.dralador.virtuallauncher.data.bean;

/**
 * Reply of kGetKeyValue: {"data":{"KEYVALUE":"<image url>"}}.
 */
public class KeyValueBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String KEYVALUE;

        public String getKEYVALUE() {
            return KEYVALUE;
        }
    }
}
