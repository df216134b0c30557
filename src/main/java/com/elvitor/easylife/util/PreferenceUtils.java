/*
 * Reads and writes typed values in one SharedPreferences file named by PREF_NAME, opened with mode
 * 0 (MODE_PRIVATE) on every call. Each put commits synchronously and returns whether the write
 * reached storage. Each short getter fixes its own default: null for strings, -1 for numbers,
 * false for getBoolean and true for getBooleanOrTrue.
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类
 */
public class PreferenceUtils {

    /**
     * SharedPreferences 文件名
     */
    public static String PREF_NAME = "xlstyle";

    /**
     * String
     */
    public static boolean putString(Context context, String key, String value) {
        // commit blocks until the write finishes, unlike apply, which is why a success flag can be
        // returned. PREF_NAME is a mutable static field, so changing it sends every later read and
        // write to a different file.
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static String getString(Context context, String key) {
        // Returns null when the key has never been stored.
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        return settings.getString(key, defValue);
    }


    /**
     * int
     */
    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static int getInt(Context context, String key) {
        // A stored -1 and a missing key both read as -1, so this method cannot tell them apart;
        // getLong and getFloat behave the same way.
        return getIntOrDefault(context, key, -1);
    }

    public static int getIntOrDefault(Context context, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        return settings.getInt(key, defValue);
    }


    /**
     * long
     */
    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static long getLong(Context context, String key) {
        return getLongOrDefault(context, key, -1L);
    }

    public static long getLongOrDefault(Context context, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        return settings.getLong(key, defValue);
    }


    /**
     * float
     */
    public static boolean putFloat(Context context, String key, float value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public static float getFloat(Context context, String key) {
        return getFloatOrDefault(context, key, -1f);
    }

    public static float getFloatOrDefault(Context context, String key, float defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        return settings.getFloat(key, defValue);
    }

    /**
     * boolean
     */
    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * A missing key reads as true here, unlike getBoolean.
     */
    public static boolean getBooleanOrTrue(Context context, String key) {
        return getBooleanOrDefault(context, key, true);
    }
    /**
     * Performs the same write as putBoolean.
     */
    public static boolean putBooleanValue(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
    public static boolean getBoolean(Context context, String key) {
        return getBooleanOrDefault(context, key, false);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds another type, for example a
     * value written by putInt.
     */
    public static boolean getBooleanOrDefault(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
        return settings.getBoolean(key, defValue);
    }


}
