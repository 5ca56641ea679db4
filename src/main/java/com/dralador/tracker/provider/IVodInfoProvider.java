/*
 * Adds the current playback position to the duration and start offset contract.
 */
package com.dralador.tracker.provider;

/**
 * 对点播而言，上级信息提供类继承此接口即可。
 */
public interface IVodInfoProvider extends IInfoProvider{
    public double getPosition();
}
