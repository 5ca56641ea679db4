/*
 * Holds a channel name, three plain string values and two nested update records, each reached
 * through getters and setters that do no checking, so any field stays null until it is set. Both
 * update records share one inner type that keeps a version code, download URL, type, description
 * and version number, all as strings.
 */
package com.dralador.virtuallauncher.data.bean;

public class DataItem {
    private String channelName;
    private updateData dongler;
    private updateData remoteControl;
    private String ad;
    private String apkUpdate;
    private String choose;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public DataItem.updateData getDongler() {
        return dongler;
    }

    public void setDongler(DataItem.updateData dongler) {
        this.dongler = dongler;
    }

    public DataItem.updateData getRemoteControl() {
        return remoteControl;
    }

    public void setRemoteControl(DataItem.updateData remoteControl) {
        this.remoteControl = remoteControl;
    }

    public String getAd() {
        return ad;
    }

    public void setAd(String ad) {
        this.ad = ad;
    }

    public String getApkUpdate() {
        return apkUpdate;
    }

    public void setApkUpdate(String apkUpdate) {
        this.apkUpdate = apkUpdate;
    }

    /**
     * This getter and setter pair reads and writes the field choose, so code that needs choose
     * must go through getTobc and setTobc.
     */
    public String getTobc() {
        return choose;
    }

    public void setTobc(String choose) {
        this.choose = choose;
    }


    /**
     * updateData is a non-static inner class, so building one directly needs an enclosing
     * DataItem, as in outer.new updateData().
     */
    public class updateData {
        /**
         * Version code and version number are kept as strings, so any numeric comparison needs the
         * caller to parse them first.
         */
        private String versionCode;
        private String downloadUrl;
        private String type;
        private String des;
        private String versionNumber;

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDes() {
            return des;
        }

        public void setDes(String des) {
            this.des = des;
        }

        public String getVersionNumber() {
            return versionNumber;
        }

        public void setVersionNumber(String versionNumber) {
            this.versionNumber = versionNumber;
        }
    }
}
