/*
 * Carries an integer event type plus an optional path and expiry string; each constructor leaves
 * the fields it does not take as null.
 */
package com.dralador.virtuallauncher.data.bean;

public class MessageEvent {
    public int type;
   public String path;
   public String expire_time;

    public MessageEvent(int type) {
        this.type = type;
    }

    public MessageEvent(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public MessageEvent(int type, String expire_time,String path) {
        this.type = type;
        this.expire_time = expire_time;
        this.path = path;
    }

}
