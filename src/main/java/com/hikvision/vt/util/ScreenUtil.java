/*
 * Looks up the platform's status_bar_height dimension by name and returns it in pixels.
 * getIdentifier gives 0 when no such resource exists, and that case returns 0.
 */
package com.hikvision.vt.util;

import android.content.Context;

/**
 * 屏幕工具类
 */
public class ScreenUtil {

    /**
     * 获取状态栏高度
     *
     * @param context context
     * @return 状态栏高度, 没有时为0
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
