package com.dralador.tracker.provider;

/**
 * 对直播而言，上级信息提供类继承此接口即可。
 */
public interface ILiveInfoProvider extends IInfoProvider{

}
