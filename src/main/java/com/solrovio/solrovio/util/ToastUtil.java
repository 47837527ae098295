package com.solrovio.solrovio.util;

import android.content.Context;

import com.sdsmdg.tastytoast.TastyToast;

/**
 * Toast 工具类
 */
public class ToastUtil {
    /**
     * 显示消息提示，信息状态
     *
     * @param context 上下文
     * @param message 消息
     */
    public static void showInfo(final Context context, final String message) {
        // The four methods differ only in the TastyToast type constant; all use the short
        // duration.
        TastyToast .makeText(context, message, TastyToast.LENGTH_SHORT, TastyToast.INFO);
    }


    /**
     * 成功状态
     * @param context 上下文
     * @param message 消息
     */
    public static void showSucess(final Context context, final String message) {
        TastyToast .makeText(context, message, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
    }


    /**
     * 错误状态
     * @param context 上下文
     * @param message 消息
     */
    public static void showError(final Context context, final String message) {
        TastyToast .makeText(context, message, TastyToast.LENGTH_SHORT, TastyToast.ERROR);
    }


    /**
     * 警告状态
     * @param context 上下文
     * @param message 消息
     */
    public static void showWarning(final Context context, final String message) {
        TastyToast .makeText(context, message, TastyToast.LENGTH_SHORT, TastyToast.WARNING);
    }


}
