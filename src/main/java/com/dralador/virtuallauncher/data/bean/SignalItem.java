package com.dralador.virtuallauncher.data.bean;

import java.util.List;

/**
 * How a brand's HDMI input is opened: an intent with action aname and/or component pname/cname,
 * extras para (type "3" takes its Bundle from bpara), fnt for a new task, and type "0" broadcast,
 * "1" foreground service, "2" activity.
 */
public class SignalItem {
    private String aname;
    private String pname;
    private String cname;
    private Boolean fnt;
    private String type;
    private List<PData> para;
    private List<PData> bpara;

    public String getAname() {
        return aname;
    }

    public String getPname() {
        return pname;
    }

    public String getCname() {
        return cname;
    }

    public Boolean getFnt() {
        return fnt;
    }

    public String getType() {
        return type;
    }

    public List<PData> getPara() {
        return para;
    }

    public List<PData> getBpara() {
        return bpara;
    }

    /**
     * One extra: type "0" int, "1" string, "2" boolean, "3" bundle.
     */
    public static class PData {
        private String key;
        private String value;
        private String type;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }
    }
}
