/*
 * Wraps android.util.Log with a static minimum level and an optional caller location appended to
 * each message. Methods without a tag take one from the calling class's source file name by
 * walking the stack, so they must be called straight from the code being logged.
 */
package com.hikvision.vt.util;

import android.util.Log;

/**
 * Debug Log类
 */
public class Logger {

    /**
     * 日志级别
     */
    private static int level = Log.ERROR;

    /**
     * 日志是否输出详细信息: 调用位置
     */
    private static boolean verbose = false;

    /**
     * 错误日志
     *
     * @param msg 消息
     */
    public static void error(String msg) {
        // With level at Log.ERROR, which is above WARN, INFO and DEBUG, only error() prints; warn,
        // info and debug are dropped until level is lowered.
        if (level <= Log.ERROR) {
            Log.e(getCallerTag(), decorate(msg, verbose));
        }
    }

    /**
     * 警告日志
     *
     * @param tag TAG
     * @param msg 消息
     */
    public static void warn(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, decorate(msg, verbose));
        }
    }

    /**
     * 警告日志
     *
     * @param msg 消息
     */
    public static void warn(String msg) {
        if (level <= Log.WARN) {
            Log.w(getCallerTag(), decorate(msg, verbose));
        }
    }

    /**
     * Info日志
     *
     * @param msg 消息
     */
    public static void info(String msg) {
        if (level <= Log.INFO) {
            Log.i(getCallerTag(), decorate(msg, verbose));
        }
    }

    /**
     * Debug日志
     *
     * @param msg 消息
     */
    public static void debug(String msg) {
        if (level <= Log.DEBUG) {
            Log.d(getCallerTag(), decorate(msg, verbose));
        }
    }

    /**
     * Debug日志
     *
     * @param tag TAG
     * @param msg 消息
     */
    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, decorate(msg, verbose));
        }
    }

    /**
     * 日志信息加工
     *
     * @param msg     信息
     * @param verbose 是否显示调用位置信息
     * @return 加工后信息
     */
    private static String decorate(String msg, boolean verbose) {
        String tmp = msg;

        // The parameter shadows the static flag; every caller passes that flag in.
        if (verbose) {
            tmp = " >>> " + msg + getCallerLocation();
        }

        return tmp;
    }

    /**
     * 获取调用者文件位置
     *
     * @return 类名,方法名,文件名,调用行号
     */
    private static String getCallerLocation() {
        StackTraceElement[] elements = new Exception().getStackTrace();
        // Index 3 is the logged code: 0 is this method, 1 is decorate, and 2 is the public log
        // method that called decorate.
        StackTraceElement element = elements[3];
        String className = element.getClassName();
        String methodName = element.getMethodName();
        String fileName = element.getFileName();
        int lineNumber = element.getLineNumber();

        return "\n\tat " + className
                + "." + methodName
                + "(" + fileName
                + ":" + lineNumber + ")";
    }

    /**
     * 取调用者的TAG
     *
     * @return 调用者TAG
     */
    private static String getCallerTag() {
        StackTraceElement[] elements = new Exception().getStackTrace();
        // Index 2 is the logged code, after this method and the public log method; a file named
        // CountdownTimer.java gives the tag CountdownTimer.
        StackTraceElement element = elements[2];
        String fileName = element.getFileName();
        int dotIndex = fileName.lastIndexOf(".");
        String tag = fileName.substring(0, dotIndex);

        return tag;
    }

}
