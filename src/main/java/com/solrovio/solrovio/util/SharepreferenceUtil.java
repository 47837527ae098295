/*
 * Static helpers over one SharedPreferences file named after the package plus _preferences, the
 * same name Android's default preference file uses. Values are written by their runtime type and
 * read back by the type of the default, so the default picks both the getter and the fallback. All
 * writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.solrovio.solrovio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 首选项管理
 */

public class SharepreferenceUtil {

    public static void  putAndApply( Context context, String key , Object object) {

        SharedPreferences.Editor editor =  context.getSharedPreferences(getSpName(context),Context.MODE_PRIVATE).edit();
       // Types other than String, Integer, Float, Long and Boolean are stored as their toString
       // text, so a Double comes back only as a String; a null object throws at toString.
       if (object instanceof String){
           editor.putString(key,(String)object);
       }else if (object instanceof  Integer){
           editor.putInt(key,(Integer)object);
       }else if (object instanceof Float){
           editor.putFloat(key,(Float)object);
       }else if (object instanceof Long){
           editor.putLong(key,(Long) object);
       }else if (object instanceof Boolean){
           editor.putBoolean(key,(Boolean)object);
       }else {
           editor.putString(key,object.toString());
       }

       editor.apply();
    }

    public static Object get( Context context, String key ,Object defaultObject) {

        SharedPreferences sharedPreferences  =  context.getSharedPreferences(getSpName(context),Context.MODE_PRIVATE);

        // The default must be non-null and of the stored type: a stored String read with an
        // Integer default throws ClassCastException, and a null or Double default returns null
        // without reading.
        if (defaultObject instanceof String){
            return  sharedPreferences.getString(key,(String)defaultObject);
        }else if (defaultObject instanceof  Integer){
            return  sharedPreferences.getInt(key,(Integer)defaultObject);

        }else if (defaultObject instanceof Boolean){
            return  sharedPreferences.getBoolean(key,(Boolean)defaultObject);
        }else if (defaultObject instanceof Float){
            return  sharedPreferences.getFloat(key,(Float)defaultObject);
        }else if (defaultObject instanceof Long){
            return sharedPreferences.getLong(key,(Long)defaultObject);
        }

        return null;
    }


    public static void remove(Context context, String key) {
        SharedPreferences.Editor sp = context.getSharedPreferences(getSpName(context), Context.MODE_PRIVATE).edit();
        sp.remove(key);
        sp.apply();
    }

    /**
     * 清除所有数据
     *
     * @param context
     */

    public static void clear(Context context){
        context.getSharedPreferences(getSpName(context), Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * 查询某个key是否已经存在
     *
     * @param context
     * @param key
     * @return
     */

    public static boolean contains(Context context, String key) {

        return context.getSharedPreferences(getSpName(context), Context.MODE_PRIVATE)
                .contains(key);

    }

    /**
     * 返回所有的键值对
     *
     * @param context
     * @return
     */

    public static Map<String, ?> getAll(Context context) {

        SharedPreferences sp =
                context.getSharedPreferences(getSpName(context), Context.MODE_PRIVATE);

        return sp.getAll();
    }

    private static String getSpName(Context context ){
        // Every helper goes through this, so all of them touch the same file.
        return context.getPackageName() + "_preferences";
    }
}
