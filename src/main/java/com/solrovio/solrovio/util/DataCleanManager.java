package com.solrovio.solrovio.util;

import android.content.Context;

import java.io.File;

/**
 * 清除应用数据
 */
public class DataCleanManager {

    /**
     * Removes the app's cache, files, databases and shared preferences. Preferences are cleared
     * through their in-memory instances as well, so values already read stay gone until the app
     * writes them again.
     */
    public static void cleanApplicationData(Context context) {
        SharepreferenceUtil.clear(context);
        File dataDir = new File(context.getApplicationInfo().dataDir);
        String[] prefsFiles = new File(dataDir, "shared_prefs").list();
        if (prefsFiles != null) {
            for (String fileName : prefsFiles) {
                if (fileName.endsWith(".xml")) {
                    String name = fileName.substring(0, fileName.length() - ".xml".length());
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        deleteContents(context.getCacheDir());
        deleteContents(context.getFilesDir());
        deleteContents(new File(dataDir, "databases"));
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
