package com.dralador.virtuallauncher.data.bean;

/**
 * Reply of kOperationConfig: {"statusCode":"200","data":{"parameter":"<JSON string>"}}. The
 * parameter string is saved as operationconfig.json and read back as an OperationConfigSubBean.
 */
public class OperationConfigBean {
    public String statusCode;
    public Data data;

    public static class Data {
        private String parameter;

        public String getParameter() {
            return parameter;
        }
    }
}
