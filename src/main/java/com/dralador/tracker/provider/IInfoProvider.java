/*
 * Contract through which a player supplies duration and start offset for reporting.
 */
package com.dralador.tracker.provider;

/**
 * 上报所需要的信息接口类
 * 提供duration和startOffson，该值应该
 * 由播放器直接提供。
 */
public interface IInfoProvider {
    public double getDuration();
    public double getStartOffset();
}
