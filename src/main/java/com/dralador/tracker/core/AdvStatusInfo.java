/*
 * Plain mutable holder for an ad's id, its video and a completion flag.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.entity.VideoInfo;

public class AdvStatusInfo {
    public String advId=null;
    public VideoInfo video=null;
    public Boolean completed=false;
}
