package com.dralador.virtuallauncher.data.bean;

/**
 * Reply of getEwm: {"statusCode":"200","data":{"url"}}; the url is shown as a QR code.
 */
public class EwmBean {
    private String statusCode;
    private Data data;

    public String getStatusCode() {
        return statusCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
