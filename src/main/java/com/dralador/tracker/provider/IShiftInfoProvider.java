/*
 * Adds a shift time, as a Date, to the duration and start offset contract.
 */
package com.dralador.tracker.provider;

import java.util.Date;

/**
 * 对时移而言，上级信息提供类继承此接口即可。
 */
public interface IShiftInfoProvider extends IInfoProvider {
    public Date getShiftTime();
}
