/*
 * Keeps the app language as an index in the private launcher preferences under language, and
 * applies it by changing the locale of the application's base resources. initLocale reads the
 * stored index and runs it back through switchLocale, which stores it again.
 */
package com.solrovio.solrovio.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * app语言设置工具
 */

public class LocaleUtils {

    /**
     * 初始化App语言
     * @param base
     */
    public static void initLocale(Application base) {
        int local_index = getLocaleIndex(base);
        switchLocale(base, local_index);
    }

    /**
     * 保存当前语言的索引
     * @param application
     * @param localeIndex
     */
    public static void saveLocale(Application application, int localeIndex) {

        SharedPreferences localeSharedPreferences = application.getSharedPreferences("launcher",Context.MODE_PRIVATE);
        Editor editor  = localeSharedPreferences.edit();
        editor.putInt("language",localeIndex);
        editor.apply();

    }

    /**
     * 获取当前语言的索引
     * @param application
     * @return
     */
    public static int getLocaleIndex(Application application) {

        SharedPreferences localeSharedPreferences = application.getSharedPreferences("launcher",Context.MODE_PRIVATE);
        // -1 when nothing was saved yet.
        return localeSharedPreferences.getInt("language", -1);

    }

    /**
     * 设置应用语言
     * @param application
     * @param i
     */
    public static void switchLocale(Application application, int i) {

        // Index 0 is English, 1 Spanish and 2 French; any other value, such as the default -1,
        // changes nothing but is still saved, so initLocale then leaves the current locale.
        switch (i) {
            case 0:

                switchLocale(application, Locale.ENGLISH);
                break;
            case 1:

                switchLocale(application, new Locale("es"));
                break;
            case 2:
                switchLocale(application, new Locale("fr"));
                break;
        }

        saveLocale(application,i);
    }

    public static void switchLocale(Application application, Locale lo) {
        Resources r = application.getBaseContext().getResources();
        Configuration cf = r.getConfiguration();
        DisplayMetrics dm = r.getDisplayMetrics();

        // Replaces the locale on the resources' configuration and applies it with the current
        // display metrics, so later string lookups through these resources use the new language.
        cf.locale = lo;
        r.updateConfiguration(cf, dm);
    }

    public static String getLocaleLanguage(Application application){
        // Returns the language code, for example "es" after index 1.
        return application.getBaseContext().getResources().getConfiguration().locale.getLanguage();
    }

}
