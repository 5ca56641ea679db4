package com.dralador.tracker.entity;

//点播元数据实体，增加开始时间
public class VodMetaInfo extends MetaInfo {
    /**
     * Stays -1.0 until a caller assigns a start time.
     */
    public double startTime = -1.0;
    public VodMetaInfo(){
        super();
    }
}
