/*
 * Holds one tracked event: three keys, a sequence number, an optional playback position, a send
 * count and a time. The constructors pass the keys through normalize. matches decides whether two
 * records stand for the same event by comparing keys, sequence number and type.
 */
package com.dralador.tracker.entity;

import java.util.Date;

//事件信息参数实体
public class ActionInfo {
    private String firstKey;
    private String secondKey;
    private String thirdKey;
    private int sequenceNo;
    private long position;
    private int sendCount;
    private Date time;
    private int type;
    public int getType() {
       return type;
    }

    //构造函数初始化
    public ActionInfo(String firstKey, String secondKey, String thirdKey, int sequenceNo) {
        this.firstKey = normalize(firstKey);
        this.secondKey = normalize(secondKey);
        this.thirdKey = normalize(thirdKey);
        this.sequenceNo = sequenceNo;
        this.position = 0;
        this.sendCount = 1;
        this.type = 0;
    }

    /**
     * Type 1 marks an event carrying a playback position, so matches never pairs it with a type-0
     * record that has the same keys.
     */
    public ActionInfo(String firstKey, String secondKey, String thirdKey, int sequenceNo,long position) {
        this.firstKey = normalize(firstKey);
        this.secondKey =  normalize(secondKey);
        this.thirdKey =  normalize(thirdKey);
        this.sequenceNo = sequenceNo;
        this.position = position;
        this.sendCount = 1;
        this.type = 1;
    }

    //事件自定义ID1
    public String getFirstKey() {
        return firstKey;
    }

    /**
     * The key setters store the value as given, without passing it through normalize.
     */
    public void setFirstKey(String firstKey) {
        this.firstKey = firstKey;
    }

    //事件自定义ID2
    public String getSecondKey() {
        return secondKey;
    }

    public void setSecondKey(String secondKey) {
        this.secondKey = secondKey;
    }

    //事件自定义ID3
    public String getThirdKey() {
        return thirdKey;
    }

    public void setThirdKey(String thirdKey) {
        this.thirdKey = thirdKey;
    }

    //事件编号
    public int getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    //播放位置
    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    //事件发送量
    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    //事件时间
    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }


    //一致性匹配
    public boolean matches(ActionInfo info) {
        return firstKey.equals(info.getFirstKey())
                        && secondKey.equals(info.getSecondKey())
                        && thirdKey.equals(info.getThirdKey())
                        && sequenceNo == info.getSequenceNo()
                        && type == info.getType();
    }

    //波浪号和叹号替换为连字符
    private String normalize(String value){
        return value.replace("~", "-").replace("!", "-");
    }
}
