/*
 * Holds a delay and a sequence as public strings with matching accessors; nothing parses or checks
 * them, so either may be null.
 */
package com.dralador.virtuallauncher.data.bean;

public class OperationConfigSubBean {
    public String delay;
    public String sequence;

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }
}
