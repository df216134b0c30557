/*
 * Static helpers that format dates with SimpleDateFormat patterns, build a Date from epoch
 * milliseconds and measure elapsed milliseconds; CacheManager relies on millisSince for its expiry
 * checks.
 */
package com.elvitor.easylife.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间格式化工具类
 * 
 */
public class DateUtils {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 格式化当前时间
     * 
     * @param format
     *            时间格式
     * @return
     */
    public static String formatNow(String format) {
        Date date = new Date();
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe to share;
        // an invalid pattern throws IllegalArgumentException here.
        SimpleDateFormat formatDate = new SimpleDateFormat(format);
        String dateString = formatDate.format(date);
        return dateString;
    }

    /**
     * 格式化指定时间
     * 
     * @param date
     * @param format
     * @return
     */
    public static String format(Date date, String format) {
        String dateString = null;
        SimpleDateFormat formatDate = new SimpleDateFormat(format);
        try {
            // A null date makes format throw, which is caught, so the method returns null.
            dateString = formatDate.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * 转换long型日期为date
     * 
     * @param datelong
     * @return
     */
    public static Date toDate(long datelong) {
        try {
            Date dateValue = new Date(datelong);
            return dateValue;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 计算时间差 毫秒为单位
     * @param date
     * @return
     */
    public static long millisSince(Date date){
        Date now = new Date();
        // A null date counts as the epoch, so the result is the current epoch time; for a date
        // 1500 ms ago it is 1500.
        return now.getTime() - (date==null? 0L : date.getTime());
    }

}
