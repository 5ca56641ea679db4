/*
 * Base metadata handed to Play.endPreparing. index and count start at 0 and flag starts true, and
 * each changes only through its setter.
 */
package com.dralador.tracker.entity;

public class MetaInfo {

    private int index;
    private Boolean flag;
    private int count;
    public MetaInfo() {
        super();
        index=0;
        flag=true;
        count=0;
    }
    public  Boolean getFlag() {
        return flag;
    }
    public void setFlag(Boolean flag) {
        this.flag = flag;
    }


    public void setIndex(int value) {
        index = value;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }
}
