/*
 * Reads and writes typed values in one private preferences file, prefs_data, choosing the typed
 * accessor from the runtime type of the value or default given. Writes go through apply, which
 * updates the in-memory copy at once and saves to disk in the background, so a get right after put
 * sees the new value.
 */
package com.hikvision.vt.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 封装
 */
public class SharedPrefs {

    /**
     * SP文件名
     */
    private static final String PREFS_NAME = "prefs_data";

    /**
     * 删除SharedPreferences
     *
     * @param context context
     * @param key     键
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        // Removing a key that is not present leaves the stored data unchanged.
        editor.apply();
    }

    /**
     * 保存数据到SharedPreferences
     *
     * @param context context
     * @param key     键
     * @param value   值, 目前支持string,int,boolean,long,float的保存
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is saved as its toString text, so it reads back only as a String and
            // never as its own type.
            editor.putString(key, value.toString());
        }

        editor.apply();
    }

    /**
     * 从SharedPreferences获取数据
     *
     * @param context      context
     * @param key          键
     * @param defaultValue 默认值, 目前支持string,int,boolean,long,float的取回
     * @return 结果值
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The default's type picks the getter, so reading a key stored as another type throws
        // ClassCastException from SharedPreferences, as get(ctx, "user", 0) would on a string
        // value.
        if (defaultValue instanceof String) {
            return sharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        }

        // A null default or one of another type returns null even when the key exists.
        return null;
    }

    /**
     * 判断某个键在SharedPreferences是否存在
     *
     * @param context context
     * @param key     键
     * @return 存在与否
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }

}
