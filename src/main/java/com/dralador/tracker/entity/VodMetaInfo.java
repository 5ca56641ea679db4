package com.dralador.tracker.entity;

//点播元数据实体，增加总时长
public class VodMetaInfo extends MetaInfo {
    /**
     * Stays -1.0 until a caller assigns the duration in seconds.
     */
    public double duration = -1.0;
    public VodMetaInfo(){
        super();
    }
}
