package com.dralador.virtuallauncher.data.bean;

/**
 * Reply of getEwmResult: {"statusCode":"200","data":{"status":"1","sn":"R103…"}}; status "1" means
 * the QR code has been bound to the SN.
 */
public class EwmResultBean {
    private String statusCode;
    private Data data;

    public String getStatusCode() {
        return statusCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String status;
        private String sn;

        public String getStatus() {
            return status;
        }

        public String getSn() {
            return sn;
        }
    }
}
