package com.dralador.tracker.entity;

import java.io.Serializable;

/**
 * What the rich-info lookup tells about the device's address: its IP, area, ISP and place.
 * GeographyProvider fills it and SettingPrefrenceUtil stores it serialized.
 */
public class IpStoreInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ip;
    private int areaId;
    private int ispId;
    private String city;
    private String isp;
    private String nationality;
    private String province;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public void setIspId(int ispId) {
        this.ispId = ispId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
