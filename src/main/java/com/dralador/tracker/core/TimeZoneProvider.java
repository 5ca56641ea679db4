/*
 * Returns the device's UTC offset in hours, e.g. -480 minutes gives 8; the int division truncates
 * before rounding.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.util.TrackerLog;

import java.util.Date;

/*
 * 功能：获取系统时区信息
 * 参数：无
 * 返回值：相对UTC的小时数
 */
public class TimeZoneProvider {

	public static int getUtcOffsetHours(){
		Date now = new Date();
		TrackerLog.info("Info", "now.getTimezoneOffset() = " + now.getTimezoneOffset());
		return Math.round(-now.getTimezoneOffset() / 60);
	}
}
