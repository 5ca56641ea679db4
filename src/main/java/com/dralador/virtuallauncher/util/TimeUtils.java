/*
 * Turns the system clock, shifted back by the App instance's timeCheck offset, into date and time
 * strings, and converts between millisecond counts, formatted strings and timestamps. The getNow*,
 * getBackTime and isEffectiveDate methods subtract timeCheck from the current time, while the set*
 * and getDateToString methods format exactly the epoch value they are given. resetTimeStyle and
 * resetTimeStyle1 parse through getStringToDate and reformat through getDateToString. Each call
 * builds its own SimpleDateFormat, so the methods hold no shared formatter state.
 */
package com.dralador.virtuallauncher.util;

import com.dralador.virtuallauncher.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * 获取当前日期
     */
    public static String getNowDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // Subtracting timeCheck corrects the device clock; a positive offset moves the reported
        // date earlier.
        Date curDate = new Date(System.currentTimeMillis() - App.getInstance().timeCheck);
        return formatter.format(curDate);
    }
    /**
     * 获取指定毫秒数之前的日期,yyyy-MM-dd
     */
    public static String getNowDate2(long ago) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // The ago value is subtracted on top of timeCheck, so ago = 86400000 returns the previous
        // day's date.
        Date curDate = new Date(System.currentTimeMillis() - ago - App.getInstance().timeCheck);
        return formatter.format(curDate);
    }
    /**
     * The timeCheck offset is not applied; the given epoch value is formatted in the default time
     * zone.
     */
    public static String setNowDate(long time){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date(time);
        return formatter.format(curDate);
    }

    /**
     * 获取当前时间,24小时制，HHmmss,精确到秒
     */
    public static String getNowTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
        Date curDate = new Date(System.currentTimeMillis() - App.getInstance().timeCheck);
        return formatter.format(curDate);
    }

    /**
     * 获取当前时间,HH:mm:ss,精确到秒
     */
    public static String getNowSpTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis() - App.getInstance().timeCheck);
        return formatter.format(curDate);
    }
    /**
     * 获取当前时间,HH:mm,精确到分
     */
    public static String getNowSpTime2() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date curDate = new Date(System.currentTimeMillis() - App.getInstance().timeCheck);
        return formatter.format(curDate);
    }
    /**
     * 获取当前时间-2小时,HH:mm:ss,精确到秒
     */
    public static String getBackTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // 2 * 60 * 60 * 1000 = 7200000 ms, so at 01:30:00 this returns 23:30:00 of the previous
        // day.
        Date curDate = new Date(System.currentTimeMillis() - (2 * 60 * 60 * 1000) - App.getInstance().timeCheck);
        return formatter.format(curDate);
    }

    /**
     * Like setTime2, this formats the given epoch value without the timeCheck offset.
     */
    public static String setTime(long time){
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
        Date curDate = new Date(time);
        return formatter.format(curDate);
    }
    public static String setTime2(long time){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(time);
        return formatter.format(curDate);
    }

    /**
     * 由传入的毫秒数转为时分秒
     */
    public static String formatTime(long ms) {
        // Whole days are removed before the hours are taken, and only hours, minutes and seconds
        // are returned. For ms = 3723004 this gives day 0, hour 1, minute 2, second 3 and
        // "010203"; for 90000000 ms (25 hours) it gives "010000".
        long ss = 1000;
        long mi = ss * 60;
        long hh = mi * 60;
        long dd = hh * 24;
        long day = ms / dd;
        long hour = (ms - day * dd) / hh;
        long minute = (ms - day * dd - hour * hh) / mi;
        long second = (ms - day * dd - hour * hh - minute * mi) / ss;
        long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;
        String strDay = day < 10 ? "0" + day : "" + day; //天
        String strHour = hour < 10 ? "0" + hour : "" + hour;//小时
        String strMinute = minute < 10 ? "0" + minute : "" + minute;//分钟
        String strSecond = second < 10 ? "0" + second : "" + second;//秒
        String strMilliSecond = milliSecond < 10 ? "0" + milliSecond : "" + milliSecond;//毫秒
        strMilliSecond = milliSecond < 100 ? "0" + strMilliSecond : "" + strMilliSecond;
        return strHour + strMinute + strSecond;
    }

    /**
     * 由传入的毫秒数转为时分秒
     */
    public static String formatSpTime(long ms) {
        // Reducing modulo 86400000 wraps the value into one day, so 90061000 becomes 3661000,
        // which gives "01:01:01".
        ms = ms % (24 * 3600 * 1000);//24小时制
        long ss = 1000;
        long mi = ss * 60;
        long hh = mi * 60;
        long hour = (ms / hh);
        long minute = (ms - hour * hh) / mi;
        long second = (ms - hour * hh - minute * mi) / ss;
        String strHour = hour < 10 ? "0" + hour : "" + hour;//小时
        String strMinute = minute < 10 ? "0" + minute : "" + minute;//分钟
        String strSecond = second < 10 ? "0" + second : "" + second;//秒
        return strHour + ":" + strMinute + ":" + strSecond;
    }

    /**
     * 时间格式转换(yyyy-MM-dd HH:mm:ss→yyyyMMddHHmmss)
     *
     */
    public static String resetTimeStyle(String time) {
        // The conversion round-trips through epoch milliseconds; an unparsable input produces the
        // current time, because getStringToDate falls back to it.
        Date date = new Date(getStringToDate(time, "yyyy-MM-dd HH:mm:ss"));
        return getDateToString(date.getTime(), "yyyyMMddHHmmss");
    }

    /**
     * 时间格式转换(yyyy-MM-dd HH:mm:ss→HHmmss)
     */
    public static String resetTimeStyle1(String time) {
        Date date = new Date(getStringToDate(time, "yyyy-MM-dd HH:mm:ss"));
        return getDateToString(date.getTime(), "HHmmss");
    }

    /**
     * 根据时间戳和日期格式进行转换
     *
     * @return 日期
     */
    public static String getDateToString(long time, String dateStyle) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat(dateStyle);
        return sf.format(d);
    }

    /**
     * 根据时间和日期格式进行转换
     *
     * @return 时间戳
     */
    public static long getStringToDate(String time, String dateStyle) {
        SimpleDateFormat sf = new SimpleDateFormat(dateStyle);
        // Seeding with the current time means a ParseException returns the current time rather
        // than failing.
        Date date = new Date();
        try {
            date = sf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * 日期格式字符串转换成时间戳
     *
     * @return 时间戳
     */
    public static long date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Any failure, including a null string or a bad pattern, is caught and produces 0.
            return sdf.parse(date_str).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 0:等于设置时间
     * 1:在设置时间段中
     * 2:超出设置时间
     */
    public static int isEffectiveDate(String mDataStart, String mDateStop){
        // Returns 0 when the current minute equals the start, 1 when it equals the stop or lies
        // strictly between them, and 2 otherwise or when either bound fails to parse. All three
        // values are parsed as "HH:mm" on the same base day, so only the minute of the day is
        // compared; for a start of 22:00 and a stop of 06:00, only the two exact endpoints avoid
        // returning 2.
        Date nowTime = null;
        Date beginTime = null;
        Date endTime = null;
        try {
            // Formatting and then reparsing as "HH:mm" drops the seconds and the date, which lets
            // the equality checks below match for the whole minute.
            nowTime = new SimpleDateFormat("HH:mm").parse(new SimpleDateFormat("HH:mm").format(System.currentTimeMillis()- App.getInstance().timeCheck));
            beginTime = new SimpleDateFormat("HH:mm").parse(mDataStart);
            endTime = new SimpleDateFormat("HH:mm").parse(mDateStop);
        } catch (ParseException e) {
            return 2; //超出设置时间
        }
        if(nowTime.getTime() == beginTime.getTime()) {
            return 0; //等于设置时间
        }else if(nowTime.getTime() == endTime.getTime()) {
            return 1; //等于设置时间
        }

        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(beginTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        if (date.after(begin) && date.before(end)) {
            return 1; //在设置时间段中
        } else {
            return 2; //超出设置时间
        }
    }

}
